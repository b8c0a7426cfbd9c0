/*
 * Robolectric tests for posting a live report: the upload form, the location picker with its map
 * and place search, the photo from camera or library, and the checks made on submit. Each test
 * starts from home, usually logs in, opens the form and drives it with LiveSteps: pickLocation, or
 * openPicker and confirmPicker, for the point, and takePhoto or pickPhoto for the picture. Results
 * between activities are delivered by hand with receiveResult or callOnActivityResult.
 * newestReport reads the posted report back through ApiClient. Some tests first change the option
 * lists, the language, the default locale or the server's geocoding.
 */
package com.velbevo.motopark;

import static com.velbevo.motopark.LiveSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.velbevo.motopark.activity.LiveReportUploadActivity;
import com.velbevo.motopark.activity.LiveReportUploadMapActivity;
import com.velbevo.motopark.activity.LoginActivity;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.GeoAddress;
import com.velbevo.motopark.model.LiveData;
import com.velbevo.motopark.model.LiveDistrict;
import com.velbevo.motopark.model.SelectOptions;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import standin.Host;
import standin.maps.StandInMap;
import standin.maps.StandInMaps;
import standin.server.StandInServer;

public class LiveUploadTest extends AppCase {

    @Test
    public void postsAReportWithPhotoFromTheLiveReportPage() throws Exception {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        // Cell 7 of the home grid opens the live-report page. The upload screen is started from
        // the intent it sent, so that intent can carry the result back later.
        Activity live = openCell(home, 7);
        live.findViewById(R.id.btnUpload).performClick();
        Intent toUpload = Host.nextStarted();
        Activity upload = Host.start(toUpload);

        pickLocation(upload, LAT, LNG);
        // The address is the place name in brackets followed by the street, as the lookup returns
        // it for this point.
        assertEquals("[Fleming Road Motorcycle Parking]Fleming Road", text(upload, R.id.txtAddress));
        File shot = takePhoto(upload, 1400, 1050);
        Drawable photo = ((ImageView) upload.findViewById(R.id.photo)).getDrawable();
        // A 1400 by 1050 shot is shown at 700 by 525: halved, with its 4:3 shape kept.
        assertEquals(700, photo.getIntrinsicWidth());
        assertEquals(525, photo.getIntrinsicHeight());
        // takePhoto empties the camera folder first, so one file there means the form made only
        // the file it passed as the output.
        assertEquals("the camera gets the one file made for it", 1, shot.getParentFile().listFiles().length);
        assertEquals("Ticketing", text(upload, R.id.btnType4));
        // The fourth type button is Ticketing; the report read back below must have liveType 4.
        upload.findViewById(R.id.btnType4).performClick();
        ((TextView) upload.findViewById(R.id.txtRemark)).setText(" Wardens at the meters ");
        // The remark was typed with spaces at both ends, and the caption checked below has none.
        upload.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(upload.getString(R.string.success)));
        tapAlert(true);
        assertTrue(upload.isFinishing());

        // The live page gets the upload's result by hand, after which the new report must be its
        // first row.
        shadowOf(live).receiveResult(toUpload, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        RecyclerView tab = live.findViewById(R.id.tableView);
        Host.waitFor(() -> tab.getAdapter().getItemCount() > 1);
        View first = rows(tab)[0];
        assertEquals("Wardens at the meters", text(first, R.id.caption));
        assertTrue(text(first, R.id.address).endsWith("[Fleming Road Motorcycle Parking]Fleming Road"));
        // Read back from the server rather than the screen, so type, district and photo are what
        // the form actually sent.
        LiveData posted = newestReport();
        assertEquals(4, posted.liveType);
        assertEquals(2, posted.liveDistrict); // Wan Chai, from the English address
        assertTrue(posted.photo.length() > 0);
    }

