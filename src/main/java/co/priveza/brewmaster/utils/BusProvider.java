/*
 * Wraps the library's default EventBus in one eagerly created singleton, so every caller shares
 * the same bus and subscriber registry. register and unregister check registration first, so
 * repeated calls do nothing extra, and postDelay defers an ordinary post through a Handler.
 */
package co.priveza.brewmaster.utils;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public class BusProvider {
    private static BusProvider instance = new BusProvider();

    public static BusProvider getInstance() {
        return instance;
    }

    private EventBus eventBus;

    private BusProvider() {
        eventBus = EventBus.getDefault();
    }

    public void register(Object object) {
        // EventBus throws when an object is registered twice; this check avoids that, and the
        // catch only logs other registration errors.
        if (!eventBus.isRegistered(object)) {
            try {
                eventBus.register(object);
            } catch (EventBusException e) {
                e.printStackTrace();
            }
        }
    }

    public void unregister(Object object) {
        if (eventBus.isRegistered(object)) {
            eventBus.unregister(object);
        }
    }

    public void post(Object object) {
        eventBus.post(object);
    }

    public void postDelay(final Object object, final long delayMillis) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                eventBus.post(object);
            }
        };
        // Must be called on a thread with a Looper, such as the main thread; the post then runs on
        // that same thread once the delay has passed.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(runnable, delayMillis);
    }
}
