/*
 * Lets a logged-in user pick a gallery photo, add a comment and post both through
 * ApiClient.postPkParking, optionally as anonymous. Picking goes through choosePhoto, which either
 * asks for storage-read permission (answered in onRequestPermissionsResult) or opens the gallery;
 * onActivityResult then loads the chosen image, rejects it if either side is under 700 pixels,
 * otherwise shows a scaled copy in the photo view and sets photoSelected. On submit, the bitmap in
 * the photo view is written to an app-private JPEG, and the post is sent only if photoSelected is
 * set and the file was written. The anonymous toggle is kept in the "MP_PREFERENCE" preferences,
 * and a successful post returns RESULT_OK with a "refresh" extra.
 */
package com.velbevo.motopark.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;

public class PkParkingUploadActivity extends AppCompatActivity {

    /**
     * Set to true only in onActivityResult once an image of at least 700 by 700 has been accepted;
     * submit checks it so that whatever the photo view shows before a pick is never posted.
     */
    private boolean photoSelected = false;
    /**
     * Passed to startActivityForResult in openGallery and matched in onActivityResult; kept apart
     * from the permission request code 0.
     */
    final int pickRequestCode = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale manager before anything is inflated, so the
        // getString calls below resolve in the chosen locale.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pk_parking_upload);

        AppLogger.getInstance().logMessage("PkParkingUploadActivity");
        // If no session exists, the login flow is started and this activity finishes; the return
        // skips the rest of setup so no listeners are attached to a finishing screen.
        if (!SessionManager.getInstance().isLoggedIn()) {
            SessionManager.getInstance().ensureLoggedIn(this);
            finish();
            return;
        }

