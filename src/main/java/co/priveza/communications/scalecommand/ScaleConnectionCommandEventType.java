/*
 * Connection commands, sent as ordinals in ScaleConnectionCommandEvent.command.
 */
package co.priveza.communications.scalecommand;

public class ScaleConnectionCommandEventType {
    public enum connection_command {CONNECT, DISCONNECT, AUTO_CONNECT}
}
