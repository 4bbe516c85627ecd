/*
 * Lets the user pick, crop, show and remove a background image whose crop frame follows an aspect
 * ratio chosen by the caller. goSelectBackground passes the ratio as the "width" and "height"
 * extras; onCreate reads them, sizes the preview frame and shows any stored background. Tapping
 * the image opens the photo dialog; an album result is copied into mTmpFile, a camera result is
 * cropped straight from mTmpFile, and both go to CropImage with the same ratio. The crop result is
 * decoded and saved through PictureHelper at once, with no separate save step, while the remove
 * button deletes the stored image.
 */
package co.priveza.brewmaster.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.view.BaseActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SelectBackgroundActivity  extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "SelectBackground";
    /**
     * Aspect ratio parts; they stay 0 when the starting intent lacks the extras.
     */
    private int mAspectX = 0;
    private int mAspectY = 0;
    private ImageView mImageView;
    private AccountPreference account;
    /**
     * Holds the last cropped bitmap; the local bmp in onCreate shadows it and does not set it.
     */
    private Bitmap bmp;

    public static final void goSelectBackground(Activity act, int aspectX, int aspectY) {
        Intent intent = new Intent(act, SelectBackgroundActivity.class);
        // The extras are named width and height but carry the aspect parts, not pixel sizes.
        intent.putExtra("width", aspectX);
        intent.putExtra("height", aspectY);

        act.startActivity(intent);

    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_background;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ((TextView) findViewById(R.id.title)).setText(R.string.setting_item_background_image);

        mAspectX = getIntent().getIntExtra("width", 0);
        mAspectY = getIntent().getIntExtra("height", 0);

        // Must run after the ratio is read, because setFrameSize divides by mAspectX.
        setFrameSize();


        findViewById(R.id.background_image_remove).setOnClickListener(this);

        account = new AccountPreference(this);

        mImageView = (ImageView) findViewById(R.id.background_image_imageview);
        mImageView.setOnClickListener(this);

        Bitmap bmp = PictureHelper.getBackgroundImage(this);
        if(bmp == null){
            Log.d(TAG, "bitmap is null");
        }else{
            mImageView.setImageBitmap(bmp);
        }


    }


    private void setFrameSize() {

        RelativeLayout frame = (RelativeLayout) findViewById(R.id.frame);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame.getLayoutParams();

        // Multiplying before dividing keeps integer precision: width 900 with a 16:9 ratio gives
        // 900 * 9 / 16 = 506.
        params.height = params.width * mAspectY / mAspectX;


    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case REQ_ALBUM:
                    // Image has been selected, start crop activity
                    try {
                        // Both streams are closed before cropImage runs, so the cropper reads a
                        // complete file.
                        try (InputStream iStream = getContentResolver().openInputStream(data.getData());
                             FileOutputStream oStream = new FileOutputStream(mTmpFile)) {
                            copyStream(iStream, oStream);
                        }

                        cropImage();
                    } catch (Exception e) {
                        Log.e(TAG, "Error while creating temp file", e);
                    }

                    break;
                case REQ_CAMERA:
                    cropImage();
                    break;
                case REQ_CROP:
                    // Returning here when the crop result has no image-path also skips the super
                    // call at the end.
                    String path = data.getStringExtra("image-path");
                    if(path == null){
                        return;
                    }
                    // The decoded image comes from mTmpFile, the path given to the cropper, not
                    // from the returned extra.
                    bmp = BitmapFactory.decodeFile(mTmpFile.getPath());
                    mImageView.setImageBitmap(bmp);
                    if(bmp == null){
                        Log.e(TAG, "bmp is null");
                    }
                    else {
                        // The new background is stored as soon as it is cropped.
                        PictureHelper.saveBackgroundImage(this, bmp);
                    }
                    break;

                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button acts the same as the back button.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.background_image_imageview:
                showPhotoDialog(false);
                break;

            case R.id.background_image_remove:
                // The preview is cleared only when the delete reports success, so it still matches
                // what is stored.
                if(PictureHelper.deleteBackgroundImage(this)){
                    mImageView.setImageBitmap(null);
                }
                break;

            default:
                break;
        }
    }

    private void copyStream(final InputStream input, final OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);

        intent.putExtra("image-path", mTmpFile.getPath());
        intent.putExtra("scale", true);
        // Uses the same ratio as the preview frame, so the cropped image fits it.
        intent.putExtra("aspectX", mAspectX);
        intent.putExtra("aspectY", mAspectY);
        startActivityForResult(intent, REQ_CROP);

    }
}
