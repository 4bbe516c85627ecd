package co.priveza.brewmaster.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the app keeps its pictures: brew photos, profile photo and icon, the scale background and
 * the brew print snapshots. All live in the folder "pictures" of the app's files dir, which the
 * FileProvider exposes to the camera app.
 */
public class PictureHelper {
    private static final String TAG = "PictureHelper";

    private static final String PICTURE_DIR = "pictures";
    private static final String BACKGROUND_NAME = "background";

    private static File getPictureDir(Context context) {
        File dir = new File(context.getFilesDir(), PICTURE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "failed to create " + dir);
        }
        return dir;
    }

    /**
     * The file for name + ext in the picture folder. The file itself is not created.
     */
    public static File createImageFile(Context context, String name, String ext) {
        return new File(getPictureDir(context), name + ext);
    }

    public static String getTempPhotoName() {
        return "temp_photo";
    }

    /**
     * The file of a brew photo, by its name as a brew print lists it; null for an empty name.
     */
    public static File getBrewPhotoFile(Context context, String photoName) {
        if (TextUtils.isEmpty(photoName)) {
            return null;
        }
        return new File(getPictureDir(context), photoName);
    }

    public static String getProfileIconName(String userId) {
        return "profile_icon_" + userId;
    }

    public static String getProfilePhotoName(String userId) {
        return "profile_photo_" + userId;
    }

    /**
     * Creates the file, and its folder, when it does not exist yet.
     */
    public static void checkFileExsistAndCreate(File file) {
        if (file.exists()) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "failed to create " + file, e);
        }
    }

    /** The user's profile photo, or null when none is stored. */
    public static Bitmap getProfileImage(Context context, String userId) {
        return loadBitmap(createImageFile(context, getProfilePhotoName(userId), ".jpg"));
    }

    /** The user's profile icon, or null when none is stored. */
    public static Bitmap getProfileIconImage(Context context, String userId) {
        return loadBitmap(createImageFile(context, getProfileIconName(userId), ".jpg"));
    }

    /**
     * Stores the picture as the user's profile photo and as the icon.
     */
    public static void saveProfileImages(Context context, Bitmap bitmap, String userId) {
        saveBitmap(bitmap, createImageFile(context, getProfilePhotoName(userId), ".jpg"));
        saveBitmap(bitmap, createImageFile(context, getProfileIconName(userId), ".jpg"));
    }

    /** The scale screen's background, or null when none is set. */
    public static Bitmap getBackgroundImage(Context context) {
        return loadBitmap(createImageFile(context, BACKGROUND_NAME, ".jpg"));
    }

    public static void saveBackgroundImage(Context context, Bitmap bitmap) {
        saveBitmap(bitmap, createImageFile(context, BACKGROUND_NAME, ".jpg"));
    }

    /** False when there was no background to delete, or it could not be deleted. */
    public static boolean deleteBackgroundImage(Context context) {
        return createImageFile(context, BACKGROUND_NAME, ".jpg").delete();
    }

    /** The PNG file of a brew print's curve thumbnail. */
    public static File getBrewPrintSnapshotPath(Context context, String uuid) {
        return createImageFile(context, "snapshot_" + uuid, ".png");
    }

    private static Bitmap loadBitmap(File file) {
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private static void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            Log.e(TAG, "failed to save " + file, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "failed to close " + file, e);
                }
            }
        }
    }
}
