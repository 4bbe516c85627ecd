// Stand-in for the Twitter Kit SDK (not served here): a sign-in that reports the service as
// unavailable. This is com.twitter.sdk.android.core.Result, the value a successful call hands to its Callback.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Result{data=" + data + "}";
    }
}
