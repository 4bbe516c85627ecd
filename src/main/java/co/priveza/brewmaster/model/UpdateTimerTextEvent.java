package co.priveza.brewmaster.model;

/**
 * Event Bus Event for updating the timer text.
 */

public class UpdateTimerTextEvent {
    /**
     * The text uses "mm:ss", and minutes don't wrap, so 100 minutes shows as "100:00".
     */
    public String time;
    public UpdateTimerTextEvent(String time) {
        this.time = time;
    }
}