    @Test
    public void pickerFindsAPlaceAndReturnsWhereItsMapIsCentred() {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        Activity upload = Host.start(new Intent(home, LiveReportUploadActivity.class));
        Activity picker = openPicker(upload);
        StandInMap map = StandInMaps.lastMap();
        assertEquals(new LatLng(22.3330139, 114.2072591), map.camera().target);

        picker.findViewById(R.id.txtSearchBar).performClick();
        Intent toSearch = Host.nextStarted();
        Activity search = Host.start(toSearch);
        // The search screen's views are found by position: the text field is the first child and
        // the result list the second, under the content view's root.
        ViewGroup screen = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) screen.getChildAt(0)).setText("Times Square");
        ((ListView) screen.getChildAt(1)).performItemClick(null, 0, 0);
        shadowOf(picker).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The found place only moves the camera; the point returned on confirm is the camera's
        // centre.
        assertEquals(new CameraPosition(new LatLng(22.2782, 114.1822), 17, 0, 0), map.camera());

        confirmPicker(upload, picker);
        assertEquals(22.2782, shadowOf(picker).getResultIntent().getDoubleExtra("lat", 0), 0);
        assertEquals("[Times Square Car Park]Matheson Street", text(upload, R.id.txtAddress));
    }

    @Test
    public void reopenedPickerShowsThePointChosenBeforeEvenWithoutLocation() {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        Activity upload = Host.start(new Intent(home, LiveReportUploadActivity.class));
        pickLocation(upload, LAT, LNG);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        Activity picker = openPicker(upload);
        // Denying both location permissions must not clear the marker at the point picked before.
        picker.onRequestPermissionsResult(0, location, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(new LatLng(LAT, LNG), StandInMaps.lastMap().markers().get(0).getPosition());
        picker.finish();

        // asked before and refused: now the app only explains why it wants the location
        for (String p : location) shadowOf(upload.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        openPicker(upload);
        assertEquals(upload.getString(R.string.locationDisabledSolution), alertText());
        assertEquals(new LatLng(LAT, LNG), StandInMaps.lastMap().markers().get(0).getPosition());
        assertEquals(new LatLng(LAT, LNG), StandInMaps.lastMap().camera().target);
    }

    @Test
    public void pickerRebuiltWhileSearchingKeepsItsPointAndGoesToThePlace() {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        Activity upload = Host.start(new Intent(home, LiveReportUploadActivity.class));
        pickLocation(upload, LAT, LNG);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        upload.findViewById(R.id.layoutSelectAddress).performClick();
        // Location is granted first, and the picker is built through a controller rather than
        // Host.start so the test can save and rebuild it.
        ActivityController<LiveReportUploadMapActivity> picker = Robolectric.buildActivity(LiveReportUploadMapActivity.class, Host.nextStarted()).setup();
        StandInMaps.settle();
        picker.get().findViewById(R.id.txtSearchBar).performClick();
        // The search's request code is kept so the rebuilt picker can get the result under the
        // same code.
        int searchCode = shadowOf(picker.get()).getNextStartedActivityForResult().requestCode;
        Activity search = Host.start(Host.nextStarted());
        ViewGroup screen = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) screen.getChildAt(0)).setText("Times Square");
        ((ListView) screen.getChildAt(1)).performItemClick(null, 0, 0);

        // the phone is turned meanwhile: the picker is rebuilt and gets the place before its map is ready
        Bundle saved = new Bundle();
        picker.pause().saveInstanceState(saved).stop().destroy();
        // Rebuilds the picker the way a configuration change does: a new instance from the same
        // intent, created, started and restored with the saved bundle, but not yet resumed.
        picker = Robolectric.buildActivity(LiveReportUploadMapActivity.class, picker.getIntent()).create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // The result comes between postCreate and resume, before StandInMaps.settle has made the
        // map ready.
        shadowOf(picker.get()).callOnActivityResult(searchCode, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        picker.resume().visible();
        StandInMaps.settle();
        StandInMap map = StandInMaps.lastMap();
        assertEquals(new LatLng(LAT, LNG), map.markers().get(0).getPosition());
        // The marker stays on the point picked before, while the camera goes to the searched
        // place.
        assertEquals(new CameraPosition(new LatLng(22.2782, 114.1822), 17, 0, 0), map.camera());
    }

    @Test
    public void submitAsksForLoginThenLocationThenType() throws Exception {
        Activity upload = Host.start(new Intent(home(), LiveReportUploadActivity.class));
        upload.findViewById(R.id.btnSubmit).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        login(upload, "alice@example.com", "alice123");
        upload.findViewById(R.id.btnSubmit).performClick();
        assertEquals(upload.getString(R.string.errorSelectLocation), alertText());
        tapAlert(true);

        pickLocation(upload, LAT, LNG);
        upload.findViewById(R.id.btnSubmit).performClick();
        assertEquals(upload.getString(R.string.errorSelectType), alertText());
    }

    @Test
    public void photoMustBeAtLeast700BothWays() throws Exception {
        Activity upload = Host.start(new Intent(home(), LiveReportUploadActivity.class));
        ImageView photo = upload.findViewById(R.id.photo);
        pickPhoto(upload, 699, 1200);
        assertEquals(upload.getString(R.string.photoTooSmall), alertText());
        assertNull(photo.getDrawable());
        tapAlert(true);

        pickPhoto(upload, 700, 700);
        assertEquals(700, photo.getDrawable().getIntrinsicWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // photos decoded and scaled as on a device
    public void photoAlreadyAtTheShownSizeIsKept() throws Exception {
        // Native graphics mode decodes and scales for real, so the check can see whether the
        // bitmap shown for a 700 by 700 photo, which needs no scaling, was recycled.
        Activity upload = Host.start(new Intent(home(), LiveReportUploadActivity.class));
        takePhoto(upload, 700, 700);
        assertFalse(((BitmapDrawable) ((ImageView) upload.findViewById(R.id.photo)).getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void districtUnknownToTheOptionsIsSentAsOtherAndATypeWithoutAButtonIsSkipped() throws Exception {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        ArrayList<LiveDistrict> districts = OptionsManager.getInstance().options.get("e").districts;
        districts.removeIf(d -> d.code.equals("Wan Chai"));
        // The id of the other district is read from the same list, so the check does not rely on
        // its number.
        int other = districts.stream().filter(d -> d.code.equals("other")).findFirst().get().id;
        SelectOptions.Option newer = new SelectOptions.Option(); // a type the screen has no button for
        newer.id = 7;
        OptionsManager.getInstance().options.get("e").types.add(newer);
        Activity upload = Host.start(new Intent(home, LiveReportUploadActivity.class));
        pickLocation(upload, LAT, LNG);
        upload.findViewById(R.id.btnType1).performClick();
        upload.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(upload.getString(R.string.success)));
        assertEquals(other, newestReport().liveDistrict);
    }

    @Test
    public void addressComesFromTheServerWhenGoogleGeocodingFails() throws Exception {
        LocaleManager.getInstance().saveLanguage("zh");
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        StandInServer.geocoding(false);
        Activity upload = Host.start(new Intent(home, LiveReportUploadActivity.class));
        pickLocation(upload, LAT, LNG);
        assertEquals("[菲林明道電單車泊位]菲林明道", text(upload, R.id.txtAddress));
    }

    /** Both address lookups send the point with decimal points, also where the device writes decimal commas. */
    @Test
    public void addressLookupsSendThePointAsNumbersOnACommaDevice() {
        home();
        Locale device = Locale.getDefault();
        // A German default locale writes decimals with commas, so a point formatted with the
        // default locale would read 22,2786 instead of 22.2786.
        Locale.setDefault(Locale.GERMANY); // as Android sets it again from the device on a configuration change
        try {
            // One slot per lookup. Each callback fills its slot with the address or the failure
            // message, so a failure shows up in the assertion text.
            String[] found = new String[2];
            ApiClient.getInstance().getGeocodeAddress(new LatLng(LAT, LNG), "en", new ApiClient.GeocodeCallback() {
                @Override
                public void onGeocodeSuccess(ApiResponse response, GeoAddress address) {
                    found[0] = address.address;
                }

                @Override
                public void onGeocodeFailure(int code, String message) {
                    found[0] = message;
                }
            });
            ApiClient.getInstance().getLiveGeoCoding(new LatLng(LAT, LNG), new ApiClient.DistrictListCallback() {
                @Override
                public void onDistrictListSuccess(ApiResponse response, ArrayList<GeoAddress> addresses) {
                    // Stores the result code followed by the first address, or only the code when
                    // the list is empty.
                    found[1] = response.result + " " + (addresses.isEmpty() ? "" : addresses.get(0).address);
                }

                @Override
                public void onDistrictListFailure(int code, String message) {
                    found[1] = message;
                }
            });
            Host.waitFor(() -> found[0] != null && found[1] != null);
            assertEquals("[Fleming Road Motorcycle Parking]Fleming Road", found[0]);
            assertEquals("KEY_SUCCESS [Fleming Road Motorcycle Parking]Fleming Road", found[1]);
        } finally {
            // The default locale is restored even if an assertion fails, because later tests in
            // the same process share it.
            Locale.setDefault(device);
        }
    }

    /** The newest report, read back through the app's client. */
    private LiveData newestReport() {
        LiveData[] newest = new LiveData[1];
        // Asks for the first page of all reports with zero and null arguments and takes item 0 as
        // the newest. The failure callback does nothing, so the wait ends only on success.
        ApiClient.getInstance().getLiveData(0, 0, null, 0, new ApiClient.LiveListCallback() {
            @Override
            public void onLiveListSuccess(ApiResponse response, ArrayList<LiveData> list) {
                newest[0] = list.get(0);
            }

            @Override
            public void onLiveListFailure(int code, String message) {
            }
        });
        Host.waitFor(() -> newest[0] != null);
        return newest[0];
    }
}
