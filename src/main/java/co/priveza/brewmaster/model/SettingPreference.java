/*
 * Persists the app's user settings in the application's default SharedPreferences, one key per
 * setting. The constructor reads two fallbacks from resources: the default scale name and the
 * first temperature unit. The matching getters return these when nothing is stored yet. Each
 * setter goes through one of the overloaded set methods, which open an editor, put a single value
 * and commit it synchronously before returning. Getters read straight from the preferences, so a
 * value written by one instance is seen by every other instance that shares the store.
 */
package co.priveza.brewmaster.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.priveza.brewmaster.R;

/**
 * To take advantage of SharedPreferences, this class provides an interface to store the setting values
 */
public class SettingPreference {
    private SharedPreferences mSettings;
    // load the default values from the resources
    private String mDefaultScaleName;
    /**
     * First entry of the temperature unit array; isTemperatureUnitCelsius treats a stored unit
     * equal to it as Celsius, so the order of that array decides the meaning.
     */
    private String mDefaultTemperatureUnit;

    /**
     * These key strings are what gets saved on the device, so changing one, even its spelling,
     * leaves values stored under the old key unread.
     */
    private static final String CREATE_DEFAULT_BREWPRINT = "create_default_brewprint";
    private static final String TEMPERATURE = "temperature";
    private static final String AUTO_CONNECT = "auto_connect";
    private static final String REMEMEBER_NOTES = "rememeber_notes";
    private static final String SHOW_SCORE = "show_score";
    private static final String VOICE = "voice";
    private static final String LAST_REMOTE_SCALE = "last_remote_scale";
    private static final String KEEP_HIGHEST_WEIGHT = "keep_highest_weight";
    private static final String WEIGHT_UNIT = "weight_unit";

    /**
     * Public keys, so other code can read or write them by name through the generic set methods.
     */
    public static final String SHARE_FACEBOOK = "share_facebook";
    public static final String SHARE_FACEBOOK_NAME = "share_facebook_name";
    public static final String SHARE_TWITTER = "share_by_twitter";

    // last remembered weight
    public static final String SETTE_WEIGHT = "sette_weight";

    // Kette

    public static final String KETTE_DEFAULT_NAME = "kette_default_name";

    public static final String KETTE_LAST_TEMP = "kette_last_temp";

    public SettingPreference(Context context) {
        // Uses the application context, so the store is the same default file whichever context
        // the caller passes.
        mSettings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // load the default values from the resources
        mDefaultScaleName = context.getString(R.string.scale_setting_privezaCoffeeScale);
        String[] tempUnit = context.getResources().getStringArray(R.array.setting_temperature_unit_array);
        // Index 0 is taken as the default; an empty array would throw here.
        mDefaultTemperatureUnit = tempUnit[0];
    }

    /**
     * The key is chosen by the caller; any key with no stored string yields the default scale name
     * from resources.
     */
    public String getScaleName(String sScale) {
        return mSettings.getString(sScale, mDefaultScaleName);
    }

    public void setScaleName(String sScale, String sScaleName) {
        this.set(sScale, sScaleName);
    }

    public boolean getCreateDefaultBrewprint() {
        return mSettings.getBoolean(CREATE_DEFAULT_BREWPRINT, true);
    }

    public void setCreateDefaultBrewprint(boolean bCreateBrewprint) {
        this.set(CREATE_DEFAULT_BREWPRINT, bCreateBrewprint);
    }

    public String getTemperature() {
        return mSettings.getString(TEMPERATURE, mDefaultTemperatureUnit);
    }

    public void setTemperature(String sTemp) {
        this.set(TEMPERATURE, sTemp);
    }

    public boolean isTemperatureUnitCelsius() {
        // Compares ignoring case, so a stored unit that differs from the default only in letter
        // case still counts as Celsius.
        return getTemperature().equalsIgnoreCase(mDefaultTemperatureUnit);
    }

    public boolean getAutoConnect() {
        return mSettings.getBoolean(AUTO_CONNECT, true);
    }

    public void setRememberNotes(boolean bRememberNotes) {
        this.set(REMEMEBER_NOTES, bRememberNotes);
    }

    public boolean getRememberNotes() {
        return mSettings.getBoolean(REMEMEBER_NOTES, false);
    }

    public void setAutoConnect(boolean bAutoConnect) {
        this.set(AUTO_CONNECT, bAutoConnect);
    }

    public boolean getShowScore() {
        return mSettings.getBoolean(SHOW_SCORE, true);
    }

    public void setShowScore(boolean bShowScore) {
        this.set(SHOW_SCORE, bShowScore);
    }

    public boolean getVoice() {
        return mSettings.getBoolean(VOICE, false);
    }

    public void setVoice(boolean bVoice) {
        this.set(VOICE, bVoice);
    }

    /**
     * Returns 0 when no scale has been saved yet.
     */
    public int getLastRemoteScale() {
        return mSettings.getInt(LAST_REMOTE_SCALE, 0);
    }

    public void setLastRemoteScale(int lastConnectedScale) {
        this.set(LAST_REMOTE_SCALE, lastConnectedScale);
    }

    public boolean getKeepHighestWeight() {
        return mSettings.getBoolean(KEEP_HIGHEST_WEIGHT, false);
    }

    public void setKeepHighestWeight(boolean keepHighestWeight) {
        this.set(KEEP_HIGHEST_WEIGHT, keepHighestWeight);
    }

    public int getWeightUnit() {
        return mSettings.getInt(WEIGHT_UNIT, 0);
    }

    public void setWeightUnit(int iWeightUnit) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(WEIGHT_UNIT, iWeightUnit);
        // Writes synchronously, like the set overloads below.
        editor.commit();
    }

    public boolean getShareFacebook() {
        return mSettings.getBoolean(SHARE_FACEBOOK, false);
    }

    public String getShareFacebookName() {
        return mSettings.getString(SHARE_FACEBOOK_NAME, "connected");
    }

    public boolean getShareTwitter() {
        return mSettings.getBoolean(SHARE_TWITTER, false);
    }

    public float getLastRememberedWeight() {
        return mSettings.getFloat(SETTE_WEIGHT, 0);
    }

    public void setLastRememberedWeight(float fWeight) {
        this.set(SETTE_WEIGHT, fWeight);
    }

    public void setDefaultKettle(String macAddress) {
        this.set(KETTE_DEFAULT_NAME, macAddress);
    }

    public String getDefaultKettle() {
        // Returns null until a kettle has been saved, so callers must check for it.
        return mSettings.getString(KETTE_DEFAULT_NAME, null);
    }

    public void setLastKettleTemp(int lastTemp) {
        this.set(KETTE_LAST_TEMP, lastTemp);
    }

    public int getLastKettleTemp() {
        return mSettings.getInt(KETTE_LAST_TEMP, 0);
    }

    /**
     * Each overload commits one value; reading a key back with a getter of another type makes
     * SharedPreferences throw ClassCastException, so a key must keep one type.
     */
    public void set(String sValueName, String value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(sValueName, value);
        editor.commit();
    }

    public void set(String sValueName, boolean value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(sValueName, value);
        editor.commit();
    }

    public void set(String sValueName, int value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(sValueName, value);
        editor.commit();
    }

    public void set(String sValueName, float value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putFloat(sValueName, value);
        editor.commit();
    }
}
