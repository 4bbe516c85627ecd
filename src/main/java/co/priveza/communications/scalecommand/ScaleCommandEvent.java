package co.priveza.communications.scalecommand;

/**
 * A command for the scale: a ScaleCommandType.command_id ordinal and, for the SEND_ commands,
 * the value ordinal.
 */
public class ScaleCommandEvent {
    public final int command;
    public final int param;

    public ScaleCommandEvent(int command) {
        this(command, 0);
    }

    public ScaleCommandEvent(int command, int param) {
        this.command = command;
        this.param = param;
    }
}
