/*
 * Runs a screen where a logged-in user files a live report: they pick a point on a map, choose one
 * report type from a row of buttons, can add a photo from the camera or the gallery, type a
 * remark, and post it. Returning from the map starts an address lookup, and its per-language
 * results are kept in geoAddresses. Submit needs those results, a point other than 0,0 and a
 * chosen type. Photos come back through onActivityResult, must be at least 700 pixels on each
 * side, and are shown in the image view. On submit the shown bitmap is written to a private file
 * and sent with the rest through ApiClient.postLiveData, while camera and gallery requests first
 * pass the permission checks in startPhotoAction and resume in onRequestPermissionsResult.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.GeoAddress;
import com.velbevo.motopark.model.SelectOptions;
import com.velbevo.motopark.utils.AddressLookupTask;
import com.velbevo.motopark.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LiveReportUploadActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell the map,
     * camera and gallery returns apart. Their numbers overlap the permission codes below, but
     * those come back through onRequestPermissionsResult, a separate callback, so the two do not
     * clash.
     */
    private int locationRequestCode = 1;
    private int cameraRequestCode = 2;
    private int galleryRequestCode = 3;

    /**
     * These equal the type argument of startPhotoAction (1 for camera, 2 for gallery), which is
     * passed straight through as the permission request code, so the switch in
     * onRequestPermissionsResult sends each result back to the right action.
     */
    private final int cameraPermissionCode = 1;
    private final int storagePermissionCode = 2;

    private TextView addressView;

    /**
     * Set from the map screen's result. Both being 0.0 at once is the state that submit treats as
     * no point chosen yet.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Camera output file as "file:" plus its absolute path. createImageFile writes it and the
     * camera branch of onActivityResult parses it back.
     */
    private String photoUri;
    /**
     * Becomes true once any photo passes the size check, and submit then saves whatever the image
     * view shows. A later rejected photo does not reset it, so the earlier photo stays in place
     * and is still sent.
     */
    private boolean hasPhoto = false;
    /**
     * Address results for the chosen point, one entry per language. It is null until a lookup
     * succeeds and is set back to null whenever a new point is picked. Submit reads entries 0 and
     * 1 and the entry whose language is "e".
     */
    private ArrayList<GeoAddress> geoAddresses;
    /**
     * Position of the chosen type in the types list, read from the button's tag. -1 means none has
     * been chosen, and submit refuses to post in that case.
     */
    private int selectedTypeIndex = -1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any resources load, makes strings and layouts
        // resolve in the app's chosen language rather than the device's.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_report_upload);

        AppLogger.getInstance().logMessage("LiveReportUploadActivity");
        addressView = (TextView) findViewById(R.id.txtAddress);
        // Cleared so that no address shows until a lookup for a picked point succeeds.
        addressView.setText("");
        final ConstraintLayout layoutSelectAddress =
                (ConstraintLayout) findViewById(R.id.layoutSelectAddress);
        layoutSelectAddress.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!SessionManager.getInstance().isLoggedIn()) {
                            SessionManager.getInstance().ensureLoggedIn(LiveReportUploadActivity.this);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), LiveReportUploadMapActivity.class);
                            // The current point is passed so the map opens on it. Before the first
                            // pick this is 0,0.
                            intent.putExtra("lat", latitude);
                            intent.putExtra("lng", longitude);
                            startActivityForResult(intent, locationRequestCode);
                        }
                    }
                });

        Button btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
        btnTakePhoto.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPhotoAction(1);
                    }
                });
        Button btnSelectPhoto = (Button) findViewById(R.id.btnSelectPhoto);
        btnSelectPhoto.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPhotoAction(2);
                    }
                });
        // Type list for the current UI language. Position i in this list is tied to the view named
        // btnType{i}, and that same position becomes the button's tag.
        final ArrayList<SelectOptions.Option> types =
                OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types;
        // Starting at 1 means entry 0 never gets a button, so selectedTypeIndex only ever takes
        // values from 1 up.
        for (int i = 1; i < types.size(); i++) {
            try {
                // The view is found by its resource name. If the layout has no such name, the
                // lookup gives no view, the setTag call below throws, and the empty catch skips
                // that entry. For example, with six types and only btnType1 to btnType4 in the
                // layout, type 5 is never shown.
                final Button button =
                        (Button)
                                findViewById(
                                        getResources()
                                                .getIdentifier(
                                                        "btnType" + i, "id", getApplicationInfo().packageName));
                // The tag holds the list position, and the click handler reads it back.
                button.setTag(i);
                button.setText(types.get(i).label);
                button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // This resets every type button to the unselected background
                                // before highlighting the one that was tapped, so at most one
                                // looks selected. Types without a button are skipped, as in setup.
                                for (int i = 1; i < types.size(); i++) {
                                    final Button b =
                                            (Button)
                                                    findViewById(
                                                            getResources()
                                                                    .getIdentifier(
                                                                            "btnType" + i, "id", getApplicationInfo().packageName));
                                    if (b != null) {
                                        b.setBackgroundResource(R.drawable.live_report_btn_round_black_border);
                                    }
                                }
                                button.setBackgroundResource(R.drawable.live_report_btn_round_black_border_selected);
                                // The tag was stored as an int and is unboxed back here.
                                selectedTypeIndex = (int) button.getTag();
                            }
                        });
            } catch (Exception e) {
            }
        }

        final ImageView photoView = (ImageView) findViewById(R.id.photo);
        final EditText remarkView = (EditText) findViewById(R.id.txtRemark);
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!SessionManager.getInstance().isLoggedIn()) {
                            SessionManager.getInstance().ensureLoggedIn(LiveReportUploadActivity.this);
                        } else if ((latitude == 0.0 && longitude == 0.0) || geoAddresses == null) {
                            new LoadingHelper(LiveReportUploadActivity.this)
                                    .showAlert(
                                            getApplicationContext().getString(R.string.error),
                                            getApplicationContext().getString(R.string.errorSelectLocation),
                                            null,
                                            SweetAlertDialog.ERROR_TYPE,
                                            null);
                        } else if (selectedTypeIndex == -1) {
                            new LoadingHelper(LiveReportUploadActivity.this)
                                    .showAlert(
                                            getApplicationContext().getString(R.string.error),
                                            getApplicationContext().getString(R.string.errorSelectType),
                                            null,
                                            SweetAlertDialog.ERROR_TYPE,
                                            null);
                        } else {
                            // The district id is found by matching the lookup's district code
                            // against the district options. For example, with options central (id
                            // 1) and other (id 9), a code of "central" gives 1 and an unknown code
                            // gives 9.
                            int district = -1;
                            int other = -1;
                            for (GeoAddress address : geoAddresses) {
                                // Only the entry whose language is "e" is matched, and only
                                // against the district options stored under that same key. The
                                // break after the inner loop stops the search at the first such
                                // entry.
                                if (address.language.equals("e")) {
                                    for (int i = 0;
                                         i < OptionsManager.getInstance().options.get(address.language).districts.size();
                                         i++) {
                                        if (OptionsManager.getInstance()
                                                .options
                                                .get(address.language)
                                                .districts
                                                .get(i)
                                                .code
                                                .equals("other")) {
                                            // The id of "other" is kept as the fallback when no
                                            // code matches. Once a match is found, the inner break
                                            // means this value is no longer used.
                                            other =
                                                    OptionsManager.getInstance().options.get(address.language).districts.get(i).id;
                                        }
                                        if (OptionsManager.getInstance()
                                                .options
                                                .get(address.language)
                                                .districts
                                                .get(i)
                                                .code
                                                .equals(address.district)) {
                                            district =
                                                    OptionsManager.getInstance().options.get(address.language).districts.get(i).id;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            // If there is neither a match nor an "other" option, -1 is posted as
                            // the district.
                            if (district == -1) {
                                district = other;
                            }
                            // selectedTypeIndex is the position in the types list (the button tag),
                            // not a type id. It is turned into the real id here by looking it up
                            // in the list for the current UI language.
                            int typeId =
                                    OptionsManager.getInstance()
                                            .options
                                            .get(LocaleManager.getInstance().getLangName())
                                            .types
                                            .get(selectedTypeIndex)
                                            .id;
                            // File to upload. It stays null when there is no photo or saving
                            // fails, and the post then goes out without an image.
                            File file = null;
                            if (hasPhoto) {
                                // save the shown photo to a file for upload
                                try {
                                    // This is the bitmap onActivityResult placed in the view,
                                    // which is the output of AppUtils.scaleBitmap and not the
                                    // original camera or gallery file.
                                    Bitmap bitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                                    // The file is written in app-private storage under a fixed
                                    // name, so each submit overwrites the previous upload file. A
                                    // quality of 100 is the highest JPEG setting.
                                    FileOutputStream fout = openFileOutput("uploadFile.jpg", MODE_PRIVATE);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                                    fout.close();
                                    file = new File(getFilesDir(), "uploadFile.jpg");
                                } catch (Exception e) {
                                    // The failure is only logged. file stays null (or is never
                                    // assigned), and the post goes ahead without a photo.
                                    AppLogger.getInstance().logPage(LiveReportUploadActivity.this, "bitmap error:" + e);
                                }
                            }
                            // Both callbacks below dismiss this dialog before they show anything
                            // else.
                            final LoadingHelper loading = new LoadingHelper(LiveReportUploadActivity.this);
                            loading.showLoading();
                            ApiClient.getInstance()
                                    .postLiveData(
                                            file,
                                            new LatLng(latitude, longitude),
                                            typeId,
                                            district,
                                            geoAddresses.get(0).address,
                                            geoAddresses.get(1).address,
                                            remarkView.getText().toString().trim(),
                                            new ApiClient.ResultCallback() {
                                                @Override
                                                public void onResultSuccess(ApiResponse result) {
                                                    loading.dismissLoading();
                                                    // Three outcomes are handled: success, an expired
                                                    // login, and any other result code, which shows a
                                                    // generic error.
                                                    if (result.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                                        new LoadingHelper(LiveReportUploadActivity.this)
                                                                .showAlert(
                                                                        getString(R.string.post),
                                                                        getString(R.string.success),
                                                                        null,
                                                                        SweetAlertDialog.SUCCESS_TYPE,
                                                                        new SweetAlertDialog.OnSweetClickListener() {
                                                                            @Override
                                                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                                // The result with refresh=true is set, and the
                                                                                // screen closes, only after the user confirms the
                                                                                // success alert, so the caller knows to reload.
                                                                                sweetAlertDialog.dismiss();
                                                                                Intent intent = new Intent();
                                                                                intent.putExtra("refresh", true);
                                                                                setResult(RESULT_OK, intent);
                                                                                finish();
                                                                            }
                                                                        });
                                                        AppUtils.hideSoftKeyboard(LiveReportUploadActivity.this);
                                                    } else if (result.result
                                                            == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                                        // A server-side login failure is passed to
                                                        // SessionManager rather than shown as a post error.
                                                        SessionManager.getInstance().requireLogin(LiveReportUploadActivity.this);
                                                    } else {
                                                        new LoadingHelper(LiveReportUploadActivity.this)
                                                                .showAlert(
                                                                        getString(R.string.post),
                                                                        getString(R.string.error),
                                                                        null,
                                                                        SweetAlertDialog.ERROR_TYPE,
                                                                        null);
                                                    }
                                                }

                                                @Override
                                                public void onResultFailure(int errorCode, String errorMessage) {
                                                    // A transport-level failure shows the same generic
                                                    // error as an unknown result code.
                                                    loading.dismissLoading();
                                                    new LoadingHelper(LiveReportUploadActivity.this)
                                                            .showAlert(
                                                                    getString(R.string.post),
                                                                    getString(R.string.error),
                                                                    null,
                                                                    SweetAlertDialog.ERROR_TYPE,
                                                                    null);
                                                }
                                            });
                        }
                    }
                });
    }

    /**
     * type is 1 for camera and 2 for gallery. The method first collects any permissions that are
     * still missing, then either shows the denial notice, asks the system for them, or goes
     * straight to the action. For example, camera with CAMERA already granted but write access
     * missing still requests both permissions.
     */
    private void startPhotoAction(int type) {
        String[] permissions = null;
        if (type == 2) {
            // The gallery needs only read access to external storage.
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                permissions =
                        new String[] {
                                "android.permission.READ_EXTERNAL_STORAGE",
                        };
            }
        } else if (type == 1) {
            // The camera needs both write access, because the photo is saved under the public DCIM
            // folder, and camera access itself.
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
                    != PackageManager.PERMISSION_GRANTED) {
                permissions =
                        new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
                        };
            }
        }
        if (permissions != null) {
            boolean shouldShowRationale = false;
            for (int i = 0; i < permissions.length; i++) {
                // If the system wants a rationale for any one of the missing permissions, no
                // request is made. The user only sees the denied notice for this attempt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    shouldShowRationale = true;
                }
            }
            if (shouldShowRationale) {
                AppLogger.getInstance().logPage(LiveReportUploadActivity.this, "shouldShowRequestPermissionRationale?");
                showPermissionDenied();
            } else {
                AppLogger.getInstance().logPage(LiveReportUploadActivity.this, "request permission now");
                // type doubles as the request code, matching cameraPermissionCode or
                // storagePermissionCode.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Everything needed is already granted, so the action starts at once without a
            // permission round trip.
            if (type == 2) {
                pickFromGallery();
            } else if (type == 1) {
                capturePhoto();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case cameraPermissionCode:
                {
                    // The decision rests on the first grant result only. For code 1 that is the
                    // write-storage permission, because it comes first in the requested array.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        capturePhoto();
                    } else {
                        showPermissionDenied();
                    }
                    break;
                }
            case storagePermissionCode:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pickFromGallery();
                    } else {
                        showPermissionDenied();
                    }
                    break;
                }
        }
    }

    /**
     * Shows a warning naming the denied photo access. Its only button dismisses it, and nothing is
     * retried.
     */
    private void showPermissionDenied() {
        new LoadingHelper(LiveReportUploadActivity.this)
                .showAlert(
                        getString(R.string.readPhotoDisabled),
                        getString(R.string.readPhotoDisabledSolution),
                        null,
                        SweetAlertDialog.WARNING_TYPE,
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
    }

    private void pickFromGallery() {
        // Picks from the device's external images. The chosen content Uri comes back in
        // onActivityResult under galleryRequestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, galleryRequestCode);
    }

    private void capturePhoto() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle image capture, nothing happens and the user gets no message.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    // The one file made here is handed to the camera as EXTRA_OUTPUT, and
                    // photoUri points at it.
                    File image = createImageFile();
                    // Guards the null case, although createImageFile either returns a file or
                    // throws.
                    if (image != null) {
                        // The camera app writes straight into this file through a content Uri. The
                        // authority string must match a FileProvider declared with that name, or
                        // getUriForFile throws, and the outer catch swallows it.
                        takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(
                                        this, "com.velbevo.motopark.provider", image));
                        startActivityForResult(takePictureIntent, cameraRequestCode);
                    }
                } catch (IOException e) {
                    // If the output file cannot be made, the camera is not opened and no message
                    // is shown.
                    return;
                }
            }
        } catch (Exception e) {

        }
    }

    private File createImageFile() throws IOException {
        // The file name is JPEG_ plus a yyyyMMdd_HHmmss stamp and an underscore. createTempFile
        // then adds unique digits before ".jpg", so two shots in the same second still get
        // different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir =
                new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

        try {
            // The result of mkdirs is ignored. If the folder still does not exist, createTempFile
            // throws an IOException, which capturePhoto handles by returning.
            storageDir.mkdirs();
        } catch (Exception e) {
        }
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // For example, the path /sdcard/DCIM/Camera/JPEG_x_123.jpg is stored as
        // file:/sdcard/DCIM/Camera/JPEG_x_123.jpg. Uri.parse(...).getPath() later gives back the
        // plain path.
        photoUri = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == locationRequestCode) {
            if (resultCode == RESULT_OK) {
                // If an extra is absent it defaults to 0, which can bring back the 0,0 state that
                // submit rejects.
                latitude = data.getDoubleExtra("lat", 0);
                longitude = data.getDoubleExtra("lng", 0);
                // The earlier point's addresses do not belong to the new one.
                geoAddresses = null;

                // Every branch of both callbacks below dismisses this dialog.
                final LoadingHelper loading = new LoadingHelper(LiveReportUploadActivity.this);
                loading.showLoading();

                new AddressLookupTask(
                        new LatLng(latitude, longitude),
                        new ApiClient.DistrictListCallback() {
                            @Override
                            public void onDistrictListSuccess(ApiResponse result, ArrayList<GeoAddress> list) {
                                // Entry 0 is read for logging before the result code is checked.
                                AppLogger.getInstance().logPage(LiveReportUploadActivity.this, "GMS success: " + list.get(0).address);
                                if (result.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                    for (GeoAddress address : list) {
                                        // There is no break, so if several entries match the UI
                                        // language the last one is shown. If none matches, the
                                        // view keeps its earlier text.
                                        if (address.language.equals(LocaleManager.getInstance().getLangName())) {
                                            addressView.setText(address.address);
                                        }
                                    }
                                    // This is only set on success, so after a failed lookup
                                    // submit asks for a location.
                                    geoAddresses = list;
                                } else if (result.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                    SessionManager.getInstance().requireLogin(LiveReportUploadActivity.this);
                                } else {
                                    new LoadingHelper(LiveReportUploadActivity.this)
                                            .showAlert(
                                                    getString(R.string.error),
                                                    getString(R.string.errorRefresh),
                                                    null,
                                                    SweetAlertDialog.ERROR_TYPE,
                                                    null);
                                }
                                loading.dismissLoading();
                            }

                            @Override
                            public void onDistrictListFailure(int errorCode, String errorMessage) {
                                AppLogger.getInstance().logPage(LiveReportUploadActivity.this, "GMS success: failed");
                                new LoadingHelper(LiveReportUploadActivity.this)
                                        .showAlert(
                                                getString(R.string.error),
                                                getString(R.string.errorRefresh),
                                                null,
                                                SweetAlertDialog.ERROR_TYPE,
                                                null);
                                loading.dismissLoading();
                            }
                        });
            }
        } else if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                try {
                    // Rebuilds the path from photoUri, which was set when the output file was
                    // created just before the camera started.
                    Uri uri = Uri.parse(photoUri);
                    File file = new File(uri.getPath());
                    try {
                        FileInputStream stream = new FileInputStream(file);
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Both sides must be at least 700. For example, 1024x640 is rejected
                        // because its height is under 700, while 700x700 is accepted.
                        if (width < 700 || height < 700) {
                            new LoadingHelper(LiveReportUploadActivity.this)
                                    .showAlert(
                                            getString(R.string.photoLibrary),
                                            getString(R.string.photoTooSmall),
                                            null,
                                            SweetAlertDialog.ERROR_TYPE,
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                }
                                            });
                            // A rejected photo returns before the media scan, so it is not
                            // scanned, and the view and hasPhoto keep whatever they had before.
                            return;
                        } else {
                            // The scaled copy is what the view shows, and submit later saves that
                            // copy.
                            hasPhoto = true;
                            final ImageView photoView = (ImageView) findViewById(R.id.photo);
                            photoView.setImageBitmap(AppUtils.scaleBitmap(bitmap, 700, 700));
                        }
                    } catch (FileNotFoundException e) {
                        // If the camera wrote no file, the method quietly returns.
                        return;
                    }
                    // Asks the system media scanner to index the new file so gallery apps can list
                    // it. The completion listener does nothing.
                    MediaScannerConnection.scanFile(
                            LiveReportUploadActivity.this,
                            new String[] {
                                    uri.getPath(),
                            },
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    // Scanning is completed
                                }
                            });
                } catch (Exception e) {
                    AppLogger.getInstance().logPage(LiveReportUploadActivity.this, "take photo error:" + e);
                }
            }
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {
                try {
                    AppLogger.getInstance().logPage(LiveReportUploadActivity.this, "selected photo");
                    // Content Uri of the chosen image, resolved through the content resolver on
                    // the next line.
                    Uri selectedImage = data.getData();
                    Bitmap bitmap =
                            MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // This is the same 700 by 700 minimum as the camera branch. A rejection leaves
                    // the earlier photo and hasPhoto unchanged.
                    if (width < 700 || height < 700) {
                        new LoadingHelper(LiveReportUploadActivity.this)
                                .showAlert(
                                        getString(R.string.photoLibrary),
                                        getString(R.string.photoTooSmall),
                                        null,
                                        SweetAlertDialog.ERROR_TYPE,
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                            }
                                        });
                    } else {
                        hasPhoto = true;
                        final ImageView photoView = (ImageView) findViewById(R.id.photo);
                        photoView.setImageBitmap(AppUtils.scaleBitmap(bitmap, 700, 700));
                    }
                } catch (Exception e) {
                    AppLogger.getInstance().logPage(LiveReportUploadActivity.this, "select photo error:" + e);
                }
            }
        }
    }
}
