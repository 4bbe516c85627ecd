// Stand-in for the crash reporting service's com.google.firebase.crashlytics.FirebaseCrashlytics
// (not served here): keeps the user id and custom keys the app sets in memory and sends nothing.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private final Map<String, String> mCustomKeys = new HashMap<>();
    private String mUserId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public synchronized void setUserId(String identifier) {
        mUserId = identifier;
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }

    /** The user id last set; what a report would carry. */
    public synchronized String getUserId() {
        return mUserId;
    }

    /** The value last set for a custom key, or null. */
    public synchronized String getCustomKey(String key) {
        return mCustomKeys.get(key);
    }
}
