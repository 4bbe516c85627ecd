// Stand-in for the Twitter Kit SDK (not served here): a sign-in that reports the service as
// unavailable. This is com.twitter.sdk.android.core.TwitterAuthToken.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;

    public TwitterAuthToken(String token) {
        this.token = token;
    }
}
