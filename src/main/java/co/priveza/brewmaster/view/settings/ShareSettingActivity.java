/*
 * Shows the two sharing switches and saves each change as soon as it is made. onCreate reads
 * SettingPreference once into mSetting, shows the stored name and switch states, and only then
 * attaches this activity as the listener. onCheckedChanged tells the switches apart by view id and
 * writes the matching key.
 */
package co.priveza.brewmaster.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.utils.FacebookUtil;
import co.priveza.brewmaster.utils.TwitterUtil;
import co.priveza.brewmaster.view.BaseActivity;

/**
 * The Facebook and Twitter sharing switches (SettingPreference.SHARE_FACEBOOK and SHARE_TWITTER).
 * Turning one off also disconnects that service's SDK.
 */
public class ShareSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Starts this screen from any activity, with no extras.
     */
    public static final void goShareSetting(Activity act) {
        Intent intent = new Intent(act, ShareSettingActivity.class);
        act.startActivity(intent);
    }

    /**
     * The single preference instance shared by onCreate and the switch listener.
     */
    private SettingPreference mSetting;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_share_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpToolbar();

        mSetting = new SettingPreference(this);

        ((TextView) findViewById(R.id.share_facebook_name)).setText(mSetting.getShareFacebookName());

        // The stored states are shown before the listeners are attached, so showing them writes
        // nothing.
        Switch facebook = (Switch) findViewById(R.id.share_facebook_switch);
        facebook.setChecked(mSetting.getShareFacebook());
        facebook.setOnCheckedChangeListener(this);

        Switch twitter = (Switch) findViewById(R.id.share_twitter_switch);
        twitter.setChecked(mSetting.getShareTwitter());
        twitter.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only the two switches are registered, so no other id reaches this switch.
        switch (button.getId()) {
            case R.id.share_facebook_switch:
                // Switching on only stores true; no sign-in starts here.
                mSetting.set(SettingPreference.SHARE_FACEBOOK, isChecked);
                if (!isChecked)
                    FacebookUtil.logout();
                break;
            case R.id.share_twitter_switch:
                mSetting.set(SettingPreference.SHARE_TWITTER, isChecked);
                if (!isChecked)
                    TwitterUtil.logout();
                break;
        }
    }
}
