package co.priveza.communications.scaleevent;

/**
 * The scale's timer: paused or running, and its value in tenths of a second.
 */
public class UpdateTimerEvent {
    public final boolean if_paused;
    public final int currTenths;

    public UpdateTimerEvent(boolean if_paused, int currTenths) {
        this.if_paused = if_paused;
        this.currTenths = currTenths;
    }
}
