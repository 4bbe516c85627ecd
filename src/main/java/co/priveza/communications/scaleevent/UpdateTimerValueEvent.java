package co.priveza.communications.scaleevent;

/**
 * The scale's timer in whole seconds, as carried by a key press.
 */
public class UpdateTimerValueEvent {
    public final int sec;

    public UpdateTimerValueEvent(int sec) {
        this.sec = sec;
    }
}
