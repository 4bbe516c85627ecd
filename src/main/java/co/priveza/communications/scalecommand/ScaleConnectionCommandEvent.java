package co.priveza.communications.scalecommand;

/**
 * A connection_command ordinal and, for CONNECT and DISCONNECT, the scale's address.
 */
public class ScaleConnectionCommandEvent {
    public final int command;
    public final String address;

    public ScaleConnectionCommandEvent(int command) {
        this(command, null);
    }

    public ScaleConnectionCommandEvent(int command, String address) {
        this.command = command;
        this.address = address;
    }
}
