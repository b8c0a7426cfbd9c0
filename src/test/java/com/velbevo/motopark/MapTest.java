/*
 * Drives the app's map screens end to end in Robolectric tests. Each test grants or answers the
 * location permission, opens a map screen from the home grid, waits for the server's places to
 * appear as markers, then moves the camera as a user would and checks which pins show. The helpers
 * loaded, view and pins all work on maps from the StandInMaps registry: loaded takes the newest
 * map, view moves its camera, and pins reads each marker's icon. Tests call StandInMaps.settle
 * after every camera move, toggle or marker click and before reading markers. Other tests follow a
 * pin to its detail screen, check clustering against zoom, check the permission answers, and check
 * the street view panorama.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.velbevo.motopark.activity.ListDetailActivity;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.ParkingItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.maps.StandInMap;
import standin.maps.StandInMaps;
import standin.maps.StandInPanorama;

/**
 * Inherits openFromHome, tapCell and searchPlace from ParkingCase.
 */
public class MapTest extends ParkingCase {
    /**
     * Both permissions are granted together before a screen opens, so it finds location already
     * allowed; only LOCATION[0] is flagged for a rationale in locationPermissionPaths.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * HARBOUR_CITY is also the exact camera target the Harbour City place's map view and street
     * view are expected to use.
     */
    static final LatLng HARBOUR_CITY = new LatLng(22.297, 114.1687), YUEN_LONG = new LatLng(22.44465, 114.02725);

    /** The map a screen shows once the server's places are on it. */
    static StandInMap loaded() {
        // Takes whichever map was created last, so call this only after the screen holding it has
        // opened; after a rotation it returns the recreated screen's map.
        StandInMap map = StandInMaps.lastMap();
        // Keeps settling and polling while the map has no markers, so a screen whose places never
        // arrive keeps this waiting.
        Host.waitFor(() -> {
            StandInMaps.settle();
            return !map.markers().isEmpty();
        });
        return map;
    }

    /** The user pans and zooms there. */
    static void view(StandInMap map, LatLng at, float zoom) {
        // Tilt and bearing are 0 here, the same as in the CameraPosition values the tests compare
        // cameras with.
        map.moveCameraByUser(new CameraPosition(at, zoom, 0, 0));
        StandInMaps.settle();
    }

    /** The drawable of each single pin on the map, and 0 for each cluster. */
    static List<Integer> pins(StandInMap map) {
        List<Integer> pins = new ArrayList<>();
        for (Marker m : map.markers()) {
            StandInMaps.Icon icon = map.icon(m);
            // A "resource" icon carries a drawable id in source; any other kind is recorded as 0,
            // which the tests read as a cluster. For example, one car park pin plus one cluster
            // gives [map_pin_mcp, 0].
            pins.add(icon.kind.equals("resource") ? (Integer) icon.source : 0);
        }
        // The order follows map.markers(), so tests with several pins either sort them or compare
        // only the size.
        return pins;
    }

