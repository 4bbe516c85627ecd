/*
 * Drives ProfileActivity for a freshly signed-up account by feeding it the results the system
 * screens would return. These are an album or camera photo, which must then pass through CropImage
 * at a 1:1 aspect, tribes from JoinTribesActivity, and a country from CountryCodePicker.
 * openProfile builds the profile from the intent MainActivity queued, so the test holds its
 * controller; answer and cropReturned hand each child's result back and resume it. The first test
 * checks that Save stores tribes, country and photo address, that the server returns the same, and
 * that they come back after reopening and after logging out and in. The second test checks that a
 * refused session and a missing network keep the screen open.
 */
package co.priveza.brewmaster.account;

import static co.priveza.brewmaster.account.AccountServerProcess.latestDialogMessage;
import static co.priveza.brewmaster.account.AccountServerProcess.openSettings;
import static co.priveza.brewmaster.account.AccountServerProcess.waitForDialog;
import static co.priveza.brewmaster.account.AccountServerProcess.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.utils.TribeResRetriever;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.account.LoginActivity;
import co.priveza.brewmaster.view.settings.JoinTribesActivity;
import co.priveza.brewmaster.view.settings.ProfileActivity;

import com.hbb20.CountryCodePicker;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Edit the profile (photo, tribes, country), Save uploads it; it is there after reopening
 * and, through the server, after logging in again, when a Save keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountProfileTest {

    /**
     * One solid colour for the picked photo; assertNear compares shown pixels to it with a
     * tolerance, since scaling and the stored .jpg change exact values.
     */
    private static final int PHOTO_COLOR = Color.rgb(200, 60, 40);

    @BeforeClass
    public static void server() throws Exception {
        AccountServerProcess.startIfNeeded();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        AccountServerProcess.stop();
    }

    /** Settings > account row while logged in; the controller lets the test pause and resume it. */
    private static ActivityController<ProfileActivity> openProfile(MainActivity main) {
        // Valid only while logged in; when logged out, the same row leads to LoginActivity.
        openSettings(main).findViewById(R.id.setting_item_account).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the queued intent rather than followed, so the test keeps its
        // controller to pause and resume it while child screens run.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, next).setup();
        Host.idle();
        return controller;
    }

    /** Runs the activity the profile started for a result, then hands the result back. */
    private static void answer(ActivityController<ProfileActivity> profile,
                                                    ShadowActivity.IntentForResult request, Activity child) {
        // The result is delivered with the original request intent so it maps to the request that
        // started the child; resume follows because the profile was paused before the child ran.
        shadowOf(profile.get()).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        profile.resume();
        Host.idle();
    }

    private static File picture(int color) throws Exception {
        // The name is fixed in the cache dir, so each call overwrites the previous picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        // The picture is 300 by 400 and not square, so a 1:1 crop shows up as equal width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file holds exactly the one colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void cropReturned(ActivityController<ProfileActivity> profile) {
        // The profile asks for the crop after it receives the picture, with aspectX and aspectY
        // both 1 for a square.
        ShadowActivity.IntentForResult crop = shadowOf(profile.get()).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
        // CropImage is actually run on the request, and its result is what the profile receives.
        answer(profile, crop, Robolectric.buildActivity(CropImage.class, crop.intent).setup().get());
    }

    private static String stored(String key) {
        // Gives an empty string when the key is absent, so an isEmpty check means the value is not
        // stored yet.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    private static void assertNear(int expected, int actual) {
        // Each colour channel must be within 11 of the expected value; for example, an expected
        // red of 200 accepts 189 to 211. Alpha is not compared, and the actual colour in hex is
        // the failure message.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void photoTribesAndCountryAreSavedUploadedAndShownAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Host.start();
        String email = AccountLoginTest.signUp(main, "Pia", "pia-pw");
        AccountPreference account = new AccountPreference(app);
        String userId = account.getUserId();

        ActivityController<ProfileActivity> profile = openProfile(main);
        ProfileActivity screen = profile.get();
        // The name given at sign-up is shown on the profile.
        assertEquals("Pia", AccountServerProcess.text(screen, R.id.user_name));

        // Photo from the album, cropped square.
        screen.findViewById(R.id.profile_img).performClick();
        // The photo chooser dialog offers album and camera; the album option starts an ACTION_PICK
        // for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.icon_choose_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Paused before the result arrives, as when a picker covers the screen, so the resume in
        // answer is a real transition.
        profile.pause();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(PHOTO_COLOR))));
        cropReturned(profile);
        Bitmap shown = ((BitmapDrawable) ((CircleImageView) screen.findViewById(R.id.profile_img)).getDrawable()).getBitmap();
        // A square bitmap shows that the 300 by 400 picture was cropped to 1:1.
        assertEquals(shown.getWidth(), shown.getHeight());
        assertNear(PHOTO_COLOR, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // Two tribes in JoinTribesActivity; a tap toggles, so tapping one twice leaves it out.
        screen.findViewById(R.id.tribe_container).performClick();
        ShadowActivity.IntentForResult tribesRequest = shadowOf(screen).getNextStartedActivityForResult();
        profile.pause();
        JoinTribesActivity tribes = Robolectric.buildActivity(JoinTribesActivity.class, tribesRequest.intent).setup().get();
        GridView grid = tribes.findViewById(R.id.tribes_grid);
        // The grid shows one item fewer than getTribesNum reports.
        assertEquals(TribeResRetriever.getTribesNum() - 1, grid.getAdapter().getCount());
        // Taps positions 2, 7, 5, then 7 again: 7 toggles on and then off, leaving 2 and 5
        // selected, which Save later stores as [2, 5].
        for (int position : new int[]{2, 7, 5, 7}) {
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        }
        View item = grid.getAdapter().getView(2, null, grid);
        // Grid position 2 shows the name for tribe index 2, so grid positions and stored tribe
        // numbers line up.
        assertEquals(app.getString(TribeResRetriever.getStringResId(2)), ((TextView) item.findViewById(R.id.tribe_name)).getText().toString());
        Host.screenshot(tribes, "join_tribes");
        tribes.findViewById(R.id.done).performClick();
        assertTrue(tribes.isFinishing());
        // Done finishes JoinTribesActivity with its result, which answer delivers to the profile.
        answer(profile, tribesRequest, tribes);
        // With two tribes chosen, the first row of the container shows an image in both slots.
        LinearLayout firstRow = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.tribe_container)).getChildAt(0);
        assertNotNull(((ImageView) firstRow.findViewById(R.id.img1)).getDrawable());
        assertNotNull(((ImageView) firstRow.findViewById(R.id.img2)).getDrawable());

        // A country from the picker.
        CountryCodePicker ccp = screen.findViewById(R.id.ccp);
        ccp.performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        int germany = Arrays.asList(shadowOf(countries).getItems()).indexOf("Germany");
        shadowOf(countries).clickOnItem(germany);
        assertEquals("Germany", AccountServerProcess.text(screen, R.id.user_country));
        Host.screenshot(screen, "profile_edited");

        // Save stores locally, uploads profile and photo, and closes.
        screen.findViewById(R.id.save).performClick();
        waitUntil("the profile to be saved", screen::isFinishing);
        waitUntil("the photo address", () -> !stored("photo").isEmpty());
        assertEquals(Arrays.asList(2, 5), account.getTribes());
        // The country is stored as its two-letter code, DE for Germany.
        assertEquals("DE", account.getLocation());
        // The stored photo address must end with the user id followed by "/photo"; the substring
        // keeps the last userId.length() + 6 characters, 6 being the length of "/photo".
        assertEquals(userId + "/photo", stored("photo").substring(stored("photo").length() - userId.length() - 6));
        byte[] localPhoto = Files.readAllBytes(PictureHelper.createImageFile(app, PictureHelper.getProfilePhotoName(userId), ".jpg").toPath());
        // The bytes behind the uploaded address equal the local .jpg named for this user.
        assertArrayEquals(localPhoto, AccountServerProcess.fetch(stored("photo")));

        // The server keeps them: another device logging in gets them.
        JSONObject server = AccountServerProcess.login(email, "pia-pw");
        assertEquals("[2,5]", server.getJSONArray("tribes").toString());
        assertEquals("DE", server.getString("location"));
        assertEquals(stored("icon"), server.getString("icon"));

        // Reopened: photo, tribes and country are shown.
        screen = openProfile(main).get();
        Bitmap again = ((BitmapDrawable) ((CircleImageView) screen.findViewById(R.id.profile_img)).getDrawable()).getBitmap();
        assertNear(PHOTO_COLOR, again.getPixel(again.getWidth() / 2, again.getHeight() / 2));
        assertEquals("DE", ((CountryCodePicker) screen.findViewById(R.id.ccp)).getSelectedCountryNameCode());
        firstRow = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.tribe_container)).getChildAt(0);
        // Two tribes fit in one row, so the container holds exactly one row.
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.tribe_container)).getChildCount());
        assertNotNull(((ImageView) firstRow.findViewById(R.id.img2)).getDrawable());
        // Finished so that the logout and login that follow run from MainActivity.
        screen.finish();
        Host.idle();

        // Log out (the icon on this device is deleted) and in again: the icon comes from the
        // server and Settings shows it.
        main.findViewById(R.id.drawer_logout).performClick();
        Host.idle();
        // Logging out removes this user's icon file, so any icon found later must have come from
        // the server.
        assertEquals(null, PictureHelper.getProfileIconImage(app, userId));
        LoginActivity login = AccountLoginTest.openLogin(main);
        AccountLoginTest.type(login, "", email, "pia-pw");
        login.findViewById(R.id.login_footer).performClick();
        waitUntil("login", login::isFinishing);
        // The icon arrives after the login screen finishes, so it is polled for separately.
        waitUntil("the icon download", () -> PictureHelper.getProfileIconImage(app, userId) != null);
        View page = openSettings(main);
        Bitmap icon = ((BitmapDrawable) ((CircleImageView) page.findViewById(R.id.setting_item_profile_icon)).getDrawable()).getBitmap();
        assertNear(PHOTO_COLOR, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        assertEquals("Pia", ((TextView) page.findViewById(R.id.setting_item_account_text)).getText().toString());
        Host.screenshot(main, "settings_logged_in");

        // The tribes come with the login: the profile shows them, and an unchanged Save keeps them.
        assertEquals(Arrays.asList(2, 5), account.getTribes());
        screen = openProfile(main).get();
        firstRow = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.tribe_container)).getChildAt(0);
        assertNotNull(((ImageView) firstRow.findViewById(R.id.img2)).getDrawable());
        // A Save with no changes must keep the tribes that came with the login on the server.
        screen.findViewById(R.id.save).performClick();
        waitUntil("the profile to be saved", screen::isFinishing);
        assertEquals("[2,5]", AccountServerProcess.login(email, "pia-pw").getJSONArray("tribes").toString());
    }

    @Test
    public void cameraPhotoServerRefusalAndNoNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Host.start();
        AccountLoginTest.signUp(main, "Cam", "cam-pw");
        AccountPreference account = new AccountPreference(app);

        // A camera app is installed; it writes its photo where the app asks.
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        // The camera activity is registered with an ACTION_IMAGE_CAPTURE filter in the default
        // category, so a capture intent resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);

        ActivityController<ProfileActivity> profile = openProfile(main);
        ProfileActivity screen = profile.get();
        screen.findViewById(R.id.profile_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.icon_choose_camera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        profile.pause();
        // The profile puts an output Uri in the capture intent, and the test writes the picture
        // there as a camera would.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(picture(Color.BLUE).toPath()));
        }
        // No data intent is returned; the picture is already at the output Uri.
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
        cropReturned(profile);

        // The server refuses (the session is no longer valid): its message is shown, the screen
        // stays, and the account's photo address stays unchanged.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Replaces the stored session token with one the server refuses; commit writes it at once,
        // before Save is clicked.
        prefs.edit().putString("usrtoken", "expired").commit();
        screen.findViewById(R.id.save).performClick();
        waitForDialog("Please log in again.");
        assertTrue(!screen.isFinishing());
        // After the refused Save, the photo address is still unset and the account stays logged
        // in.
        assertEquals("", stored("photo"));
        assertTrue(account.isLoggedIn());

        // Without network the no-network dialog is shown and nothing is sent.
        ShadowDialog.getLatestDialog().dismiss();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Save shows the no-network dialog instead of sending.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.save).performClick();
        Host.idle();
        assertEquals(app.getString(R.string.dialog_msg_no_network), latestDialogMessage());
    }
}
