package co.priveza.brewmaster.model;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the timer state for a local timer (disconnected) and a remote scale timer (connected).
 */
public class TimerStateMachine {
    /**
     * Connection constants share the int range with the timer states but live in a separate field;
     * all values from 1 to 15 are distinct.
     */
    public static final int mConnectionStateConnected = 1; // Connected (can send remote timer command)
    public static final int mConnectionStateDisconnected = 2; // Disconnected (can't send remote timer command)
    public static final int mTimerStateLocalStopped = 3; // Timer is Stopped
    public static final int mTimerStateLocalStarted = 4; // Timer is Started
    public static final int mTimerStateLocalPaused = 5; // Timer is Paused
    public static final int mTimerStateRemoteStartToStopped = 6; // Remote Start Goes to Stopped
    public static final int mTimerStateRemoteStartToStopping = 7; // Remote Start Goes to Stopping
    public static final int mTimerStateRemoteStarted = 8; // Timer is Remote Started
    public static final int mTimerStateRemoteStarting = 9; // Timer is Remote Starting (Change State to Remote Started after Confirm Started)
    public static final int mTimerStateRemotePaused = 10; // Timer is Remote Paused
    public static final int mTimerStateRemotePausing = 11; // Timer is Remote Pausing (Change State to Remote Paused after Confirm Paused)
    public static final int mTimerStateRemotePauseToStopped = 12; // Remote Pause Goes to Stopped
    public static final int mTimerStateRemotePauseToStopping = 13; // Remote Pause Goes to Stopping (Change State to Remote Pause to Stopped after Confirm Stopped)
    public static final int mTimerStateRemoteOfflineToOnline = 14; // Scale Goes from Offline to Online
    public static final int mTimerStateRemoteRestarting = 15; // Restarting (Stop -> Start)


    // Connection state
    private int mConnectionState = mConnectionStateDisconnected;

    private long startTime = 0;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * created on a thread that has one.
     */
    private Handler myHandler = new Handler();

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * timeInMillies is the time since the last local start, and timeSwap holds the time banked
     * from earlier runs. finalTime is their sum.
     */
    long timeInMillies = 0;
    long timeSwap = 0;
    long finalTime = 0;

    private int currSecond = 0;
    private int mCurrentTimerState = mTimerStateLocalStopped;

    public int getCurrTime() {
        return currSecond;
    }

    public void setCurrTime(int sec) {
        currSecond = sec;
    }

    /**
     * Starting and Pausing exist only for the remote timer; calls made while disconnected do
     * nothing.
     */
    public void setStateStarting() {
        if (mConnectionState == mConnectionStateConnected) {
            mCurrentTimerState = mTimerStateRemoteStarting;
        }
    }

    public void setStatePausing() {
        if (mConnectionState == mConnectionStateConnected) {
            mCurrentTimerState = mTimerStateRemotePausing;
        }
    }

    public void setStateStart() {
        if (mConnectionState == mConnectionStateConnected) {
            mCurrentTimerState = mTimerStateRemoteStarted;
        } else {
            // Only startTime is reset; timeSwap keeps the earlier elapsed time, so a resume
            // continues from where the pause left off.
            startTime = SystemClock.uptimeMillis();
            myHandler.postDelayed(updateTimerMethod, 0);
            mCurrentTimerState = mTimerStateLocalStarted;
        }
    }

    public void setStatePause() {
        if (mConnectionState == mConnectionStateConnected) {
            mCurrentTimerState = mTimerStateRemotePaused;
        } else {
            mCurrentTimerState = mTimerStateLocalPaused;
            // The current run is banked before the ticks are removed. Example: pausing after 5000
            // ms sets timeSwap to 5000, and 2000 ms after restarting finalTime is 7000, shown as
            // "00:07".
            timeSwap += timeInMillies;
            myHandler.removeCallbacks(updateTimerMethod);
        }
    }

    /** The scale's timer value, in tenths of a second: 30 sets 3000 ms. */
    public void setCurrentTenths(int tenths) {
        timeSwap = tenths*100; // Set the previous time
    }

