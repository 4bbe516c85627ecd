package co.priveza.communications.scaleevent;

/**
 * The scale's timer: paused or running, and its value in tenths of a second.
 */
public class UpdateTimerEvent {
    public final boolean if_paused;
    public final int currSeconds;

    public UpdateTimerEvent(boolean if_paused, int currSeconds) {
        this.if_paused = if_paused;
        this.currSeconds = currSeconds;
    }
}
