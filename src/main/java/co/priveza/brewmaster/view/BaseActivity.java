/*
 * Abstract base for the app's activities. It sets the subclass's layout and registers the activity
 * on the shared event bus for its whole lifetime. It wraps the context through ViewPump and offers
 * toolbar, toast and title helpers. Scale control works by posting ScaleCommandEvent objects to
 * the bus, while connection state is read from the application's scale service. Choosing a photo
 * runs showPhotoDialog, then a runtime permission request if one is needed (resumed in
 * onRequestPermissionsResult), then pickPhoto or openCamera. Each of these sets mTmpFile from the
 * dialog's edit flag before launching the album or camera for a result.
 */
package co.priveza.brewmaster.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.R;
import co.priveza.brewmaster.utils.BusProvider;
import co.priveza.brewmaster.utils.DialogHelper;
import co.priveza.brewmaster.utils.PermissionUtil;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.communications.scaleService.ScaleCommunicationService;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.util.UUID;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult, so a subclass's result handler can tell
     * camera, album and crop results apart.
     */
    protected static final int REQ_CAMERA = 0;
    protected static final int REQ_ALBUM = 1;
    protected static final int REQ_CROP = 2;

    protected BusProvider busProvider;

    /**
     * Prepared by pickPhoto and openCamera before each launch, and handed to the camera by
     * takePhoto as its output location; it is protected so subclasses can read it when the result
     * returns.
     */
    protected File mTmpFile;
    /**
     * Set by showPhotoDialog and read later, possibly after a permission round trip. It chooses
     * between a brew photo file with a random UUID name and a temporary photo file.
     */
    private boolean isEditBrewprint;

    private final String TAG = "BaseActivity";

    /**
     * Permission request codes, kept apart from the REQ_ codes and matched in
     * onRequestPermissionsResult to resume the camera or album action the user picked.
     */
    private final int PERMISSIONS_REQUEST_CAMERA = 10;
    private final int PERMISSIONS_REQUEST_STORAGE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the subclass and is set right after super.onCreate, so later setup
        // such as setUpToolbar can find its views.
        setContentView(getLayoutResId());

        busProvider = BusProvider.getInstance();
        // Registration lasts until onDestroy; the two calls must stay paired so the bus drops the
        // activity once it is destroyed.
        busProvider.register(this);
    }

    @Override
    protected void onDestroy() {
        busProvider.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump library intercept view inflation for every
        // subclass.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Called from onCreate, so an implementation must not depend on fields the subclass sets up
     * later in its own onCreate.
     */
    protected abstract int getLayoutResId();

    /**
     * Uses the layout's R.id.toolbar as the action bar, without its own title, and with an Up
     * button that onOptionsItemSelected turns into Back.
     */
    protected void setUpToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's Up button behaves like the Back button instead of navigating to a
            // declared parent activity.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showMsgShort(String msg) {
        // Posting to the UI thread lets both toast helpers be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void showMsgLong(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The base getTitleTextView returns null, so only the window title changes. A subclass
        // that returns its own TextView gets the title mirrored there as well.
        if (getTitleTextView() != null) getTitleTextView().setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (getTitleTextView() != null) getTitleTextView().setText(titleId);
    }

    protected TextView getTitleTextView() {
        return null;
    }

    public void setScaleTare() {
        // Commands travel as enum ordinals, so the order of the constants in ScaleCommandType's
        // enums is part of what is sent.
        busProvider.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TARE.ordinal()));
    }

    public void stopScaleTimer() {
        // The three timer commands share one command id and differ only in the second argument:
        // START, STOP or PAUSE.
        busProvider.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TIMER_COMMAND.ordinal(),
                ScaleCommandType.set_timer.STOP.ordinal()));
    }

    public void startScaleTimer() {
        busProvider.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TIMER_COMMAND.ordinal(),
                ScaleCommandType.set_timer.START.ordinal()));
    }

    public void pauseScaleTimer() {
        busProvider.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TIMER_COMMAND.ordinal(),
                ScaleCommandType.set_timer.PAUSE.ordinal()));
    }

    public boolean isScaleConnected() {
        // Returns false, rather than failing, when there is no application or the Brewmaster
        // application has no scale service yet; the cast requires the application class to be
        // Brewmaster.
        if(getApplication() != null) {
            ScaleCommunicationService service = ((Brewmaster)getApplication()).getScaleCommunicationService();
            if(service != null && service.isConnected()) {
                return true;
            }
        }
        return false;
    }

    protected void takePhoto() {
        // Does nothing, without any message, when no app can handle image capture or when mTmpFile
        // has not been prepared; openCamera sets mTmpFile first.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Let the camera write into the temp file through the file provider
            if (mTmpFile != null) {
                // The authority must match a FileProvider declared in the manifest as the package
                // name plus ".fileprovider", or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".fileprovider",
                        mTmpFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // With EXTRA_OUTPUT set, the camera writes the image into mTmpFile, and the result
                // arrives under REQ_CAMERA.
                startActivityForResult(takePictureIntent, REQ_CAMERA);
            }
        }
    }


    protected final void showPhotoDialog(boolean isDialogForEditBrewprint) {
        // Stored on the activity rather than passed along, because pickPhoto or openCamera may
        // only run later from onRequestPermissionsResult.
        this.isEditBrewprint = isDialogForEditBrewprint;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choose_photo_resource));
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.alert_photo_resource, null);
        ImageView iconAlbum = (ImageView) dialogView.findViewById(R.id.icon_choose_album);
        ImageView iconCamera = (ImageView) dialogView.findViewById(R.id.icon_choose_camera);
        final RelativeLayout rl_album = (RelativeLayout)dialogView.findViewById(R.id.rl_choose_album);
        final RelativeLayout rl_camera = (RelativeLayout)dialogView.findViewById(R.id.rl_choose_camera);


        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // The touch listeners only shade the row on press and clear it once the finger moves.
        // Returning false leaves the event unconsumed, so the click listener still fires.
        iconAlbum.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        rl_album.setBackgroundColor(getResources().getColor(R.color.priveza_bg_grey));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        rl_album.setBackground(null);
                        break;
                }
                return false;
            }
        });
        iconAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, the request is made and pickPhoto runs later from
                // onRequestPermissionsResult; the dialog closes in both cases.
                if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
                } else {
                    pickPhoto();
                }
                dialog.dismiss();
            }
        });
        iconCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        rl_camera.setBackgroundColor(getResources().getColor(R.color.priveza_bg_grey));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        rl_camera.setBackground(null);
                        break;
                }
                return false;
            }
        });
        iconCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_camera.setBackgroundColor(getResources().getColor(R.color.priveza_bg_grey));
                if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                } else {
                    openCamera();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was cancelled, so it is treated as a
        // denial. Only the first result is checked because each request asks for a single
        // permission.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_CAMERA: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    } else {
                        // When PermissionUtil reports the permission as permanently denied, a
                        // DialogHelper dialog is shown instead of the plain toast.
                        if(PermissionUtil.isPermissionForeverDenied(this, Manifest.permission.CAMERA)) {
                            DialogHelper.showRequestCameraPermissionDialog(this);
                        } else {
                            Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case PERMISSIONS_REQUEST_STORAGE: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pickPhoto();
                    } else {
                        if(PermissionUtil.isPermissionForeverDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            DialogHelper.showRequestStoragePermissionDialog(this);
                        } else {
                            Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
            }
        } else {
            Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show();
        }
    }

    private void pickPhoto() {
        if (isEditBrewprint) {
            // The edit flag only decides where the file lives. The album intent gets no output
            // location, so the chosen image comes back as result data under REQ_ALBUM.
            mTmpFile = PictureHelper.getBrewPhotoFile(this, UUID.randomUUID().toString() + ".jpg");
        } else {
            mTmpFile = PictureHelper.createImageFile(this, PictureHelper.getTempPhotoName(), ".jpg");
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_ALBUM);
    }

    private void openCamera() {
        if (isEditBrewprint) {
            // The file is created before takePhoto, which skips launching the camera when mTmpFile
            // is null.
            mTmpFile = PictureHelper.getBrewPhotoFile(this, UUID.randomUUID().toString() + ".jpg");
        } else {
            mTmpFile = PictureHelper.createImageFile(this, PictureHelper.getTempPhotoName(), ".jpg");
        }
        takePhoto();
    }
}
