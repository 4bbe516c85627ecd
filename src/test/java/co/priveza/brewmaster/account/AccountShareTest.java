/*
 * Checks that the share switches in Settings write SettingPreference and that the page reads those
 * values back when it is opened again. Switching Facebook off also clears the Facebook SDK's
 * current access token.
 */
package co.priveza.brewmaster.account;

import static co.priveza.brewmaster.account.AccountServerProcess.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.settings.ShareSettingActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings > share: the Facebook and Twitter switches write the share settings and keep
 * them; turning Facebook off disconnects the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountShareTest {

    /**
     * Taps the share item on the Settings page and starts the ShareSettingActivity that
     * MainActivity asked for.
     */
    private static ShareSettingActivity openShare(MainActivity main) {
        openSettings(main).findViewById(R.id.setting_item_share).performClick();
        return Host.follow(main, ShareSettingActivity.class);
    }

    @Test
    public void switchesWriteTheShareSettings() throws Exception {
        SettingPreference settings = new SettingPreference(RuntimeEnvironment.getApplication());
        // What a Facebook login stores (LoginActivity).
        settings.set(SettingPreference.SHARE_FACEBOOK_NAME, "Fay Book");

        MainActivity main = Host.start();
        ShareSettingActivity share = openShare(main);
        assertEquals("Fay Book", AccountServerProcess.text(share, R.id.share_facebook_name));
        Switch facebook = share.findViewById(R.id.share_facebook_switch);
        Switch twitter = share.findViewById(R.id.share_twitter_switch);
        // Nothing has been stored for sharing yet, so both switches start off.
        assertFalse(facebook.isChecked());
        assertFalse(twitter.isChecked());

        facebook.performClick();
        twitter.performClick();
        assertTrue(settings.getShareFacebook());
        assertTrue(settings.getShareTwitter());
        // The screenshot is written while both switches are on.
        Host.screenshot(share, "share_settings");
        // The page is finished so the next tap opens a new instance that has to read the stored
        // values.
        share.finish();

        // Shown again as stored.
        share = openShare(main);
        facebook = share.findViewById(R.id.share_facebook_switch);
        twitter = share.findViewById(R.id.share_twitter_switch);
        assertTrue(facebook.isChecked());
        assertTrue(twitter.isChecked());

        // Off: stored, and the Facebook SDK's session ends.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "42",
                Arrays.asList("publish_actions"), Collections.emptyList(), Collections.emptyList(),
                null, new Date(System.currentTimeMillis() + 3600000), null, null));
        assertNotNull(AccessToken.getCurrentAccessToken());
        facebook.performClick();
        twitter.performClick();
        assertFalse(settings.getShareFacebook());
        assertFalse(settings.getShareTwitter());
        // The Facebook off click clears the SDK's current token in the same call, with no looper
        // pumping.
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
