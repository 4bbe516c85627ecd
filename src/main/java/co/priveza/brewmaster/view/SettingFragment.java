/*
 * Builds the settings page from the account and setting preference stores, sends taps on its items
 * to the matching screens or dialogs, and writes switch changes straight back to
 * SettingPreference. The fragment stays registered with the EventBus from onCreate to onDestroy.
 * Through the bus it tracks scale connection state and battery level for the scale row, and
 * reloads the profile icon when it changes. Account-dependent rows, the name and the icon are
 * refreshed in setupUi on every resume and whenever updateUi is called through DrawerUiPage. The
 * scale and kettle items need location permission on API 23 and newer. Both use the same rationale
 * dialog path and differ only in request code, which onRequestPermissionsResult uses to open the
 * screen that was tapped.
 */
package co.priveza.brewmaster.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.ProfileImageUpdatedEvent;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.utils.ApplicationUtils;
import co.priveza.brewmaster.utils.Logger;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.view.account.LoginActivity;
import co.priveza.brewmaster.view.fellowekg.KettleListActivity;
import co.priveza.brewmaster.view.settings.AboutActivity;
import co.priveza.brewmaster.view.settings.ChangePasswordActivity;
import co.priveza.brewmaster.view.settings.ExportDataActivity;
import co.priveza.brewmaster.view.settings.FeedbackActivity;
import co.priveza.brewmaster.view.settings.ProfileActivity;
import co.priveza.brewmaster.view.settings.ScaleSettingActivity;
import co.priveza.brewmaster.view.settings.SelectBackgroundActivity;
import co.priveza.brewmaster.view.settings.ShareSettingActivity;
import co.priveza.brewmaster.view.widget.SettingAlertListDialog;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEvent;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEventType;
import co.priveza.communications.scaleevent.ScaleConnectionEvent;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEvent;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEventType;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingFragment extends Fragment implements View.OnClickListener
        , CompoundButton.OnCheckedChangeListener
        , DrawerUiPage {
    /**
     * Request codes that onRequestPermissionsResult matches: the scale item requests with the
     * first, the kettle item with the second, so a grant opens the screen that was tapped.
     */
    private static final int REQ_PERMISSIONS_ACCESS_FINE_PERMISSION = 1;
    private static final int REQ_PERMISSIONS_ACCESS_FINE_PERMISSION_KETTLE = 2;

    /**
     * Created in onCreateView. setupUi and the icon handler read login state, name and user id
     * from it.
     */
    private AccountPreference mAccount;

    /**
     * Kept so setupUi and the event handlers can find views after inflation.
     */
    private View mRootView;

    private TextView mSelectScale;
    /**
     * Visible only while a scale is connected. It is filled by the battery event handler.
     */
    private TextView mSelectScaleBattery;

    private SettingPreference mSetting;

    /**
     * Tracks the last ScaleConnectionEvent seen. It starts false, so the first "connected" event
     * always counts as a change.
     */
    private boolean mIsConnected = false;
    /**
     * Address of the most recently connected scale. It is not cleared on disconnect, so setupUi
     * checks mIsConnected before using it.
     */
    private String mBtAddress = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so the subscriber methods below receive events for
        // the fragment's whole lifetime, not just while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Both preference objects are rebuilt each time the view is created.
        mAccount = new AccountPreference(getContext());
        mSetting = new SettingPreference(getActivity());

        mRootView = inflater.inflate(R.layout.fragment_setting, container, false);

        mRootView.findViewById(R.id.setting_item_change_password).setOnClickListener(this);
        mRootView.findViewById(R.id.setting_item_account).setOnClickListener(this);
        mRootView.findViewById(R.id.setting_item_share).setVisibility(
                "brewmaster".equals("brewmaster_cn") ? View.GONE : View.VISIBLE);
        mRootView.findViewById(R.id.setting_item_share).setOnClickListener(this);
        mRootView.findViewById(R.id.setting_item_select_scale).setOnClickListener(this);
        mRootView.findViewById(R.id.setting_item_background_image).setOnClickListener(this);
        mRootView.findViewById(R.id.setting_item_select_kettle).setOnClickListener(this);
        mRootView.findViewById(R.id.setting_item_temperature_unit).setOnClickListener(this);
        mRootView.findViewById(R.id.setting_item_export_brew_data).setOnClickListener(this);

        if (mAccount.isLoggedIn() && "brewmaster".equals("brewmaster_jp")) {
            mRootView.findViewById(R.id.setting_section_replication).setVisibility(mAccount.isMaster() ? View.GONE : View.VISIBLE);
            mRootView.findViewById(R.id.setting_replication_container).setVisibility(mAccount.isMaster() ? View.GONE : View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.setting_section_replication).setVisibility(View.GONE);
            mRootView.findViewById(R.id.setting_replication_container).setVisibility(View.GONE);
        }

        mSelectScale = mRootView.findViewById(R.id.setting_item_text_select_scale);
        mSelectScaleBattery = (TextView) mRootView.findViewById(R.id.setting_item_text_select_scale_battery);
        TextView selectTemperatureUnit = (TextView) mRootView.findViewById(R.id.setting_item_text_temperature_unit);
        // The temperature unit label is read only here, when the view is built; setupUi does not
        // refresh it.
        SettingPreference settingPreference = new SettingPreference(getActivity());
        selectTemperatureUnit.setText(settingPreference.getTemperature());

        Switch autoConnect = (Switch) mRootView.findViewById(R.id.setting_item_switch_auto_connect);
        // The stored value is applied before the listener is attached, so building the view writes
        // nothing back and posts no AUTO_CONNECT command.
        autoConnect.setChecked(mSetting.getAutoConnect());
        autoConnect.setOnCheckedChangeListener(this);

        Switch rememberNotes = (Switch) mRootView.findViewById(R.id.setting_item_switch_remember_notes);
        rememberNotes.setChecked(mSetting.getRememberNotes());
        rememberNotes.setOnCheckedChangeListener(this);

        Switch voice = (Switch) mRootView.findViewById(R.id.setting_item_switch_voice);
        voice.setOnCheckedChangeListener(this);
        voice.setChecked(mSetting.getVoice());
        voice.setOnCheckedChangeListener(this);

        Switch highestWeight = (Switch) mRootView.findViewById(R.id.setting_item_switch_keep_highest_weight);
        highestWeight.setChecked(mSetting.getKeepHighestWeight());
        highestWeight.setOnCheckedChangeListener(this);

        Switch showScore = (Switch) mRootView.findViewById(R.id.setting_item_switch_show_score);
        showScore.setChecked(mSetting.getShowScore());
        showScore.setOnCheckedChangeListener(this);

        LinearLayout privezaWeb = (LinearLayout) mRootView.findViewById(R.id.setting_item_priveza_web);
        privezaWeb.setOnClickListener(this);

        LinearLayout feedback = (LinearLayout) mRootView.findViewById(R.id.setting_item_feedback);
        feedback.setOnClickListener(this);

        LinearLayout about = (LinearLayout) mRootView.findViewById(R.id.setting_item_about);
        about.setOnClickListener(this);

        TextView versionTextView = (TextView) mRootView.findViewById(R.id.setting_item_text_version);
        // The label, version number and version code are joined, so a version number of 2.1 and a
        // code of 45 show "<label> 2.1.45".
        String version = ApplicationUtils.getResStr(getActivity(), R.string.setting_item_version)
                + " " + ApplicationUtils.getVersionNumber(getActivity())
                + "." + ApplicationUtils.getVersionCode(getActivity());

        versionTextView.setText(version);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs setupUi on every resume, so coming back from the login, profile or password screens
        // shows the new account state.
        setupUi();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_item_change_password:
                ChangePasswordActivity.goChangePassword(getActivity());
                break;
            case R.id.setting_item_share:
                ShareSettingActivity.goShareSetting(getActivity());
                break;
            case R.id.setting_item_account: {
                // The same row opens the profile when logged in and the login screen in MODE_LOGIN
                // otherwise; setupUi sets the matching text.
                if (mAccount.isLoggedIn()) {
                    ProfileActivity.goProfile(getActivity());
                } else {
                    LoginActivity.goLogin(getActivity(), LoginActivity.MODE_LOGIN);
                }
                break;
            }
            case R.id.setting_item_priveza_web:{
                // The address comes from a string resource and is handed to whatever app handles
                // ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationUtils.getResStr(getActivity(), R.string.setting_item_priveza_web)));
                startActivity(intent);
                break;
            }
            case R.id.setting_item_feedback:{
                FeedbackActivity.goFeedback(getActivity());
                break;
            }
            case R.id.setting_item_background_image:{
                // Passes the root view's current size. Before layout the platform reports 0 for
                // both.
                SelectBackgroundActivity.goSelectBackground(getActivity(), mRootView.getWidth(), mRootView.getHeight());
                break;
            }
            case R.id.setting_item_select_scale: {
                // Runtime permission checks exist from API 23. Below that the permission is
                // granted at install, so the scale screen opens directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        // True when the user has denied the request before without blocking
                        // further prompts. The dialog can only be left through its buttons: OK
                        // requests the permission, and Cancel just closes it without opening
                        // anything.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Logger.d(this, "Should alert user why ACCESS_FINE_LOCATION is requested.");
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setMessage(R.string.dialog_msg_bluetooth_permission_rationale);
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Requesting through the fragment rather than the activity
                                        // routes the answer to this fragment's
                                        // onRequestPermissionsResult with the scale request code.
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                REQ_PERMISSIONS_ACCESS_FINE_PERMISSION);
                                    }
                                });
                            alertDialog.setNegativeButton(R.string.cancel, null);
                            alertDialog.create().show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQ_PERMISSIONS_ACCESS_FINE_PERMISSION);
                            Logger.d(this, "Request ACCESS_FINE_LOCATION.");
                        }
                    } else {
                        // Permission already held, so no request round trip is needed.
                        ScaleSettingActivity.goScaleSetting(getActivity());
                    }
                } else {
                    ScaleSettingActivity.goScaleSetting(getActivity());
                }
                break;
            }
            case R.id.setting_item_select_kettle:
                // Same flow as the scale item, but with the kettle request code so that a grant
                // opens the kettle list instead.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Logger.d(this, "Should alert user why ACCESS_FINE_LOCATION is requested.");
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setMessage(R.string.dialog_msg_bluetooth_permission_rationale);
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                    REQ_PERMISSIONS_ACCESS_FINE_PERMISSION_KETTLE);
                                        }
                                    });
                            alertDialog.setNegativeButton(R.string.cancel, null);
                            alertDialog.create().show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQ_PERMISSIONS_ACCESS_FINE_PERMISSION_KETTLE);
                            Logger.d(this, "Request ACCESS_FINE_LOCATION.");
                        }
                    } else {
                        KettleListActivity.goKettleList(getActivity());
                    }
                } else {
                    KettleListActivity.goKettleList(getActivity());
                }
                break;
            case R.id.setting_item_temperature_unit:{
                // The temperature unit choice is handled inside the dialog. The label on this page
                // is not updated by this fragment afterwards.
                SettingAlertListDialog settingAlertListDialog = new SettingAlertListDialog(getActivity(), SettingAlertListDialog.TYPE_TEMPERATURE_UNIT);
                settingAlertListDialog.show();
                break;
            }
            case R.id.setting_item_export_brew_data:{
                ExportDataActivity.goExport(getActivity());
                break;
            }
            case R.id.setting_item_about:{
                AboutActivity.goAbout(getActivity());
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.setting_item_switch_auto_connect:
                // The preference is saved first. AUTO_CONNECT is posted only when the switch is
                // turned on while no scale is connected. Turning it off posts nothing and leaves
                // any current connection alone.
                mSetting.setAutoConnect(b);
                if(b && !mIsConnected){
                    EventBus.getDefault().post(new ScaleConnectionCommandEvent(ScaleConnectionCommandEventType.connection_command.AUTO_CONNECT.ordinal()));
                }
                break;
            case R.id.setting_item_switch_remember_notes:
                mSetting.setRememberNotes(b);
                break;
            case R.id.setting_item_switch_voice:
                mSetting.setVoice(b);
                break;
            case R.id.setting_item_switch_keep_highest_weight:
                mSetting.setKeepHighestWeight(b);
                break;
            case R.id.setting_item_switch_show_score:
                mSetting.setShowScore(b);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSIONS_ACCESS_FINE_PERMISSION:
                Logger.d(this, "onRequestPermissionsResult " + grantResults.length);
                // An empty grantResults array, which the platform sends when the request is
                // interrupted, is treated like a denial. A denial only logs, and the user stays on
                // this page.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ScaleSettingActivity.goScaleSetting(getActivity());
                } else {
                    Logger.w(this, "Request ACCESS_FINE_LOCATION is denied.");
                }
                break;
            case REQ_PERMISSIONS_ACCESS_FINE_PERMISSION_KETTLE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    KettleListActivity.goKettleList(getActivity());
                } else {
                    Logger.w(this, "Request ACCESS_FINE_LOCATION is denied.");
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScaleConnectionEvent event){
        // Returns early on a null event.
        if(event == null){
            return;
        }
        // Acts only when the state flips, so a repeated "connected" event does not rewrite the
        // row. Example: from false, a connected event with an address stores that address, shows
        // the scale name saved for it and reveals the battery text.
        if(mIsConnected != event.isConnected()){
            mIsConnected = event.isConnected();
            if(mIsConnected) {
                mBtAddress = event.getAddr();
                mSelectScale.setText(mSetting.getScaleName(mBtAddress));
                mSelectScaleBattery.setVisibility(View.VISIBLE);
            } else {
                // The generic scale label comes back on disconnect.
                mSelectScale.setText(getActivity().getText(R.string.setting_item_scale));
                mSelectScaleBattery.setVisibility(View.GONE);
                // The old percentage is cleared so a reconnect does not show a stale value before
                // the next battery event arrives.
                mSelectScaleBattery.setText("");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenMainThread(ScaleSettingUpdateEvent event){
        // Only battery updates are shown. Other setting update types are ignored. A value of 80
        // shows "<battery label>: 80%".
        if(event.get_type() == ScaleSettingUpdateEventType.event_type.EVENT_BATTERY.ordinal()){
            String text = getActivity().getString(R.string.scale_setting_battery) + ": " + event.get_val() + "%";
            mSelectScaleBattery.setText(text);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProfileImageUpdatedEvent event) {
        // Only ICON reloads the icon. When no bitmap is found, the current image is kept.
        if (event.getType() == ProfileImageUpdatedEvent.ICON) {
            // The icon view is looked up on each event instead of being kept in a field.
            CircleImageView civProfilePic = (CircleImageView) mRootView.findViewById(R.id.setting_item_profile_icon);
            Bitmap bmp = PictureHelper.getProfileIconImage(getActivity(), mAccount.getUserId());
            if (bmp != null) {
                civProfilePic.setImageBitmap(bmp);
            }
        }
    }

    @Override
    public void updateUi() {
        // Drawer-driven refresh uses the same path as onResume.
        setupUi();
    }

    /**
     * Must run after onCreateView, because it reads mRootView, mAccount, mSetting and
     * mSelectScale, which are all set there.
     */
    private void setupUi() {
        // The extra section and export item need a login and a flavor other than jp or cn.
        // Logged-out users never see export.
        // Set in setupUi, as a login or log out happens while the page lives.
        if (mAccount.isLoggedIn()) {
            boolean isNotGlobal = ("brewmaster".equals("brewmaster_jp") || "brewmaster".equals("brewmaster_cn"));
            mRootView.findViewById(R.id.setting_section_extra).setVisibility(isNotGlobal? View.GONE : View.VISIBLE);
            mRootView.findViewById(R.id.setting_item_export_brew_data).setVisibility(isNotGlobal? View.GONE : View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.setting_section_extra).setVisibility(View.GONE);
            mRootView.findViewById(R.id.setting_item_export_brew_data).setVisibility(View.GONE);
        }

        TextView accountText = (TextView) mRootView.findViewById(R.id.setting_item_account_text);
        CircleImageView profileIcon = (CircleImageView) mRootView.findViewById(R.id.setting_item_profile_icon);
        if (mAccount.isLoggedIn()) {
            accountText.setText(mAccount.getName());
            // Change password is shown only for logins of type "type_email". Its separator is
            // still made visible for any logged-in user.
            mRootView.findViewById(R.id.setting_item_change_password).setVisibility(
                    "type_email".equals(mAccount.getLoginType())?
                            View.VISIBLE : View.GONE);
            mRootView.findViewById(R.id.setting_item_separator_change_password).setVisibility(View.VISIBLE);

            // Falls back to the login drawable when no stored icon is found, so an icon set for a
            // previous account does not stay on screen.
            Bitmap bmp = PictureHelper.getProfileIconImage(getActivity(), mAccount.getUserId());
            if (bmp != null) {
                profileIcon.setImageBitmap(bmp);
            } else {
                profileIcon.setImageResource(R.drawable.login);
            }
        } else {
            accountText.setText(R.string.setting_item_login);
            mRootView.findViewById(R.id.setting_item_change_password).setVisibility(View.GONE);
            mRootView.findViewById(R.id.setting_item_separator_change_password).setVisibility(View.GONE);

            profileIcon.setImageResource(R.drawable.login);
        }
        // Puts the saved name of the connected scale back after a resume. When disconnected or no
        // address is known, the row text is left as the connection handler last set it.
        if(mIsConnected && !TextUtils.isEmpty(mBtAddress)) {
            mSelectScale.setText(mSetting.getScaleName(mBtAddress));
        }
    }
}
