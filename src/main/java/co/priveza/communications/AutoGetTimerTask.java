package co.priveza.communications;

import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the scale for its timer each time it runs; the answer comes back as an UpdateTimerEvent.
 * Runs on a java.util.Timer thread; the service takes the command on the main thread.
 */
public class AutoGetTimerTask extends java.util.TimerTask {
    @Override
    public void run() {
        EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.GET_TIMER.ordinal()));
    }
}
