/*
 * Lets the user pick a map position for a live report and hands it back to the caller as "lat" and
 * "lng" extras. onCreate reads any incoming position, wires the place search and the confirm
 * button, and asks for the map. onMapReady then centres the default view and runs the permission
 * check, which through setupMyLocation and moveToLocation either marks the incoming position or
 * flies to the device's own location. A place search runs in a separate screen whose result comes
 * back through onActivityResult and only moves the camera. Confirm returns the camera centre, not
 * the marker, so the user chooses a spot by panning it under the centre.
 */
package com.velbevo.motopark.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LiveReportUploadMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Camera centre and zoom shown when the map first loads, before any incoming position, search
     * result or device location moves it.
     */
    private double defaultLat = 22.3330139;
    private double defaultLng = 114.2072591;
    private float defaultZoom = 11.0f;
    /**
     * Zoom used whenever the camera goes to one concrete spot: the incoming position, a searched
     * place or the device location.
     */
    private final float focusZoom = 17.0f;
    /**
     * Set only in onMapReady. The confirm button and onActivityResult check it for null because a
     * tap or a search result can arrive before the map is ready.
     */
    private GoogleMap map;

    /**
     * Holds the single marker for the incoming position. moveToLocation removes the old one before
     * adding a new one, so repeated calls never stack markers.
     */
    private Marker marker = null;
    EditText searchBar;

    /**
     * Zero doubles as "no position". moveToLocation treats the pair as set only when both are
     * non-zero, so lat 22.3 with lng 0 falls through to the device-location path.
     */
    private double selectedLat = 0;
    private double selectedLng = 0;

    /**
     * Matched in onActivityResult to tell the place-search result apart from any other result.
     */
    final int placeRequestCode = 2;
    /** A searched place that arrived before the map was ready; onMapReady moves there. */
    private LatLng pendingPlace = null;

    /**
     * Set by setupMyLocation once fine or coarse location is granted. moveToLocation asks for a
     * device fix only when this is true.
     */
    private boolean locationEnabled = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context passed up is the one returned by LocaleManager, so every resource lookup in
        // this activity goes through it.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_report_upload_map);
        AppLogger.getInstance().logMessage("LiveReportUploadMapActivity");
        // The extras are read on a fresh start. After recreation the position comes back from
        // the saved state.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                this.selectedLat = extras.getDouble("lat");
                this.selectedLng = extras.getDouble("lng");
            }
        } else {
            this.selectedLat = savedInstanceState.getDouble("lat");
            this.selectedLng = savedInstanceState.getDouble("lng");
        }

        // Places may already have been set up elsewhere in the app. The Traditional Chinese locale
        // given here takes effect only if this is the first initialization.
        if(!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.google_api_key), Locale.TRADITIONAL_CHINESE);
        }

        //google places api
        searchBar = (EditText) findViewById(R.id.txtSearchBar);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // onActivityResult reads only these fields: the name for the search bar and
                    // the coordinates for the camera.
                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                    // The location bias favours predictions inside the rectangle between
                    // AppConstants' two corner points but does not exclude places outside it.
                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                            .setLocationBias(RectangularBounds.newInstance(AppConstants.southWestBound, AppConstants.northEastBound))
                            .build(LiveReportUploadMapActivity.this);
                    startActivityForResult(intent, placeRequestCode);
                } catch (Exception ex) {
                    // A failure while building or launching the search is only logged, and the
                    // search bar stays as it was.
                    AppLogger.getInstance().logPage(LiveReportUploadMapActivity.this, "google place error:" + ex);
                }
            }
        });
        // The first tap on a focusable EditText gives it focus rather than a click, so the focus
        // listener also opens the search. Losing focus opens nothing.
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    return;
                }
                AppLogger.getInstance().logPage(LiveReportUploadMapActivity.this, "focus on searchText");
                try {
                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                            .setLocationBias(RectangularBounds.newInstance(AppConstants.southWestBound, AppConstants.northEastBound))
                            .build(LiveReportUploadMapActivity.this);
                    startActivityForResult(intent, placeRequestCode);
                } catch (Exception ex) {
                    AppLogger.getInstance().logPage(LiveReportUploadMapActivity.this, "google place error:" + ex);
                }
            }
        });

        Button btnConfirm = (Button)findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a map there is no camera target, so the tap is ignored and the screen
                // stays open.
                if(map != null) {
                    // The result is the camera centre, which the user moves by panning. The marker
                    // placed by moveToLocation is not consulted.
                    LatLng target = map.getCameraPosition().target;
                    selectedLat = target.latitude;
                    selectedLng = target.longitude;

                    Intent data = new Intent();
                    data.putExtra("lat", selectedLat);
                    data.putExtra("lng", selectedLng);
                    // Leaving with back finishes without setResult, so the caller then sees
                    // RESULT_CANCELED and no extras.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        // getMapAsync calls onMapReady on this activity later. If the fragment is not found, the
        // map never loads and confirm does nothing.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if(mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After onCreate, selectedLat and selectedLng change only in confirm, which finishes the
        // activity, so what is kept here is the incoming position. pendingPlace and the marker are
        // not saved.
        outState.putDouble("lat", selectedLat);
        outState.putDouble("lng", selectedLng);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The default view is set first so the map shows a sensible area even when no later step
        // moves the camera.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLng), defaultZoom));

        // This can move the camera at once, when the permission is already held or a rationale is
        // shown. It can also move it later, from onRequestPermissionsResult after the system
        // dialog.
        requestLocationPermission();
        // This runs after requestLocationPermission, so a searched place overrides an incoming
        // position that was moved to synchronously. While the permission dialog is pending,
        // moveToLocation runs later and can move the camera away again.
        if (pendingPlace != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pendingPlace, focusZoom));
        }
    }

    /**
     * Requests whichever of fine and coarse location is missing. If both are granted, it goes
     * straight to setupMyLocation. When a rationale is due, the alert is shown and setupMyLocation
     * runs without asking.
     */
    private void requestLocationPermission() {
        String[] permissions = null;

        // If both permissions are missing it asks for both; if one is missing it asks for that
        // one; if both are granted, permissions stays null. For example, fine denied with coarse
        // granted asks only for fine.
        if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        else if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        else if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        }

        if(permissions != null) {
            boolean shouldShow = false;

            // A rationale due for any one of the requested permissions is enough to show the alert
            // instead of the system dialog.
            for(int i=0; i<permissions.length; i++) {
                if(androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) == true) {
                    shouldShow = true;
                }
            }
            if(shouldShow == true) {
                AppLogger.getInstance().logPage(this, "shouldShowRequestPermissionRationale?");
                LoadingHelper loadingHelper = new LoadingHelper(this);
                // The alert's only button dismisses it and starts no permission request.
                loadingHelper.showAlert(getString(R.string.locationDisabled), getString(R.string.locationDisabledSolution), null,
                        SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }

                        });
                // As after a denial, an incoming position is still shown.
                setupMyLocation();
            }
            else {
                AppLogger.getInstance().logPage(this, "request permission now");
                // Request code 0 is the case handled in onRequestPermissionsResult.
                androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 0);
            }
        } else {
            setupMyLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                // This runs whatever the answer was. setupMyLocation checks the permissions again
                // itself, so a denial still places the incoming marker, just without the
                // my-location layer.
                setupMyLocation();
        }
    }

    private void setupMyLocation() {
        // Either permission is enough, so coarse alone still turns on the my-location layer and a
        // device fix.
        if(
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ||
                        androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {

            // This calls map directly and so relies on onMapReady having set it before the
            // permission flow reaches here.
            map.setMyLocationEnabled(true);
            locationEnabled = true;
        }
        moveToLocation();
    }

    private void moveToLocation() {
        // Both coordinates must be non-zero, so a position with either value at exactly zero
        // counts as none.
        if(selectedLat != 0 && selectedLng != 0) {
            if(this.marker != null) {
                this.marker.remove();
                this.marker = null;
            }
            // addMarker returns the marker, which is kept so the next call can remove it.
            this.marker = map.addMarker(new MarkerOptions().position(new LatLng(selectedLat, selectedLng)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedLat, selectedLng), focusZoom));
        } else {
            try {
                // Without a granted permission there is no fix to ask for, so the map stays where
                // it is and only a log line is written.
                if(locationEnabled == true) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    LocationListener locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            AppLogger.getInstance().logPage(LiveReportUploadMapActivity.this, "goto user location");
                            // The fix arrives asynchronously, so this animation can land after a
                            // search has already moved the camera and take it away again.
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), focusZoom));
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }
                    };
                    // The permission is checked again here because requestSingleUpdate needs it at
                    // the moment of the call.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // This asks the "network" provider for one fix only. The listener's
                            // other callbacks are empty because only that first position is used.
                            locationManager.requestSingleUpdate("network", locationListener, null);
                    }
                } else {
                    AppLogger.getInstance().logPage(this, "can not detect user location");
                }
            } catch (Exception ex) {
                // Any exception from the location service, including a missing permission, is
                // logged and the camera stays where it is.
                AppLogger.getInstance().logPage(this, "do not have permission to get the user location");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == placeRequestCode) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                searchBar.setText(place.getName());

                //move camera to place; a screen recreated while the search was open has no map yet
                if (map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), focusZoom));
                } else {
                    // The place is held here until onMapReady, which moves to it after its own
                    // setup.
                    pendingPlace = place.getLatLng();
                }

                AppLogger.getInstance().logPage(this, "search place:" + place.getName() + " XY:" + place.getLatLng());
                AppLogger.getInstance().logSearch("MapPagePlaceSearch", place.getName().toString());

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Autocomplete.getStatusFromIntent(data);
                LoadingHelper loadingHelper = new LoadingHelper(this);
                loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null,
                        SweetAlertDialog.ERROR_TYPE, null);
                // The bar is cleared so it no longer shows an earlier place name after a failed
                // search.
                searchBar.setText("");

                AppLogger.getInstance().logPage(this, "search place error");

            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling leaves both the search bar and the camera as they were.
                AppLogger.getInstance().logPage(this, "search place canceled");
            }
        }
    }
}
