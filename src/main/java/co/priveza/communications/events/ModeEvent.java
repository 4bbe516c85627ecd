package co.priveza.communications.events;

/**
 * The scale's mode, a ScaleCommandType.set_mode ordinal.
 */
public class ModeEvent {
    public final int mode;

    public ModeEvent(int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "ModeEvent{mode=" + mode + "}";
    }
}
