/*
 * Keeps the signed-in account's profile as strings in the app's default SharedPreferences and
 * mirrors its profile images to local files. Login data enters through save(), is patched by
 * updateProfile() and the single-field setters, is read back through the private get() with "" for
 * anything absent, and is wiped by clear(). isLoggedIn() depends on the TYPE entry that save()
 * sets and clear() empties. updateImages() downloads the icon and photo with Picasso into
 * ImageTarget instances, which write the files on a worker thread and then post
 * ProfileImageUpdatedEvent on EventBus. Tribes and bought products are kept as comma-separated
 * lists.
 */
package co.priveza.brewmaster.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.utils.ApplicationUtils;
import co.priveza.brewmaster.utils.PictureHelper;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AccountPreference {
    /**
     * Prefixed to the stored ICON and PHOTO values to build the download URLs in updateImages().
     */
    private static final String protocol = "http://";
    private static final String TAG = "AccountPreference";
    public static final String TYPE_FACEBOOK = "type_facebook";
    public static final String TYPE_TWITTER = "type_twitter";
    public static final String TYPE_EMAIL ="type_email";

    private static final String TYPE = "type";
    private static final String USERID = "userid";
    public static final String NAME = "name";
    public static final String FEATURES = "features";
    private static final String EMAIL = "email";

    private static final String PHOTO = "photo";
    private static final String ICON = "icon";
    private static final String COVER = "cover";

    private static final String LOCATION = "location";
    private static final String WEBSITE = "website";
    private static final String JOB = "job";

    private static final String ADVENTURER = "adventurer";
    private static final String AWARD = "award";
    private static final String EXPERIENCE = "experience";
    private static final String CERTIFICATION = "certification";

    private static final String USR_TOKEN = "usrtoken";
    private static final String TRIBES = "tribes";
    private static final String MASTER = "master";

    /**
     * Written only by setReplicationCode() and emptied by clear(); save() leaves it untouched.
     */
    private static final String REPLICATION_CODE = "replication_code";

    /**
     * The same list is reused by every getTribes() call, so a list returned earlier is cleared and
     * refilled by the next call.
     */
    ArrayList<Integer> tribeArray;

    private SharedPreferences settings;
    private Context mContext;

    /**
     * The application context is kept so the instance never holds an Activity. If the default
     * preferences come back null, settings and tribeArray stay null and every later accessor fails
     * with a NullPointerException.
     */
    public AccountPreference(Context ctx) {
        mContext = ctx.getApplicationContext();
        if (ctx == null) {
            Log.e(TAG, "ctx null");
        } else if (PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()) == null) {
            Log.e(TAG, "Preference get default share null");
        } else {
            settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            tribeArray = new ArrayList<>();
        }
    }

    public boolean isLoggedIn() {
        // TYPE is set by save() and emptied by clear(), so the login state follows those two
        // calls.
        return !TextUtils.isEmpty(get(TYPE));
    }

    public String getName() {
        return get(NAME);
    }

    public String getUserId() {
        return get(USERID);
    }

    public String getEmail() {
        return get(EMAIL);
    }

    public String getToken() {
        return get(USR_TOKEN);
    }

    public void setLocation(String location) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putString(LOCATION, location);
        // commit() writes synchronously, so the value is on disk when the method returns.
        preferencesEditor.commit();
    }

    public String getLoginType() {
        return get(TYPE);
    }

    public String getLocation() {
        return settings.getString(LOCATION, "");
    }

    /**
     * Parses the stored list and drops every 17. For example, "3,17,5" yields [3, 5] and an empty
     * entry yields an empty list. A non-numeric entry makes Integer.parseInt throw
     * NumberFormatException.
     */
    public ArrayList<Integer> getTribes() {
        tribeArray.clear();
        String tribes = get(TRIBES);
        if (!tribes.isEmpty()) {
            String[] separated = tribes.split(",");
            for (String tribeStr : separated) {
                int tribeNum = Integer.parseInt(tribeStr);
                Log.e(TAG, "tribeNum: " + tribeNum);
                if (tribeNum != 17)
                    tribeArray.add(tribeNum);
            }
        }
        return tribeArray;
    }

    /**
     * Every missing key reads as "", so callers test with isEmpty() rather than for null.
     */
    private String get(String key) {
        return settings.getString(key, "");
    }

    /**
     * Only stages the value on the caller's editor. With isCommit false the caller must apply or
     * commit that editor itself; with true the edit is applied asynchronously right away.
     */
    private void set(SharedPreferences.Editor editor, String key, String value, boolean isCommit) {
        editor.putString(key, value);

        if (isCommit) {
            editor.apply();
        }
    }

    /**
     * Removes only the first 17 from the caller's own list, and the break right after remove()
     * ends the loop before the iterator can throw ConcurrentModificationException. The rest is
     * joined with commas, so [3, 5] is stored as "3,5" and an empty list as "".
     */
    public void setTribes(ArrayList<Integer> myTribe) {
        for (int i : myTribe) {
            if (i == 17) {
                myTribe.remove((Integer) i);
                break;
            }
        }
        String tribes = "";
        for (int i = 0; i < myTribe.size(); i++) {
            if (i != 0)
                tribes = tribes.concat(",");
            tribes = tribes.concat(myTribe.get(i).toString());
        }
        Log.d("TAG", "setTribes: " + tribes);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putString(TRIBES, tribes);
        preferencesEditor.commit();
    }

    public void setEmail(String email) {
        SharedPreferences.Editor editor = settings.edit();
        set(editor, EMAIL, email, false);
        editor.apply();
    }

    /**
     * Copies each profile field from the JSON. optString gives "" for a missing key, so an absent
     * field overwrites an older value with "". The tribe list is reset to empty, while FEATURES
     * and REPLICATION_CODE keep their values. All puts are written by the single apply() at the
     * end.
     */
    public void save(JSONObject obj, String type) {

        SharedPreferences.Editor editor = settings.edit();
        set(editor, TYPE, type, false);
        set(editor, USERID, obj.optString(USERID), false);
        set(editor, NAME, obj.optString(NAME), false);

        set(editor, EMAIL, obj.optString(EMAIL), false);
        set(editor, PHOTO, obj.optString(PHOTO), false);
        set(editor, ICON, obj.optString(ICON), false);
        set(editor, COVER, obj.optString(COVER), false);

        set(editor, LOCATION, obj.optString(LOCATION), false);
        set(editor, WEBSITE, obj.optString(WEBSITE), false);
        set(editor, JOB, obj.optString(JOB), false);

        set(editor, ADVENTURER, obj.optString(ADVENTURER), false);
        set(editor, AWARD, obj.optString(AWARD), false);
        set(editor, EXPERIENCE, obj.optString(EXPERIENCE), false);
        set(editor, CERTIFICATION, obj.optString(CERTIFICATION), false);

        set(editor, USR_TOKEN, obj.optString(USR_TOKEN), false);
        set(editor, MASTER, obj.optString(MASTER), false);

        set(editor, TRIBES, "", false);

        editor.apply();
    }

    /**
     * Stores the non-empty photo, icon and location fields of the given profile.
     *
     * @param obj
     */
    public void updateProfile(JSONObject obj) {
        SharedPreferences.Editor editor = settings.edit();
        if (!TextUtils.isEmpty(obj.optString(PHOTO, "")))
            set(editor, PHOTO, obj.optString(PHOTO), false);
        if (!TextUtils.isEmpty(obj.optString(ICON, "")))
            set(editor, ICON, obj.optString(ICON), false);
        if (!TextUtils.isEmpty(obj.optString(LOCATION, ""))) {
            set(editor, LOCATION, obj.optString(LOCATION), false);
            // Applied before the event, so a subscriber reads the new location.
            editor.apply();
            EventBus.getDefault().post(new ProfileCountryUpdateEvent());
        }

        // Writes the staged photo and icon when no location came in; after the apply() in the
        // location branch nothing new remains staged.
        editor.apply();
    }

    public void clear() {
        // Delete cached profile icon.
        File file = PictureHelper.createImageFile(mContext, PictureHelper.getProfileIconName(getUserId()), ".jpg");
        if (ApplicationUtils.isFileExsist(file.getPath())) {
            boolean isDeleteOk = file.delete();
            if (!isDeleteOk)
                Log.e(TAG, "failed to delete remote scale background image");
        }

        // Empties the account fields, tribes and replication code but not FEATURES, so bought
        // products survive a logout.
        SharedPreferences.Editor editor = settings.edit();
        set(editor, TYPE, "", false);
        set(editor, USERID, "", false);
        set(editor, NAME, "", false);
        set(editor, EMAIL, "", false);
        set(editor, PHOTO, "", false);
        set(editor, ICON, "", false);
        set(editor, COVER, "", false);

        set(editor, LOCATION, "", false);
        set(editor, WEBSITE, "", false);
        set(editor, JOB, "", false);

        set(editor, ADVENTURER, "", false);
        set(editor, AWARD, "", false);
        set(editor, EXPERIENCE, "", false);
        set(editor, CERTIFICATION, "", false);

        set(editor, USR_TOKEN, "", false);
        set(editor, TRIBES, "", false);
        set(editor, MASTER, "", false);
        set(editor, REPLICATION_CODE, "", false);
        editor.apply();
    }

    public void printData() {
        ApplicationUtils.logcat(TAG, "===AccountPreference Data info ===");
        ApplicationUtils.logcat(TAG, "type " + get(TYPE));
        ApplicationUtils.logcat(TAG, "userid " + get(USERID));
        ApplicationUtils.logcat(TAG, "name " + get(NAME));
        ApplicationUtils.logcat(TAG, "email " + get(EMAIL));
        ApplicationUtils.logcat(TAG, "photo " + get(PHOTO));
        ApplicationUtils.logcat(TAG, "icon " + get(ICON));
        ApplicationUtils.logcat(TAG, "cover " + get(COVER));
        ApplicationUtils.logcat(TAG, "location " + get(LOCATION));
        ApplicationUtils.logcat(TAG, "website " + get(WEBSITE));
        ApplicationUtils.logcat(TAG, "job " + get(JOB));
        ApplicationUtils.logcat(TAG, "adventurer " + get(ADVENTURER));
        ApplicationUtils.logcat(TAG, "award " + get(AWARD));
        ApplicationUtils.logcat(TAG, "experience " + get(EXPERIENCE));
        ApplicationUtils.logcat(TAG, "certification " + get(CERTIFICATION));
        // The token itself is a secret and is not written to the log.
        ApplicationUtils.logcat(TAG, "usrtoken " + (TextUtils.isEmpty(get(USR_TOKEN)) ? "" : "***"));
        ApplicationUtils.logcat(TAG, "==================================");
    }

    /**
     * Picasso keeps only a weak reference to a Target, so these fields hold the targets until
     * their downloads finish.
     */
    ImageTarget mIconTarget;

    ImageTarget mPhotoTarget;

    public void updateImages(Context ctx) {
        // Without storage write permission no download starts, so the saved images stay as they
        // are and no event is posted.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return;

        Log.d(TAG, "updateImage :" + get(ICON));
        // Each download needs a user id, because the target file names are built from it.
        if (!TextUtils.isEmpty(getUserId())) {
            mIconTarget = new ImageTarget(ProfileImageUpdatedEvent.ICON);
            String path;
            // build flavor
            if ("brewmaster".contains("brewmaster_cn"))
                path = Brewmaster.PRIVEZA_ACCOUNT_SERVER + "usr_img/" + getUserId() + "/icon?" + Math.random();
            else
                path = protocol + get(ICON);
            // Both caches are bypassed so that a changed image on the server replaces the saved
            // copy instead of a stale one.
            Picasso.with(ctx)
                    .load(path)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(mIconTarget);
        }

        Log.d(TAG, "updateImage :" + get(PHOTO));
        if (!TextUtils.isEmpty(getUserId())) {
            mPhotoTarget = new ImageTarget(ProfileImageUpdatedEvent.PHOTO);
            String path;
            if ("brewmaster".contains("brewmaster_cn"))
                path = Brewmaster.PRIVEZA_ACCOUNT_SERVER + "usr_img/" + getUserId() + "/icon?" + Math.random();
            else
                path = protocol + get(PHOTO);
            Picasso.with(ctx)
                    .load(path)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(mPhotoTarget);
        }
    }

    /**
     * Returns true only when the flavor check passes and the stored MASTER value is exactly "1".
     */
    public boolean isMaster() {
        if ("brewmaster".equals("brewmaster_jp")) {
            return TextUtils.equals(get(MASTER), "1");
        }

        return false;
    }

    /**
     * Saves one downloaded profile image to a file named from the user id, then announces it by
     * type.
     */
    private class ImageTarget implements Target {
        private int mType;
        private String mImageFile;

        public ImageTarget(int type) {
            mType = type;
            // An unknown type leaves mImageFile null.
            switch (mType) {
                case ProfileImageUpdatedEvent.ICON:
                    File fileIcon = PictureHelper.createImageFile(mContext, PictureHelper.getProfileIconName(get(USERID)), ".jpg");
                    mImageFile = fileIcon.getPath();
                    break;
                case ProfileImageUpdatedEvent.PHOTO:
                    File filePhoto = PictureHelper.createImageFile(mContext, PictureHelper.getProfilePhotoName(get(USERID)), ".jpg");
                    mImageFile = filePhoto.getPath();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Save the bitmap.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File imageFile = new File(mImageFile);
                    PictureHelper.checkFileExsistAndCreate(imageFile);
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if(fos == null){
                            Log.e(TAG, "fos is null!!!");
                        }else{
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        Log.d(TAG, "post: " + mType);
                        // Posted from finally, so subscribers are told even when the write failed.
                        // The event carries the ICON or PHOTO type given to the constructor.
                        EventBus.getDefault().post(new ProfileImageUpdatedEvent(mType));
                    }
                }
            }).start();

        }

        /**
         * A failed download writes nothing and posts no event.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    public void setReplicationCode(String code) {
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putString(REPLICATION_CODE, code);
        // commit() writes synchronously, unlike the apply() used by save().
        preferencesEditor.commit();
    }

    public String getReplicationCode() {
        return get(REPLICATION_CODE);
    }


    /**
     * Appends with a comma and does not check for duplicates. Starting from "", adding "a" stores
     * "a", and then adding "b" stores "a,b".
     */
    public void addBoughtProduct(String productID) {
        String oldFeatures = settings.getString(FEATURES, "");

        SharedPreferences.Editor editor = settings.edit();
        if (oldFeatures.isEmpty())
            set(editor, FEATURES, productID, true);
        else
            set(editor, FEATURES, oldFeatures + "," + productID, true);

    }

    /**
     * Compares whole entries only. With "ab,c" stored, "ab" matches but "a" does not.
     */
    public boolean hasBoughtProduct(String inAppId) {
        String allFeatures = settings.getString(FEATURES, "");
        List<String> features = Arrays.asList(allFeatures.split(","));
        return features.contains(inAppId);
    }
}
