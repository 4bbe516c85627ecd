package co.priveza.communications.scalecommand;

/**
 * Commands and their values travel to the scale as these ordinals (see ScaleProtocol).
 */
public class ScaleCommandType {
    public enum command_id {
        SEND_TARE,
        SEND_TIMER_COMMAND,     // value: set_timer
        GET_TIMER,
        GET_MODE,
        SEND_SET_MODE,          // value: set_mode
        GET_SOUND_ONOFF,
        SEND_SOUND_ONOFF,       // value: set_sound_on_off
        GET_AUTO_OFF_TIME,
        SEND_AUTO_OFF_TIME,     // value: index of the auto-off time array
        GET_BATT,
        GET_CAPACITY,
        SEND_CAPACITY,          // value: index of the capacity array
        SEND_CHANGE_UNIT,       // value: set_unit
        GET_CONNECTION_STATE    // answered by the service itself
    }

    public enum set_timer {START, PAUSE, STOP}

    public enum set_mode {NORMAL, SETTE, FELLOW}

    public enum set_unit {GRAM, OZ}

    public enum set_sound_on_off {ON, OFF}
}