        Button selectPhotoButton = (Button) this.findViewById(R.id.btnSelectPhoto);
        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PkParkingUploadActivity.this.choosePhoto();
            }
        });

        final SharedPreferences prefs = getSharedPreferences("MP_PREFERENCE", MODE_PRIVATE);
        final ToggleButton toggle = (ToggleButton) findViewById(R.id.toggleAnonymous);
        // Restores the stored flag, defaulting to false when absent, before the listener below is
        // attached, so setting it here does not trigger a write.
        if (prefs.getBoolean("anonymous", false)) {
            toggle.setChecked(true);
        }
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                if (isChecked) {
                    editor.putBoolean("anonymous", true);
                } else {
                    editor.putBoolean("anonymous", false);
                }
                // commit writes synchronously, so the new value is saved before the handler
                // returns.
                editor.commit();
            }
        });


        final ImageView photo = (ImageView)this.findViewById(R.id.photo);

        Button commentButton = (Button) this.findViewById(R.id.btnSubmit);
        commentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Login is checked again at submit time because the session can end after onCreate
                // passed.
                if (!SessionManager.getInstance().isLoggedIn()) {
                    SessionManager.getInstance().ensureLoggedIn(PkParkingUploadActivity.this);
                } else {
                    EditText txtComment = (EditText) findViewById(R.id.txtComment);
                    // Whitespace-only text counts as empty; the same trimmed text is what gets
                    // sent.
                    if (txtComment.getText().toString().trim().equals("")) {
                        LoadingHelper loading = new LoadingHelper(PkParkingUploadActivity.this);
                        loading.showAlert(getString(R.string.error), getString(R.string.emptyComment), null, SweetAlertDialog.ERROR_TYPE, null);
                    } else {
                        final boolean isAnonymous = toggle.isChecked();
                        File photoFile = null;
                        try {
                            // The upload reads the bitmap back from the photo view, so it is the
                            // scaled copy set in onActivityResult; if the drawable is not a
                            // BitmapDrawable or writing fails, the error is logged and photoFile
                            // stays null.
                            Bitmap bmp = ((BitmapDrawable) photo.getDrawable()).getBitmap();

                            // MODE_PRIVATE overwrites the same app-private file on each submit,
                            // and the File built after the write points at that same name under
                            // getFilesDir.
                            FileOutputStream fileout = openFileOutput( "uploadFile.jpg", MODE_PRIVATE);
                            // 100 is the highest JPEG quality setting.
                            bmp.compress( Bitmap.CompressFormat.JPEG, 100, fileout);
                            fileout.close();
                            photoFile = new File( PkParkingUploadActivity.this.getFilesDir(), "uploadFile.jpg" );
                        } catch (Exception e) {
                            AppLogger.getInstance().logPage(PkParkingUploadActivity.this, "bitmap error:" + e);
                        }

                        // Both are needed: photoSelected shows a pick passed the size check, and a
                        // non-null photoFile shows encoding succeeded; if either fails, the
                        // emptyPhoto alert is shown instead.
                        if (photoSelected && photoFile !=null) {
                            final LoadingHelper loading = new LoadingHelper(PkParkingUploadActivity.this);
                            // The spinner stays up until one of the two callbacks dismisses it.
                            loading.showLoading();
                            ApiClient.getInstance().postPkParking( photoFile, txtComment.getText().toString().trim(), isAnonymous, new ApiClient.ResultCallback() {
                                @Override
                                public void onResultSuccess(final ApiResponse response) {
                                    loading.dismissLoading();
                                    // Three outcomes: success shows a confirmation, a login
                                    // failure hands over to requireLogin, and any other code shows
                                    // a generic error.
                                    if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                        LoadingHelper loading = new LoadingHelper(PkParkingUploadActivity.this);
                                        loading.showAlert(getString(R.string.postPkParking), getString(R.string.success), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismiss();

                                                Intent result = new Intent();
                                                result.putExtra("refresh", true);
                                                // The "refresh" extra goes back to whichever
                                                // activity started this one.
                                                setResult(RESULT_OK, result);
                                                // The interstitial is requested after finish has
                                                // been called, once the user has confirmed the
                                                // success alert.
                                                finish();
                                                AdManager.getInstance().showInterstitial(AdManager.AdUnit.kPkParkingAfterUploadInterstitial);
                                            }
                                        });

                                        // The feedback prompt is requested as soon as the success
                                        // alert is shown, without waiting for the user to confirm
                                        // it.
                                        AppUtils.showFeedbackPrompt(PkParkingUploadActivity.this);
                                    } else if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                        SessionManager.getInstance().requireLogin(PkParkingUploadActivity.this);
                                    } else {
                                        LoadingHelper loading = new LoadingHelper(PkParkingUploadActivity.this);
                                        loading.showAlert(getString(R.string.postPkParking), getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
                                    }
                                }

                                @Override
                                public void onResultFailure(final int statusCode, final String error) {
                                    // Transport-level failure; the status code and message are not
                                    // shown to the user.
                                    loading.dismissLoading();
                                    LoadingHelper errorAlert = new LoadingHelper(PkParkingUploadActivity.this);
                                    errorAlert.showAlert(getString(R.string.comment), getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
                                }
                            });
                        } else {
                            LoadingHelper loading = new LoadingHelper(PkParkingUploadActivity.this);
                            loading.showAlert(getString(R.string.error), getString(R.string.emptyPhoto), null, SweetAlertDialog.ERROR_TYPE, null);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs when the garbage collector finalizes this instance.
        AppLogger.getInstance().logPage(this, "finalized");
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The banner is loaded on every resume into the adContainer view.
        AdManager.getInstance().loadBanner((FrameLayout) this.findViewById(R.id.adContainer), AdManager.AdUnit.kPkParkingUploadBanner);
    }


    private void choosePhoto() {
        // Stays null when read permission is already granted, which sends the flow straight to the
        // gallery.
        String[] permissions = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        if (permissions != null ) {
            boolean shouldShowRequestPermissionRationale = false;
            // Checks every pending permission and sets the flag if any of them calls for a
            // rationale.
            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    shouldShowRequestPermissionRationale = true;
                }
            }

            // When the system says a rationale is due, the explanation alert is shown and no
            // request is made, so the user has to tap the button again after acting on it.
            if (shouldShowRequestPermissionRationale) {
                AppLogger.getInstance().logPage(this, "shouldShowRequestPermissionRationale?");
                showPermissionDenied();
            } else {
                AppLogger.getInstance().logPage(this, "request permission now");
                // Request code 0 is the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, 0);
            }
        } else {
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // An empty grantResults array, as from an interrupted request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    showPermissionDenied();
                }
                break;
        }
    }

    private void showPermissionDenied() {
        LoadingHelper loading = new LoadingHelper(PkParkingUploadActivity.this);
        // The alert's button only dismisses it; it does not request the permission again or open
        // the gallery.
        loading.showAlert(getString(R.string.readPhotoDisabled), getString(R.string.readPhotoDisabledSolution), null, SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        });
    }


    private void openGallery() {
        // Picks from external image storage; the result arrives in onActivityResult under
        // pickRequestCode.
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, pickRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored, leaving any earlier accepted photo
        // and photoSelected as they were.
        if ((requestCode == pickRequestCode) && (resultCode == RESULT_OK)) {
            try {
                AppLogger.getInstance().logPage(this, "selected photo");
                Uri selectedImage = data.getData();
                // Decodes the full-size image through the content resolver; any failure here is
                // caught below and only logged, with no alert shown.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                int maxSize = 700;
                // Both sides must be at least 700: 1200 by 800 is accepted, while 1200 by 600
                // shows photoTooSmall and leaves the previous photo and flag unchanged.
                if (width >= maxSize && height >= maxSize) {
                    this.photoSelected = true;
                    ImageView photo = (ImageView) this.findViewById(R.id.photo);
                    // The view gets AppUtils.scaleBitmap's result for 700 in both dimensions, and
                    // submit later encodes that bitmap.
                    photo.setImageBitmap(AppUtils.scaleBitmap(bitmap, maxSize, maxSize));
                } else {
                    LoadingHelper loading = new LoadingHelper(PkParkingUploadActivity.this);
                    loading.showAlert(getString(R.string.photoLibrary), getString(R.string.photoTooSmall), null, SweetAlertDialog.ERROR_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
                }
            } catch (Exception exception) {
                AppLogger.getInstance().logPage(this, "select photo error:" + exception);
            }
        }
    }

}