    /** MAP: the server's places as pins; a pin opens its place; its "map view" centres a map on it. */
    @Test
    public void mapShowsPinsAndAPinOpensItsPlace() {
        // The permission is granted before the screen opens, so no prompt has to be answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        openFromHome(4);
        StandInMap map = loaded();
        // Before any user move, the camera sits at a fixed start point chosen by the screen.
        assertEquals(new LatLng(22.3330139, 114.2072591), map.camera().target);
        view(map, HARBOUR_CITY, 17);
        // At zoom 17 around Harbour City, exactly one place is in view.
        assertEquals(List.of(R.drawable.map_pin_mcp), pins(map));
        map.clickMarker(map.markers().get(0));
        Intent detail = awaitStarted();
        assertEquals(ListDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the place as JSON in its "data" extra, which is parsed back into
        // a ParkingItem to read its title.
        assertEquals("Harbour City Motorcycle Car Park", new Gson().fromJson(detail.getStringExtra("data"), ParkingItem.class).title);

        Host.start(detail).findViewById(R.id.btnMapView).performClick();
        // The map view button starts a new map screen; follow runs it and returns it.
        Activity onMap = Host.follow();
        StandInMap centred = loaded();
        // The new map must open centred on the place at zoom 17 with no tilt or bearing.
        assertEquals(new CameraPosition(HARBOUR_CITY, 17, 0, 0), centred.camera());
        rotate(onMap);
        // After rotation, loaded takes the recreated map, which must keep the same camera.
        assertEquals(new CameraPosition(HARBOUR_CITY, 17, 0, 0), loaded().camera());
    }

    /** Only places in view become pins, a place search moves the view, and each toggle takes its kind off and puts it back. */
    @Test
    public void viewportSearchAndToggles() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Activity screen = openFromHome(4);
        StandInMap map = loaded();
        // Two places are in view at Yuen Long; they are sorted because marker order is not part of
        // the rule.
        view(map, YUEN_LONG, 17);
        assertEquals(List.of(R.drawable.map_pin_mcs, R.drawable.map_pin_speeding_camera), sorted(pins(map)));

        ToggleButton cameras = screen.findViewById(R.id.toggle_pin_speedingCamera);
        // The first click hides speeding cameras and the second brings them back, taking the pin
        // count from 1 to 2.
        cameras.performClick();
        StandInMaps.settle();
        assertEquals(List.of(R.drawable.map_pin_mcs), pins(map));
        cameras.performClick();
        StandInMaps.settle();
        assertEquals(2, pins(map).size());

        // The search result moves the view; the search bar then shows the found place's name, and
        // the zoom stays 17.
        searchPlace(screen, "Times Square");
        StandInMaps.settle();
        assertEquals("銅鑼灣時代廣場", ((EditText) screen.findViewById(R.id.txtSearchBar)).getText().toString());
        assertEquals(17, map.camera().zoom, 0);
        // At the new view only one public car park pin is shown.
        assertEquals(List.of(R.drawable.map_pin_pcp), pins(map));
    }