    /**
     * Only the paused and pausing remote states react. STOP goes to the scale, and the state
     * advances again in confirmRemoteStopped(); every other state is left unchanged.
     */
    public void setStateStopping() {
        if (mConnectionState == mConnectionStateConnected) {
            switch(mCurrentTimerState) {
                // Remote Timer is Paused
                case mTimerStateRemotePaused:
                case mTimerStateRemotePausing:
                    mCurrentTimerState = mTimerStateRemotePauseToStopping;
                    EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TIMER_COMMAND.ordinal(), ScaleCommandType.set_timer.STOP.ordinal()));
                    break;

            }
        }
    }

    /**
     * On the main looper, STOP is posted at 10 ms and START at 100 ms, so the scale gets the stop
     * before the start.
     */
    public void setStateRestarting() {
        if (mConnectionState == mConnectionStateConnected) {
            mCurrentTimerState = mTimerStateRemoteRestarting;
            Runnable timerStopCallback = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TIMER_COMMAND.ordinal(), ScaleCommandType.set_timer.STOP.ordinal()));
                }
            };
            uiHandler.postDelayed(timerStopCallback,10);

            Runnable timerStartCallback = new Runnable() {
                @Override
                public void run() {
                    sendSetStart();
                }
            };
            uiHandler.postDelayed(timerStartCallback,100);

        }
    }
    // States that need to send timer commands
    public void sendSetStop() {
        EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TIMER_COMMAND.ordinal(), ScaleCommandType.set_timer.STOP.ordinal()));
    }

    public void setStateStop() {
        // Calls made while connected do nothing.
        if (mConnectionState != mConnectionStateConnected) {
            switch (mCurrentTimerState) {
                // Local Timer
                case mTimerStateLocalPaused:
                    timeSwap = 0;
                    myHandler.removeCallbacks(updateTimerMethod);
                    break;
                case mTimerStateLocalStarted:
                    timeSwap = 0; // Make sure we're resetting with 0s at the end
                    myHandler.removeCallbacks(updateTimerMethod);
                    startTime = SystemClock.uptimeMillis();
                    myHandler.postDelayed(updateTimerMethod, 0);
                    break;

                // Remote Timer
                case mTimerStateRemoteStarted:
                case mTimerStateRemoteStarting:
                    mCurrentTimerState = mTimerStateRemoteStartToStopped;
                    break;
                case mTimerStateRemotePaused:
                case mTimerStateRemotePausing:
                    mCurrentTimerState = mTimerStateRemotePauseToStopped;
                    break;
            }
            // Reset Timer
            timeSwap = 0; // Make sure we're resetting with 0s at the end
            myHandler.removeCallbacks(updateTimerMethod);

            // Whichever branch ran above, a disconnected stop always ends in LocalStopped with
            // timeSwap at 0 and no pending ticks.
            mCurrentTimerState = mTimerStateLocalStopped;
        }
    }
    // Confirm Scale States
    public void confirmRemoteStarted() {
        // The counter resets even when the state wasn't Starting, for example when the scale
        // starts on its own.
        currSecond=0; // Reset Sec Counter
        if (mCurrentTimerState == mTimerStateRemoteStarting) {
            mCurrentTimerState = mTimerStateRemoteStarted; // Change Timer State to Remote Started
        }


    }

    public void confirmRemotePaused() {
        // A pause confirmation advances only from Pausing; all other states ignore it.
        if (mCurrentTimerState == mTimerStateRemotePausing) {
            mCurrentTimerState = mTimerStateRemotePaused; // Change Timer State to Remote Paused
        }

    }

    public void confirmRemoteStopped() {
        currSecond=0; // Reset Sec Counter
        // Only the two Stopping states advance, but the counter resets in every case.
        if (mCurrentTimerState == mTimerStateRemotePauseToStopping) {
            mCurrentTimerState = mTimerStateRemotePauseToStopped; // Reset Timer
        } else if (mCurrentTimerState == mTimerStateRemoteStartToStopping) {
            mCurrentTimerState = mTimerStateRemoteStartToStopped; // Change Timer State to Remote Start to Stopped
        }

    }
    // Getter Methods
    public int getTimerState() {
        return mCurrentTimerState;
    }

    public int getCurrentConnectionState() {
        return mConnectionState;
    }
    // In Connection Changes
    public void setConnectionState(boolean connected) {
        if (connected) {
            // When we first connect, state goes from disconnected to connected
            if (mConnectionState == mConnectionStateDisconnected) {
                mCurrentTimerState = mTimerStateRemoteOfflineToOnline;
            }
            mConnectionState = mConnectionStateConnected;
        } else {
            // The connection state must be updated first, so that setStateStart() below takes the
            // local branch and starts the ticks.
            mConnectionState = mConnectionStateDisconnected;
            switch(mCurrentTimerState) {
                case mTimerStateRemoteStarted: // Timer is Remote Started on Scale but user disconnects
                    // The local timer resumes from its own timeSwap, not from the time shown on
                    // the scale.
                    mCurrentTimerState = mTimerStateLocalStarted;
                    setStateStart();
                    break;
                case mTimerStateRemotePaused:
                    mCurrentTimerState = mTimerStateLocalPaused;
                    break;
            }
        }
    }

    public void sendSetStart() {
        EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TIMER_COMMAND.ordinal(), ScaleCommandType.set_timer.START.ordinal()));
    }

    public void sendSetPause() {
        EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TIMER_COMMAND.ordinal(), ScaleCommandType.set_timer.PAUSE.ordinal()));
    }

    // Local Timer
    private Runnable updateTimerMethod = new Runnable() {
        @Override
        public void run() {
            // Update Current Time
            timeInMillies = SystemClock.uptimeMillis() - startTime;
            finalTime = timeSwap + timeInMillies;
            // Example: a finalTime of 125400 gives 125 s, which becomes min 2 and sec 5, shown as
            // "02:05". Milliseconds are dropped from the text.
            int sec = (int) (finalTime/1000);
            int min = sec/60;
            sec = sec%60;
            String timeText = String.format("%02d",min) + ":"+String.format("%02d",sec);

            // Text events are posted only while disconnected, because the connected display is
            // driven by the scale.
            if (mConnectionState == mConnectionStateDisconnected) {
                EventBus.getDefault().post(new UpdateTimerTextEvent(timeText));
            }
            // Reposting with zero delay runs the tick on every looper pass until removeCallbacks
            // is called.
            myHandler.postDelayed(this,0);
        }
    };

}
