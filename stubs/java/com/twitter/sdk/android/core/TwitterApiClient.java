// Stand-in for the Twitter Kit SDK (not served here): a sign-in that reports the service as
// unavailable. This is com.twitter.sdk.android.core.TwitterApiClient: its service answers every call with a
// failure, as the service cannot be reached.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import retrofit2.Call;

public class TwitterApiClient {

    /** The session would sign the calls; there is no service to send them to. */
    public TwitterApiClient(TwitterSession session) {
    }

    public AccountService getAccountService() {
        return new AccountService() {
            @Override
            public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus,
                                                Boolean includeEmail) {
                return new UnavailableCall<>();
            }
        };
    }
}
