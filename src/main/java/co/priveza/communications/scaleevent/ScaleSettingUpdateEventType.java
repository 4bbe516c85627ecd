/*
 * Setting kinds, whose ordinals are a ScaleSettingUpdateEvent's type.
 */
package co.priveza.communications.scaleevent;

public class ScaleSettingUpdateEventType {
    public enum event_type {EVENT_BEEP, EVENT_AUTO_OFF_TIME, EVENT_BATTERY, EVENT_UNIT, EVENT_CAPACITY}

    public enum event_sound_on_off {ON, OFF}
}
