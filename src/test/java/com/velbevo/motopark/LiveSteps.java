package com.velbevo.motopark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.Host;
import standin.maps.StandInMaps;

/** What a user does on the live-report and parking-timer screens, step by step. */
final class LiveSteps {
    /** By Fleming Road, Wan Chai. */
    static final double LAT = 22.2786, LNG = 114.1760;

    /** Taps a cell of the home grid and returns the screen it opens. */
    static Activity openCell(Activity home, int cell) {
        GridView grid = home.findViewById(R.id.gridMenu);
        grid.getAdapter().getView(cell, null, grid).findViewById(R.id.btnMenuItem).performClick();
        return Host.follow();
    }

    /** Taps the form's location row, drags the picker's map to the point, confirms; waits for the address. */
    static void pickLocation(Activity form, double lat, double lng) {
        Activity picker = openPicker(form);
        StandInMaps.lastMap().moveCameraByUser(new CameraPosition(new LatLng(lat, lng), 17, 0, 0));
        confirmPicker(form, picker);
    }

    /** Taps the form's location row and returns the picker, its map ready (location not yet allowed). */
    static Activity openPicker(Activity form) {
        form.findViewById(R.id.layoutSelectAddress).performClick();
        Activity picker = Host.follow();
        StandInMaps.settle();
        while (Host.nextStarted() != null) {
            // the location permission request
        }
        return picker;
    }

    /** Taps Confirm; the form gets the picker's answer and looks the address up. */
    static void confirmPicker(Activity form, Activity picker) {
        TextView address = form.findViewById(R.id.txtAddress);
        address.setText("");
        picker.findViewById(R.id.btnConfirm).performClick();
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.waitFor(() -> address.getText().length() > 0);
    }

    /** Taps "take photo"; a camera app writes a w x h picture where the app asked, and returns. */
    static File takePhoto(Activity form, int w, int h) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        // On a device the public folders sit under external storage, which the file provider shares;
        // it keeps its roots for the whole run, so the storage is the same in every test.
        File storage = new File(System.getProperty("java.io.tmpdir"), "standin-storage"), old[] = new File(storage, "DCIM/Camera").listFiles();
        for (File f : old == null ? new File[0] : old) f.delete();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(form.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(form.getPackageManager()).addIntentFilterForActivity(camera, filter);
        form.findViewById(R.id.btnTakePhoto).performClick();
        Intent shot = Host.nextStarted();
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
        try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(image(w, h));
        }
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        Host.idle();
        return file;
    }

    /** Taps "photo library" and picks a w x h picture. */
    static void pickPhoto(Activity form, int w, int h) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        form.findViewById(R.id.btnSelectPhoto).performClick();
        Intent pick = Host.nextStarted();
        Uri uri = Uri.parse("content://media/external/images/media/" + w + "x" + h);
        shadowOf(form.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image(w, h)));
        org.robolectric.shadows.ShadowBitmapFactory.provideWidthAndHeightHints(uri, w, h);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Host.idle();
    }

    static byte[] image(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Lays the list out on a phone-sized screen and returns its row views. */
    static View[] rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View[] rows = new View[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = list.getChildAt(i);
        return rows;
    }

    /** The threads of the java.util.Timers now running; a cancelled Timer's thread ends. */
    static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(t -> !t.getName().startsWith("Timer-"));
        return timers;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private LiveSteps() {}
}