    /** Petrol cell of the home screen: only petrol stations are on, the other five toggles off. */
    @Test
    public void petrolCellShowsOnlyPetrol() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Activity screen = openFromHome(1);
        StandInMap map = loaded();
        // Cell 1 opens with the petrol toggle on and the mcs toggle off.
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggle_pin_petrol)).isChecked());
        assertTrue(!((ToggleButton) screen.findViewById(R.id.toggle_pin_mcs)).isChecked());
        view(map, new LatLng(22.37178, 114.10863), 17); // Caltex Castle Peak Road
        assertEquals(List.of(R.drawable.map_pin_petrol), pins(map));
        view(map, HARBOUR_CITY, 17);
        // The Harbour City car park is hidden because its kind's toggle is off, so no pins are
        // left.
        assertEquals(List.of(), pins(map));
    }

    /** Below the focus zoom close places cluster and a tapped cluster zooms one level in; at the focus zoom (17) every place is its own pin. */
    @Test
    public void clusterRule() {
        Activity home = home();
        // Logging in is needed because the request below takes its sessionID from the current
        // user.
        login(home, "alice@example.com", "alice123");
        // map_x carries the latitude and map_y the longitude, 0.0002 and 0.0001 degrees from
        // HARBOUR_CITY.
        RequestParams place = new RequestParams(); // a place 25 m from Harbour City, added as the app adds one
        place.put("title_e", "Harbour City Annex");
        place.put("type", 4);
        place.put("district", 4);
        place.put("map_x", "22.2972");
        place.put("map_y", "114.1688");
        place.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        // The one-slot array lets the anonymous callback hand back its response; on failure it
        // stays null and the wait below keeps polling.
        ApiResponse[] added = new ApiResponse[1];
        ApiClient.getInstance().addNewPark(null, place, new ApiClient.ResultCallback() {
            @Override public void onResultSuccess(ApiResponse response) { added[0] = response; }
            @Override public void onResultFailure(int code, String message) { }
        });
        Host.waitFor(() -> added[0] != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Taps the home screen that is already logged in rather than opening a new home.
        tapCell(home, 4);
        StandInMap map = loaded();

        view(map, YUEN_LONG, 14);
        // At zoom 14 near Yuen Long, the two places merge into one cluster marker.
        assertEquals(List.of(0), pins(map));
        map.clickMarker(map.markers().get(0));
        StandInMaps.settle();
        // The last camera move comes from the cluster tap: one level in, from 14 to 15, animated
        // over 300 ms.
        StandInMap.Move zoomIn = map.moves.get(map.moves.size() - 1);
        assertEquals(15, zoomIn.to.zoom, 0);
        assertEquals(300, zoomIn.durationMs);
        // At zoom 15 the two places split into separate pins.
        assertEquals(2, pins(map).size());

        view(map, HARBOUR_CITY, 16);
        // The new place and Harbour City still cluster at 16 and only split into two mcp pins at
        // the focus zoom of 17.
        assertEquals(List.of(0), pins(map));
        view(map, HARBOUR_CITY, 17);
        assertEquals(List.of(R.drawable.map_pin_mcp, R.drawable.map_pin_mcp), pins(map));
    }

    /** Whatever the user answers about location, the pins load; only a grant centres the map on the user. */
    @Test
    public void locationPermissionPaths() {
        // No grant is made beforehand, so the screen asks for location.
        Activity screen = openFromHome(4);
        StandInMaps.settle();
        answerLocation(screen, false);
        StandInMap refused = loaded();
        // After a refusal the pins still load and the camera stays at zoom 11.
        assertEquals(11, refused.camera().zoom, 0);

        // With a rationale due, the screen shows the locationDisabled alert; the flag is cleared
        // afterwards so the next open asks again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        screen = openFromHome(4);
        StandInMaps.settle();
        assertNotNull(alert(screen.getString(R.string.locationDisabled)));
        assertNotNull(loaded());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);

        screen = openFromHome(4);
        StandInMaps.settle();
        answerLocation(screen, true);
        StandInMap granted = loaded();
        LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(22.3193);
        here.setLongitude(114.1694);
        // A network fix after the grant moves the camera to the user at zoom 17.
        shadowOf(lm).simulateLocation(here);
        StandInMaps.settle();
        assertEquals(new CameraPosition(new LatLng(22.3193, 114.1694), 17, 0, 0), granted.camera());
    }

    /** The user's answer to the location prompt. */
    private static void answerLocation(Activity screen, boolean grant) {
        // Answers the last request this screen made, using its own code and permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The grant is recorded in the app first, so later permission checks agree with the
        // answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        int answer = grant ? 0 : -1;
        // The same answer is sent for both entries.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer, answer});
    }

    /** STREETVIEW: from a place's detail, street view opens at the place and turns to its heading. */
    @Test
    public void streetViewAtThePlace() {
        // Reaches the detail screen through the parking list.
        openDetail("Harbour City Motorcycle Car Park").findViewById(R.id.btnStreetView).performClick();
        Activity screen = Host.follow();
        StandInMaps.settle();
        StandInPanorama street = StandInMaps.lastPanorama();
        assertEquals(HARBOUR_CITY, street.position());
        // The panorama must turn to bearing 200 with an animation of 2000 ms.
        assertEquals(200, street.camera().bearing, 0);
        assertEquals(2000, street.lastAnimationMs);
        rotate(screen);
        StandInMaps.settle();
        // After rotation lastPanorama is the recreated one, which must still be at the place.
        assertEquals(HARBOUR_CITY, StandInMaps.lastPanorama().position());
    }

    /**
     * Sorts in place in natural order (the null comparator) and returns the same list.
     */
    private static List<Integer> sorted(List<Integer> l) {
        l.sort(null);
        return l;
    }
}
