/*
 * Decides whether sharing to Twitter is allowed from the active session and the user's share
 * setting, and logs out by flushing web cookies and clearing that session.
 */
package co.priveza.brewmaster.utils;

import android.content.Context;
import android.webkit.CookieManager;

import co.priveza.brewmaster.model.SettingPreference;

import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterUtil {

  public static final boolean canShare(Context context) {
    final TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
    SettingPreference settingPreference = new SettingPreference(context);
    // No active session means nobody is logged in, so the result is false whatever the setting
    // says.
    return session != null && settingPreference.getShareTwitter();
  }

  public static final void logout() {
    CookieManager cookieManager = CookieManager.getInstance();
    //Trigger the sync to happen immediately
    cookieManager.flush();

    // After this, getActiveSession returns null, so canShare returns false.
    TwitterCore.getInstance().getSessionManager().clearActiveSession();
  }
}
