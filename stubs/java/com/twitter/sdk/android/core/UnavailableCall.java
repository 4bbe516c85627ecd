// Stand-in for the Twitter Kit SDK (not served here): a sign-in that reports the service as
// unavailable. A retrofit2.Call that fails because the service cannot be reached; the failure is delivered
// on the main thread, as Retrofit delivers its callbacks on Android.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UnavailableCall<T> implements Call<T> {

    private static final String MESSAGE = "Twitter is not available";

    private boolean mExecuted;
    private boolean mCanceled;

    @Override
    public synchronized Response<T> execute() throws IOException {
        markExecuted();
        throw new IOException(MESSAGE);
    }

    @Override
    public void enqueue(final Callback<T> callback) {
        markExecuted();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(UnavailableCall.this, new IOException(MESSAGE));
            }
        });
    }

    private synchronized void markExecuted() {
        if (mExecuted) {
            throw new IllegalStateException("Already executed.");
        }
        mExecuted = true;
    }

    @Override
    public synchronized boolean isExecuted() {
        return mExecuted;
    }

    @Override
    public synchronized void cancel() {
        mCanceled = true;
    }

    @Override
    public synchronized boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public Call<T> clone() {
        return new UnavailableCall<>();
    }

    @Override
    public Request request() {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }
}
