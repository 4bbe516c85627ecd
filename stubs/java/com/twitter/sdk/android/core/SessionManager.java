// Stand-in for the Twitter Kit SDK (not served here): a sign-in that reports the service as
// unavailable. This is com.twitter.sdk.android.core.SessionManager. As no sign-in can succeed, it never holds
// an active session.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T mActiveSession;

    public T getActiveSession() {
        return mActiveSession;
    }

    public void clearActiveSession() {
        mActiveSession = null;
    }
}
