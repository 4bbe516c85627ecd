/*
 * Carries one flag for the scale timer starting or pausing.
 */
package co.priveza.communications.scaleevent;

public class UpdateTimerStartPauseEvent {
    public final boolean if_pause;

    public UpdateTimerStartPauseEvent(boolean if_pause) {
        this.if_pause = if_pause;
    }
}
