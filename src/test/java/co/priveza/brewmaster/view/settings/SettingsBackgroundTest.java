/*
 * Walks the background image flow through the real screens under Robolectric's native graphics. A
 * one-colour PNG is written to the cache, picked through the album dialog and passed to the crop
 * activity. It is then read back from PictureHelper and from the Scale page. The picked image is
 * 600 by 300, while the stored bitmap is compared with the ratio asked of the cropper, so the
 * check covers the crop step. Removal is checked in the same run: on the settings frame, in
 * storage and on the Scale page.
 */
package co.priveza.brewmaster.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.view.MainActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings > background: an album image is cropped to the frame's ratio, stored and shown on
 * the Scale page; Remove clears it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsBackgroundTest {

    /**
     * One distinct colour, so the centre pixel of any cropped or scaled copy can be checked.
     */
    private static final int ALBUM_COLOR = Color.rgb(40, 120, 200);

    /**
     * Opens Settings, taps the background item and returns the activity that the tap started.
     */
    private static SelectBackgroundActivity openBackground(MainActivity main) {
        SettingsPageTest.openSettings(main).findViewById(R.id.setting_item_background_image).performClick();
        return Host.follow(main, SelectBackgroundActivity.class);
    }

    /**
     * Switches to the Scale page through the drawer and returns the background view of the
     * fragment now in the main container.
     */
    private static ImageView scaleBackground(MainActivity main) {
        main.findViewById(R.id.drawer_scale).performClick();
        Host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView()
                .findViewById(R.id.bg_imageview);
    }

    @Test
    public void albumImageIsCroppedStoredAndShownThenRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An image of the user's own in the album: wide, one colour.
        File album = new File(app.getCacheDir(), "album.png");
        // Wide at 2:1, so the stored shape is checked against the crop request rather than against
        // the source.
        Bitmap picture = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(ALBUM_COLOR);
        try (FileOutputStream out = new FileOutputStream(album)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        MainActivity main = Host.start();
        SelectBackgroundActivity select = openBackground(main);
        // Tapping the frame opens a dialog of picture sources, and the album icon is chosen from
        // it.
        select.findViewById(R.id.background_image_imageview).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.icon_choose_album).performClick();
        Host.idle();

        // The album app returns the picked image.
        ShadowActivity.IntentForResult pick = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands back a file uri to the picked image, as the album app would.
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        Host.idle();

        // The cropper (stand-in) runs at the frame's ratio and hands back the file.
        ShadowActivity.IntentForResult crop = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        // The ratio the crop is asked for; both parts must be positive for the ratio check below
        // to mean anything.
        int aspectX = crop.intent.getIntExtra("aspectX", 0);
        int aspectY = crop.intent.getIntExtra("aspectY", 0);
        assertTrue(aspectX > 0 && aspectY > 0);
        // The crop activity is run in full from its intent, and its result code and data are fed
        // back to the settings screen.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        shadowOf(select).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Host.idle();

        Bitmap stored = PictureHelper.getBackgroundImage(app);
        assertNotNull(stored);
        // Height over width must be within 0.02 of aspectY over aspectX.
        assertEquals((double) aspectY / aspectX, (double) stored.getHeight() / stored.getWidth(), 0.02);
        // The centre pixel keeps the album colour after cropping and storing.
        assertNear(ALBUM_COLOR, stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2));
        assertNotNull(((ImageView) select.findViewById(R.id.background_image_imageview)).getDrawable());
        // Finishing returns to the main screen before the Scale page is opened.
        select.finish();
        Host.idle();

        // The Scale page shows it behind its cover.
        ImageView shown = scaleBackground(main);
        Bitmap shownBitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertNear(ALBUM_COLOR, shownBitmap.getPixel(shownBitmap.getWidth() / 2, shownBitmap.getHeight() / 2));
        View cover = ((View) shown.getParent()).findViewById(R.id.remote_scale_bg_cover_view);
        // The cover view over the background is visible while an image is set.
        assertEquals(View.VISIBLE, cover.getVisibility());
        Host.screenshot(main, "scale_with_background");

        // Remove clears it, here and on the Scale page.
        select = openBackground(main);
        ImageView frameImage = select.findViewById(R.id.background_image_imageview);
        assertNotNull(frameImage.getDrawable());
        // Remove clears the frame and the stored image, and after returning, the Scale page too.
        select.findViewById(R.id.background_image_remove).performClick();
        // setImageBitmap(null) leaves an empty BitmapDrawable.
        assertNull(((BitmapDrawable) frameImage.getDrawable()).getBitmap());
        assertNull(PictureHelper.getBackgroundImage(app));
        select.finish();
        Host.idle();
        // A fresh visit to the Scale page finds no image set.
        assertNull(scaleBackground(main).getDrawable());
    }

    /**
     * Red, green and blue must each be within 7 of the expected value; alpha is not compared, and
     * the actual colour is shown in hex on failure.
     */
    private static void assertNear(int expected, int actual) {
        // JPEG keeps a flat colour within a few steps.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }
}
