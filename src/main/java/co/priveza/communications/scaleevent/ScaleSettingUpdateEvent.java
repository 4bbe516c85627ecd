package co.priveza.communications.scaleevent;

/**
 * A setting reported by the scale: an event_type ordinal and its value (battery in percent, the
 * others as ordinals or array indexes).
 */
public class ScaleSettingUpdateEvent {
    private final int type;
    private final float val;

    public ScaleSettingUpdateEvent(int type, float val) {
        this.type = type;
        this.val = val;
    }

    public int get_type() {
        return type;
    }

    public float get_val() {
        return val;
    }
}
