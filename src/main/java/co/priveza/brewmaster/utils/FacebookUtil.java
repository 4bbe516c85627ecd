/*
 * Decides from the current Facebook access token and the user's sharing setting whether posts may
 * be shared there, and logs out through the SDK's login manager.
 */
package co.priveza.brewmaster.utils;

import android.content.Context;

import co.priveza.brewmaster.model.SettingPreference;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class FacebookUtil {

  public static final String PUBLISH_PERMISSION = "publish_actions";

  public static final boolean hasPublishPermission() {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    // With no logged-in user the token is null and the result is false.
    return accessToken != null && accessToken.getPermissions().contains(PUBLISH_PERMISSION);
  }

  public static final boolean canShare(Context context) {

    SettingPreference settingPreference = new SettingPreference(context);
    // Both the granted publish permission and the user's stored share setting must be true.
    return hasPublishPermission() && settingPreference.getShareFacebook();
  }

  public static final void logout() {
    LoginManager.getInstance().logOut();
  }
}
