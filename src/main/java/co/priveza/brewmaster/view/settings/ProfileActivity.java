/*
 * Lets the user edit their profile picture, tribe list and country, then stores them locally and
 * sends them to the server. onCreate fills the views from AccountPreference and inflates six
 * reusable tribe rows, and onResume redraws the tribe grid from mTribes, which the tribe chooser's
 * result replaces. A new picture goes through a chain of results: the camera or album result ends
 * up in mTmpFile, is cropped square, then shown and flagged with mNewPhotoTake. Save writes
 * tribes, country and any flagged picture locally, then calls updateProfileToServer and, for a new
 * picture, updatePhoto; the screen closes only when the profile update succeeds. An event bus
 * subscriber reloads the picture when a PHOTO update event arrives.
 */
package co.priveza.brewmaster.view.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.controller.AUser;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.ProfileImageUpdatedEvent;
import co.priveza.brewmaster.utils.ApplicationUtils;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.utils.TribeResRetriever;
import co.priveza.brewmaster.utils.Utils;
import co.priveza.brewmaster.view.BaseActivity;

import com.hbb20.CountryCodePicker;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends BaseActivity implements View.OnClickListener,
        CountryCodePicker.OnCountryChangeListener {

    private static String TAG = "ProfileActivity";

    /**
     * Request code for the tribe chooser, matched in onActivityResult in the same switch as the
     * REQ_* codes, so the chosen list can be read back.
     */
    private static final int SELECT_TRIBES = 4;

    private CircleImageView mProfileImg;
    private LinearLayout mTribeContainer;

    private AccountPreference mAccount;

    /**
     * Tribe ids, first read from the account, replaced by the chooser's result and written back
     * only on save; each id is turned into an icon through TribeResRetriever.
     */
    private ArrayList<Integer> mTribes;


    private CountryCodePicker mCCP;
    /**
     * Country name code given to setCountryForNameCode; onCountrySelected updates it and save
     * stores it as the account location.
     */
    private String mCountryNameCode;
    private TextView mUserCountry;

    /**
     * Set only after a crop result arrives; it controls both writing the temp image to the profile
     * store and calling updatePhoto on save.
     */
    private boolean mNewPhotoTake;


    public static final void goProfile(Activity act) {
        Intent intent = new Intent(act, ProfileActivity.class);
        act.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mNewPhotoTake = false;

        mAccount = new AccountPreference(this);

        mTribes = mAccount.getTribes();

        mTribeContainer = (LinearLayout) findViewById(R.id.tribe_container);
        mTribeContainer.setOnClickListener(this);

        // Six rows of four slots hold up to 24 icons; rows are inflated once with attachToRoot
        // false so updateTribes can decide which ones to add to the container.
        mTribeRows = new LinearLayout[6];
        for (int i = 0; i < mTribeRows.length; i++) {
            mTribeRows[i] = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_profile_tribe_row,
                    mTribeContainer, false);
        }

        mProfileImg = (CircleImageView) findViewById(R.id.profile_img);
        mProfileImg.setOnClickListener(this);

        // If no stored picture exists, the view keeps whatever the layout gives it.
        Bitmap profileImage = PictureHelper.getProfileImage(this, mAccount.getUserId());
        if (profileImage != null) {
            mProfileImg.setImageBitmap(profileImage);
        }

        mCCP = (CountryCodePicker) findViewById(R.id.ccp);
        mCCP.setFlavorName("brewmaster");
        mCCP.setOnCountryChangeListener(this);
        // The library's own country label is hidden; the name is shown in mUserCountry by
        // onCountrySelected instead.
        mCCP.findViewById(R.id.textView_selectedCountry).setVisibility(View.GONE);
        mUserCountry = (TextView) findViewById(R.id.user_country);

        //pick country from account preference
        if (!"".equals(mAccount.getLocation())) {
            mCountryNameCode = mAccount.getLocation();
        }else{
            // An empty stored location falls back to the US code.
            mCountryNameCode = "US";
        }

        mCCP.setCountryForNameCode(mCountryNameCode);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.profile_title);

        TextView name = (TextView) findViewById(R.id.user_name);
        name.setText(mAccount.getName());

        TextView cancel = (TextView) findViewById(R.id.cancel);
        TextView save = (TextView) findViewById(R.id.save);

        cancel.setOnClickListener(this);
        save.setOnClickListener(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Redrawn here because onActivityResult runs before onResume, so a tribe list just
        // returned by the chooser shows at once.
        updateTribes();
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which setImageBitmap needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProfileImageUpdatedEvent event){
        // Only PHOTO reloads the picture; other event types are ignored.
        if(event.getType() == ProfileImageUpdatedEvent.PHOTO){
            Bitmap profileImage = PictureHelper.getProfileImage(this, mAccount.getUserId());
            if(profileImage != null) {
                mProfileImg.setImageBitmap(profileImage);
            }
        }
    }

    private LinearLayout[] mTribeRows;
    /**
     * Matches the four image ids img1 to img4 in each row layout.
     */
    private static int TRIBES_PER_ROW = 4;

    private void updateTribes(){
        Log.i(TAG, "updateTribes: "+mTribes.size());

        // Every row is hidden and cleared first, so a row that was filled for a longer list keeps
        // no old icons.
        for(int i = 0; i < mTribeRows.length; i++){
            mTribeRows[i].setVisibility(View.GONE);
            ((ImageView)mTribeRows[i].findViewById(R.id.img1)).setImageResource(android.R.color.transparent);
            ((ImageView)mTribeRows[i].findViewById(R.id.img2)).setImageResource(android.R.color.transparent);
            ((ImageView)mTribeRows[i].findViewById(R.id.img3)).setImageResource(android.R.color.transparent);
            ((ImageView)mTribeRows[i].findViewById(R.id.img4)).setImageResource(android.R.color.transparent);
        }

        // Rows must leave the container before being added again, since addView throws
        // IllegalStateException for a view that already has a parent.
        mTribeContainer.removeAllViews();

        // With no tribes, a single row shows the add icon in its first slot as the tap target for
        // the chooser.
        if(mTribes.isEmpty()){
            Log.i(TAG, "updateTribes empty");
            mTribeRows[0].setVisibility(View.VISIBLE);
            ((ImageView)mTribeRows[0].findViewById(R.id.img1)).setImageResource(R.drawable.icon_add_tribes);
            mTribeContainer.addView(mTribeRows[0]);
        }else {
            // Ceiling division: 6 tribes give 6 / 4 = 1 with remainder 2, so rowCount becomes 2.
            int rowCount = mTribes.size() / TRIBES_PER_ROW;
            if (mTribes.size() % TRIBES_PER_ROW != 0) {
                rowCount++;
            }

            // index runs across all rows and is not reset per row, so it always points at the next
            // tribe to place.
            for (int row = 0, index = 0; row < rowCount; row++) {
                mTribeRows[row].setVisibility(View.VISIBLE);

                ImageView img;
                // Fills slots until the fourth slot sets isCompleteRow or the list runs out; with
                // 6 tribes, row 0 takes indices 0 to 3 and row 1 takes 4 and 5, leaving img3 and
                // img4 transparent.
                for (boolean isCompleteRow = false; !isCompleteRow;) {
                    switch (index % TRIBES_PER_ROW) {
                        case 0:
                            img = ((ImageView) mTribeRows[row].findViewById(R.id.img1));
                            break;
                        case 1:
                            img = ((ImageView) mTribeRows[row].findViewById(R.id.img2));
                            break;
                        case 2:
                            img = ((ImageView) mTribeRows[row].findViewById(R.id.img3));
                            break;
                        case 3:
                            img = ((ImageView) mTribeRows[row].findViewById(R.id.img4));
                            isCompleteRow = true;
                            break;
                        default:
                            img = ((ImageView) mTribeRows[row].findViewById(R.id.img1));
                            break;
                    }

                    img.setImageResource(TribeResRetriever.getIconResId(mTribes.get(index)));
                    index++;
                    
                    // This break leaves only the inner loop; the outer loop then ends too, because
                    // rowCount was sized to the list.
                    if(index >= mTribes.size()){
                        break;
                    }
                }

                mTribeContainer.addView(mTribeRows[row]);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.profile_img:
                showPhotoDialog(false);
                break;

            case R.id.tribe_container:
                Intent intent = new Intent(this, JoinTribesActivity.class);
                // The current list is passed so the chooser starts from the present selection.
                intent.putIntegerArrayListExtra("tribes", mTribes);
                startActivityForResult(intent, SELECT_TRIBES);
                break;

            case R.id.cancel:
                finish();
                break;

            case R.id.save:
                // The network check comes before any local write, so nothing is stored while
                // offline.
                if (!ApplicationUtils.checkNetworkConnection(this)) {
                    showSimpleAlertDialog(getResources().getString(R.string.dialog_msg_no_network));
                    return;
                }

                // Local values are written before the server call, so if the server update fails
                // they stay written and the screen stays open with an alert.
                mAccount.setTribes(mTribes);
                mAccount.setLocation(mCountryNameCode);
                // Only a picture that came through the crop step is saved over the stored profile
                // image.
                if (mTmpFile != null && mNewPhotoTake) {
                    Bitmap bmp = BitmapFactory.decodeFile(mTmpFile.getPath());
                    if (bmp != null) {
                        PictureHelper.saveProfileImages(this, bmp, mAccount.getUserId());
                    }
                }

                AUser currUser = AUser.currentUser(ProfileActivity.this);

                // Dismissed by hideProgress in either callback of the profile update.
                showProgress();
                currUser.updateProfileToServer(false, new AUser.ApiListener() {
                    @Override
                    public void onSuccess() {
                        hideProgress();
                        finish();
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMessage) {
                        hideProgress();
                        showSimpleAlertDialog(errorMessage);
                    }
                });

                // The photo upload runs alongside the profile update; its success does nothing and
                // its failure only shows an alert, so closing depends on the profile update alone.
                if(mNewPhotoTake) {
                    currUser.updatePhoto(new AUser.ApiListener(){

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            showSimpleAlertDialog(errorMessage);
                        }
                    });
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, which is why the album and tribe branches below read data
        // without a null check.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case REQ_CAMERA:
                // Image is already in the temp file, start crop activity
                cropImage();
                break;
            case REQ_ALBUM:
                // Image has been selected, copy it to the temp file and start crop activity
                try {
                    // try-with-resources closes both streams, so the temp file is fully written
                    // before cropImage hands its path to the cropper.
                    try (InputStream iStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream oStream = new FileOutputStream(mTmpFile)) {
                        copyStream(iStream, oStream);
                    }

                    cropImage();
                } catch (Exception e) {
                    Log.e(TAG, "Error while creating temp file", e);
                }
                break;
            case REQ_CROP: {
                // Cropped image is ready
                Bitmap bmp = BitmapFactory.decodeFile(mTmpFile.getPath());
                mProfileImg.setImageBitmap(bmp);
                mNewPhotoTake = true;
                break;
            }
            case SELECT_TRIBES:
                // onResume, which runs after this, redraws the grid from the new list.
                mTribes = data.getIntegerArrayListExtra("tribes");
                break;

        }
    }


    @Override
    public void onCountrySelected() {
        // Keeps the code in step with the picker so save stores what the user picked.
        mCountryNameCode = mCCP.getSelectedCountryNameCode();
        mUserCountry.setText( mCCP.getSelectedCountryName() );
    }

    /**
     * Requires mTmpFile to already hold the source image, which the camera and album branches in
     * onActivityResult ensure before calling it.
     */
    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);

        // A 1:1 aspect ratio gives a square crop. The result returns as REQ_CROP.
        intent.putExtra("image-path", mTmpFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, REQ_CROP);
    }

    /**
     * Reads 1 KB chunks until read returns -1, writing only bytesRead bytes each time so a short
     * final chunk adds no stale buffer bytes.
     */
    private void copyStream(final InputStream input, final OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private ProgressDialog mProgressDialog;

    /**
     * A dialog is created only when none is showing, so repeated calls never stack dialogs.
     */
    private void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = Utils.showProgressDialog(this);
        }
    }

    private void hideProgress() {
        // Server callbacks can arrive after the activity is destroyed; the dismiss is skipped
        // then.
        if (!isDestroyed()) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    private void showSimpleAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        });
        // No dialog is shown once the activity is finishing, for example after a save has already
        // called finish.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

}
