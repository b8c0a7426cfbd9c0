/*
 * Displays places fetched through ApiClient as pins on a Google map, with six category toggles
 * that decide which pins are drawn and clustered. onCreate reads the launch extras, wires up the
 * toggles and the search bar, and requests the map; onMapReady then builds the ClusterManager and
 * runs the location-permission check, whose outcomes lead on to loadStations. loadStations stores
 * the fetched list, classifyStations splits the stations inside the visible region into
 * per-category MarkerItem lists, and addSelectedItemsToCluster hands the lists whose toggles are
 * checked to the cluster manager. Each camera change repeats that classify, clear and add
 * sequence. Tapping a pin opens ListDetailActivity, and a Places autocomplete search moves the
 * camera to the chosen place.
 */
package com.velbevo.motopark.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.cluster.MarkerItem;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.ParkingItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Single screen that owns the map, the cluster manager and the per-category pin lists. All
 * callbacks here (toggles, map, location, API) read and write the same fields.
 */
public class MapActivity extends FragmentActivity implements OnMapReadyCallback {


    /**
     * Stays null until onMapReady runs setupClusterManager. The toggle listeners test for null so
     * that a tap before the map is ready shows an alert instead of failing.
     */
    private ClusterManager<MarkerItem> clusterManager;
    /**
     * Assigned in onMapReady. classifyStations, the location listeners and onActivityResult all
     * dereference it, so they rely on the map having been delivered first.
     */
    private GoogleMap map;
    /**
     * Camera centre used by onMapReady before any station, target or user location is known.
     */
    private double defaultLat = 22.3330139;
    private double defaultLng = 114.2072591;
    /**
     * Starting zoom; it is lower than focusZoom, so pins are clustered when the screen first
     * opens.
     */
    private float defaultZoom = 11;
    /**
     * The checked state of these six toggles, not the *Selected flags, decides which lists
     * addSelectedItemsToCluster adds.
     */
    ToggleButton mcsToggle;
    ToggleButton mcpToggle;
    ToggleButton pcsToggle;
    ToggleButton pcpToggle;
    ToggleButton petrolToggle;
    ToggleButton speedingCameraToggle;
    /**
     * Full list from the last successful load; null until then. classifyStations does nothing
     * while this is null or empty.
     */
    ArrayList<ParkingItem> stations = null;
    /**
     * Zoom used for the launch target, a search result and the user's location. PinRenderer also
     * uses it as the level at which clustering stops.
     */
    final private float focusZoom = 17;
    /**
     * Camera zoom copied in PinRenderer.onClustersChanged. It starts at 0, which is below
     * focusZoom, so clustering is allowed until the first update.
     */
    private float currentZoom = 0;
    /**
     * A value of 0 in either coordinate means no target. loadStations moves to the target only
     * when both are non-zero.
     */
    private double targetLat = 0;
    private double targetLng = 0;
    /**
     * Rebuilt by classifyStations from the stations inside the visible bounds, so each list only
     * holds pins that are currently on screen.
     */
    ArrayList<MarkerItem> mcsItems = new ArrayList<MarkerItem>();
    ArrayList<MarkerItem> mcpItems = new ArrayList<MarkerItem>();
    ArrayList<MarkerItem> pcsItems = new ArrayList<MarkerItem>();
    ArrayList<MarkerItem> pcpItems = new ArrayList<MarkerItem>();
    ArrayList<MarkerItem> petrolItems = new ArrayList<MarkerItem>();
    ArrayList<MarkerItem> speedingCameraItems = new ArrayList<MarkerItem>();
    /**
     * Defaults to true, so a launch with no extras at all shows every category. Read from extras,
     * it overrides the six flags below.
     */
    boolean showAllSelected = true;
    boolean mcsSelected = false;
    boolean mcpSelected = false;
    boolean pcsSelected = false;
    boolean pcpSelected = false;
    boolean petrolSelected = false;
    boolean speedingCameraSelected = false;
    EditText searchBar;
    /**
     * Request code that onActivityResult matches to recognise a Places autocomplete result.
     */
    final int autocompleteRequestCode = 2;
    /**
     * True only when loadStations may look up the user's position. It is set when both location
     * permissions were already held, or when the first permission in the request was granted.
     */
    private boolean locationGranted = false;

    /**
     * Wraps the base context in the locale chosen by LocaleManager before anything else uses it,
     * so resources resolved through this activity follow that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }


    /**
     * Builds the screen and its listeners. The map arrives later, through getMapAsync, so nothing
     * here may touch map or clusterManager.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Extras are read on every creation, so a screen recreated after a rotation keeps its
        // categories and target.
        Bundle extras = getIntent().getExtras();

        // Bundle.getBoolean returns false and getDouble returns 0.0 for a missing key. So when
        // extras exist but lack "pin_show_all_selected", showAllSelected drops from true to false,
        // and a missing "lat" leaves targetLat at 0, which means no target.
        if (extras != null) {

            try {
                showAllSelected = extras.getBoolean("pin_show_all_selected");
            } catch (Exception e) {
            }

            try {
                mcsSelected = extras.getBoolean("pin_mcs_selected");
            } catch (Exception e) {
            }
            try {
                mcpSelected = extras.getBoolean("pin_mcp_selected");
            } catch (Exception e) {
            }
            try {
                pcsSelected = extras.getBoolean("pin_pcs_selected");
            } catch (Exception e) {
            }
            try {
                pcpSelected = extras.getBoolean("pin_pcp_selected");
            } catch (Exception e) {
            }
            try {
                petrolSelected = extras.getBoolean("pin_petrol_selected");
            } catch (Exception e) {
            }
            try {
                speedingCameraSelected = extras.getBoolean("pin_speedingCamera_selected");
            } catch (Exception e) {
            }

            try {
                targetLat = extras.getDouble("lat");
            } catch (Exception e) {
            }
            try {
                targetLng = extras.getDouble("lng");
            } catch (Exception e) {
            }

        }

        AppLogger.getInstance().logMessage("MapActivity");


        // Show-all overrides the individual flags. For example, extras with pin_show_all_selected
        // true and pin_mcs_selected false still leave the mcs toggle checked.
        if(showAllSelected){
            mcsSelected = true;
            mcpSelected = true;
            pcsSelected = true;
            pcpSelected = true;
            petrolSelected =true;
            speedingCameraSelected =true;
        }


        mcsToggle = (ToggleButton) findViewById(R.id.toggle_pin_mcs);

        // The checked state is set before the listener is attached, so this initial setChecked
        // does not run the listener.
        if (mcsSelected) {
            mcsToggle.setChecked(true);
        } else {
            mcsToggle.setChecked(false);
        }

        // Checking a toggle adds only its own list and reclusters. Unchecking clears the whole
        // manager and rebuilds it from every toggle that is still checked; this toggle now reports
        // false, so its pins are left out.
        mcsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(clusterManager == null){
                    AppLogger.getInstance().logPage(MapActivity.this, "mClusterManager is not ready.");
                    LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                    loadingHelper.showAlert(getString(R.string.error),getString(R.string.mapNotReady),null,SweetAlertDialog.ERROR_TYPE,null);
                }else{
                    if(isChecked){
                        clusterManager.addItems(mcsItems);
                        clusterManager.cluster();
                    }else{
                        // ClusterManager has no per-category removal here, so the whole set is
                        // cleared and rebuilt.
                        clusterManager.clearItems();
                        addSelectedItemsToCluster();
                    }
                }


            }
        });

        mcpToggle = (ToggleButton) findViewById(R.id.toggle_pin_mcp);

        if (mcpSelected) {
            mcpToggle.setChecked(true);
        } else {
            mcpToggle.setChecked(false);
        }

        // Same behaviour as the mcs listener, applied to mcpItems.
        mcpToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(clusterManager == null){
                    AppLogger.getInstance().logPage(MapActivity.this, "mClusterManager is not ready.");
                    LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                    loadingHelper.showAlert(getString(R.string.error),getString(R.string.mapNotReady),null,SweetAlertDialog.ERROR_TYPE,null);
                }else{
                    if(isChecked){
                        clusterManager.addItems(mcpItems);
                        clusterManager.cluster();
                    }else{
                        clusterManager.clearItems();
                        addSelectedItemsToCluster();
                    }
                }
            }
        });


        pcsToggle = (ToggleButton) findViewById(R.id.toggle_pin_pcs);

        if (pcsSelected) {
            pcsToggle.setChecked(true);
        } else {
            pcsToggle.setChecked(false);
        }

        // Same behaviour as the mcs listener, applied to pcsItems.
        pcsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(clusterManager == null){
                    AppLogger.getInstance().logPage(MapActivity.this, "mClusterManager is not ready.");
                    LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                    loadingHelper.showAlert(getString(R.string.error),getString(R.string.mapNotReady),null,SweetAlertDialog.ERROR_TYPE,null);
                }else{
                    if(isChecked){
                        clusterManager.addItems(pcsItems);
                        clusterManager.cluster();
                    }else{
                        clusterManager.clearItems();
                        addSelectedItemsToCluster();
                    }

                }
            }
        });

        pcpToggle = (ToggleButton) findViewById(R.id.toggle_pin_pcp);

        if (pcpSelected) {
            pcpToggle.setChecked(true);
        } else {
            pcpToggle.setChecked(false);
        }

        // Same behaviour as the mcs listener, applied to pcpItems.
        pcpToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(clusterManager == null){
                    AppLogger.getInstance().logPage(MapActivity.this, "mClusterManager is not ready.");
                    LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                    loadingHelper.showAlert(getString(R.string.error),getString(R.string.mapNotReady),null,SweetAlertDialog.ERROR_TYPE,null);
                }else{
                    if(isChecked){
                        clusterManager.addItems(pcpItems);
                        clusterManager.cluster();
                    }else{
                        clusterManager.clearItems();
                        addSelectedItemsToCluster();
                    }

                }
            }
        });


        petrolToggle = (ToggleButton) findViewById(R.id.toggle_pin_petrol);

        if (petrolSelected) {
            petrolToggle.setChecked(true);
        } else {
            petrolToggle.setChecked(false);
        }

        // Same behaviour as the mcs listener, applied to petrolItems.
        petrolToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(clusterManager == null){
                    AppLogger.getInstance().logPage(MapActivity.this, "mClusterManager is not ready.");
                    LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                    loadingHelper.showAlert(getString(R.string.error),getString(R.string.mapNotReady),null,SweetAlertDialog.ERROR_TYPE,null);
                }else{
                    if(isChecked){
                        clusterManager.addItems(petrolItems);
                        clusterManager.cluster();
                    }else{
                        clusterManager.clearItems();
                        addSelectedItemsToCluster();
                    }

                }
            }
        });

        speedingCameraToggle = (ToggleButton) findViewById(R.id.toggle_pin_speedingCamera);

        if (speedingCameraSelected) {
            speedingCameraToggle.setChecked(true);
        } else {
            speedingCameraToggle.setChecked(false);
        }

        // Same behaviour as the mcs listener, applied to speedingCameraItems.
        speedingCameraToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(clusterManager == null){
                    AppLogger.getInstance().logPage(MapActivity.this, "mClusterManager is not ready.");
                    LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                    loadingHelper.showAlert(getString(R.string.error),getString(R.string.mapNotReady),null,SweetAlertDialog.ERROR_TYPE,null);
                }else{
                    if(isChecked){
                        clusterManager.addItems(speedingCameraItems);
                        clusterManager.cluster();
                    }else{
                        clusterManager.clearItems();
                        addSelectedItemsToCluster();
                    }

                }
            }
        });

        // Places keeps its setup for the whole process, so the guard initialises it only on the
        // first creation, with the key from resources and Traditional Chinese results.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.google_api_key), Locale.TRADITIONAL_CHINESE);
        }

        searchBar = (EditText) findViewById(R.id.txtSearchBar);
        // A tap opens the full-screen Places autocomplete, biased to the rectangle between
        // AppConstants.southWestBound and AppConstants.northEastBound. ID, NAME and LAT_LNG are
        // requested because onActivityResult reads the name and the coordinates.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

                    // Start the autocomplete intent.
                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).setLocationBias(RectangularBounds.newInstance(AppConstants.southWestBound, AppConstants.northEastBound)).build(MapActivity.this);
                    // The result comes back in onActivityResult under autocompleteRequestCode. Any
                    // exception raised while the intent is built is only logged.
                    startActivityForResult(intent, autocompleteRequestCode);

                } catch (Exception e) {
                    AppLogger.getInstance().logPage(MapActivity.this, "google place error:" + e);
                }
            }
        });

        //trigger click event before typing
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus must not open the search. Only gaining focus starts the same
                // autocomplete flow as a tap.
                if (!hasFocus) return;
                AppLogger.getInstance().logPage(MapActivity.this, "focus on searchText");

                try {
                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

                    // Start the autocomplete intent.
                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).setLocationBias(RectangularBounds.newInstance(AppConstants.southWestBound, AppConstants.northEastBound)).build(MapActivity.this);
                    startActivityForResult(intent, autocompleteRequestCode);

                } catch (Exception e) {
                    AppLogger.getInstance().logPage(MapActivity.this, "google place error:" + e);

                }

            }
        });


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called on this activity once the map is available.
        mapFragment.getMapAsync(this);


        //show ad
        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterMapInterstitial);
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this,"finalized");
    }


    /**
     * Runs on every resume, so the banner is loaded again each time the screen comes back to the
     * front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Banner Check
        AdManager.getInstance().loadBanner((FrameLayout) findViewById(R.id.adContainer), AdManager.AdUnit.kMapPageBanner);


    }


    /**
     * The order matters. The camera starts at the default view, and the cluster manager must exist
     * before checkLocationPermission, because its paths call loadStations, which adds items to
     * clusterManager.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;

        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLng), defaultZoom));

        setupClusterManager();

        checkLocationPermission();


    }

    /**
     * Collects the location permissions not yet granted. With none missing it loads at once with
     * location enabled; otherwise it either explains and loads without location, or requests the
     * missing ones under code 0.
     */
    private void checkLocationPermission() {

        String[] permissions = null;

        // For example, if neither permission is held, both are requested; if only coarse is held,
        // just fine is requested, so the array holds only what is missing.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED &&  ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=  PackageManager.PERMISSION_GRANTED){
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        }else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        }else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        }



        if(permissions != null){

            boolean shouldShowRequestPermissionRationale = false;
            // The rationale alert is shown if the system wants a rationale for any one of the
            // missing permissions.
            for(int i=0; i< permissions.length;i++){

                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])){
                    shouldShowRequestPermissionRationale = true;
                }
            }


            // This branch only shows the alert; no permission request is made from here. The
            // stations still load, without the user's location.
            if(shouldShowRequestPermissionRationale){
                AppLogger.getInstance().logPage(this,"shouldShowRequestPermissionRationale?");
                LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                loadingHelper.showAlert(getString(R.string.locationDisabled),getString(R.string.locationDisabledSolution),null,SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                loadStations();

            }else {
                AppLogger.getInstance().logPage(this,"request permission now");
                ActivityCompat.requestPermissions(this, permissions, 0);
            }
        }else{

            // Both permissions are already held, so the user's position may be looked up after
            // loading.
            locationGranted = true;
            loadStations();
        }

    }


    /**
     * Handles request code 0 from checkLocationPermission. Only grantResults[0] is read, which
     * belongs to the first permission in the requested array.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    locationGranted = true;
                    loadStations();

                } else {

                    // The first permission was refused, but the other one may have been granted.
                    // In that case one network fix is taken, and stations load only once it
                    // arrives.
                    LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    LocationListener ll = new LocationListener(){
                        @Override
                        public void onLocationChanged(Location location) {
                            // The camera moves to the fix before loadStations. locationGranted is
                            // still false here, so loadStations will not ask for a location again.
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()),focusZoom));
                            loadStations();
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

                    // For example, if fine is denied but coarse is granted, this branch requests a
                    // single update. If both are denied, stations load at once without location.
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED ||  ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED){
                        // Passing a null Looper delivers the callback on the calling thread, which
                        // is the main thread here.
                        lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, ll, null);
                    } else {
                        loadStations();
                    }


                }
                return;
            }
        }
    }

    /**
     * Fetches the stations (possibly served from ApiClient's cache) behind a loading dialog. On
     * success it draws the pins and then moves the camera; on failure it offers to close the
     * screen or retry.
     */
    @SuppressLint("MissingPermission")
    private void loadStations(){
        // The blue my-location layer needs either location permission. Without one, the map shows
        // no user position.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            map.setMyLocationEnabled(true);
        }

        LoadingHelper loading = new LoadingHelper(MapActivity.this);
        loading.showLoading();
        ApiClient.getInstance().getMotoDataWithCache(new ApiClient.MotoDataCallback() {
            @Override
            public void onMotoDataSuccess(ApiResponse res, ArrayList<ParkingItem> loadedStations) {
                loading.dismissLoading();

                // Stations are stored before classifying, because classifyStations and later
                // camera changes read the stations field.
                stations = loadedStations;
                classifyStations();
                addSelectedItemsToCluster();


                // A launch target wins over the user's position. For example, extras with lat and
                // lng both non-zero zoom straight to that point at focusZoom, and no location
                // lookup is made.
                if(targetLat != 0 && targetLng !=0){
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(targetLat, targetLng),focusZoom));
                }else{
                    AppLogger.getInstance().logPage(MapActivity.this,"try to get user location");
                    try{
                        // locationGranted is set when both permissions were already held at
                        // startup or the first one asked for was granted.
                        if(locationGranted){
                            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                            LocationListener ll = new LocationListener(){
                                @Override
                                public void onLocationChanged(Location location) {
                                    AppLogger.getInstance().logPage(MapActivity.this,"goto user location");
                                    // Only the camera moves here. The camera-change listener then
                                    // reclassifies the stations for the new visible region.
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()),focusZoom));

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


                            // The permission is checked again before requesting the update,
                            // because it could have been revoked since locationGranted was set.
                            if(ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED){
                                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, ll, null);
                            }
                        }else{
                            AppLogger.getInstance().logPage(MapActivity.this,"can not detect user location");
                        }
                    }catch (Exception ex){
                        AppLogger.getInstance().logPage(MapActivity.this,"do not have permission to get the user location");
                    }
                }


            }

            @Override
            public void onMotoDataFailure(int errorCode, String message) {
                loading.dismissLoading();



                LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                // The first listener closes the dialog and the screen. The second calls
                // loadStations again, which shows a new loading dialog and can repeat for as many
                // failures as the user retries.
                loadingHelper.showConfirm(getString(R.string.error), getString(R.string.errorRetry),null,new SweetAlertDialog.OnSweetClickListener(){
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        finish();
                    }
                },null, new SweetAlertDialog.OnSweetClickListener(){
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();

                        loadStations();
                    }
                });
            }
        });

    }


    /**
     * The manager must be assigned before PinRenderer is constructed, because the renderer's
     * constructor passes clusterManager to the superclass.
     */
    private void setupClusterManager() {
        // Initialize the manager with the context and the map.
        clusterManager = new ClusterManager<MarkerItem>(MapActivity.this, map);

        //initialize the renderer
        clusterManager.setRenderer(new PinRenderer());

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MarkerItem>() {
            @Override
            public boolean onClusterClick(Cluster<MarkerItem> cluster) {
                // Zoom in one level on the clicked cluster.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), (float) Math.floor(map.getCameraPosition().zoom + 1)), 300, null);



                // Returning true consumes the click, so no default marker behaviour runs after the
                // zoom.
                return true;
            }
        });

        //here is to track the event when user moves the map
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            // Each camera change rebuilds the markers from scratch, so only stations inside the
            // new visible bounds are pinned. Clearing must come before adding, or the manager
            // would keep the previous region's items.
            @Override
            public void onCameraChange(CameraPosition position) {

                //to classify the stations
                classifyStations();

                //remove existing markers
                clusterManager.clearItems();

                //add markers if pin button is on

                addSelectedItemsToCluster();

            }
        });

        // Marker taps on the map are routed through the cluster manager, which then calls the
        // cluster or cluster-item listener.
        map.setOnMarkerClickListener(clusterManager);

        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {

            @Override
            public boolean onClusterItemClick(ClusterItem item) {

                return handleItemClick((MarkerItem)item);
            }

            // Fetches full details for the tapped pin's placeId and, on a successful result, opens
            // ListDetailActivity with the first returned item serialised to JSON under "data". It
            // returns true at once because the fetch finishes asynchronously.
            public boolean handleItemClick(MarkerItem clickItem){

                AppLogger.getInstance().logPage(MapActivity.this,"item clicked");

                LoadingHelper loading = new LoadingHelper(MapActivity.this);
                loading.showLoading();
                ApiClient.getInstance().getMotoDataById(clickItem.placeId,new ApiClient.MotoDataCallback() {
                    @Override
                    public void onMotoDataSuccess(ApiResponse res, ArrayList<ParkingItem> items) {
                        loading.dismissLoading();

                        // A transport success can still carry a failed result code. Only
                        // KEY_SUCCESS leads to the detail screen; any other code shows the generic
                        // error alert.
                        if (res.result == AppConstants.ResultCode.KEY_SUCCESS) {
                            String itemJson = new Gson().toJson(items.get(0));
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), ListDetailActivity.class);
                            intent.putExtra("data", itemJson);

                            startActivity(intent);
                        } else {
                            AppLogger.getInstance().logPage(MapActivity.this, "get map detail failed");
                            LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                            loadingHelper.showAlert(getString(R.string.error),getString(R.string.errorUnexpected),null,SweetAlertDialog.ERROR_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            });
                        }

                    }

                    @Override
                    public void onMotoDataFailure(int errorCode, String message) {
                        loading.dismissLoading();
                        LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                        loadingHelper.showAlert(getString(R.string.error),getString(R.string.errorUnexpected),null,SweetAlertDialog.ERROR_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                            }
                        });
                    }
                });



                return true;
            }
        });
    }



    /**
     * Rebuilds the six lists from the stations inside the visible region. When stations is null or
     * empty, the lists are left untouched.
     */
    private void classifyStations(){
        if(stations !=null && stations.size()>0){

            mcsItems.clear();
            mcpItems.clear();
            pcsItems.clear();
            pcpItems.clear();
            petrolItems.clear();
            speedingCameraItems.clear();


            // Bounds are read once per pass, from the map projection at the time of the call.
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

            for(int i=0; i<stations.size(); i++){
                ParkingItem station = stations.get(i);

                LatLng station_xy = new LatLng(station.lat,station.lng);
                // Stations outside the visible region get no marker. Stations whose typeId matches
                // none of the six ids are skipped even when visible.
                if(bounds.contains(station_xy)){
                    if(station.typeId == AppConstants.PlaceType.MCS_ID.getId()){
                        MarkerItem mitem = new MarkerItem(station.id,station.lat, station.lng, R.drawable.map_pin_mcs);
                        mcsItems.add(mitem);

                    }else if(station.typeId == AppConstants.PlaceType.MCP_ID.getId()){
                        MarkerItem mitem = new MarkerItem(station.id,station.lat, station.lng, R.drawable.map_pin_mcp);
                        mcpItems.add(mitem);

                    }else if(station.typeId == AppConstants.PlaceType.PCS_ID.getId()){
                        MarkerItem mitem = new MarkerItem(station.id,station.lat, station.lng, R.drawable.map_pin_pcs);
                        pcsItems.add(mitem);
                    }else if(station.typeId == AppConstants.PlaceType.PCP_ID.getId()){
                        MarkerItem mitem = new MarkerItem(station.id,station.lat, station.lng, R.drawable.map_pin_pcp);
                        pcpItems.add(mitem);
                    }else if(station.typeId == AppConstants.PlaceType.PETROL_ID.getId()){
                        MarkerItem mitem = new MarkerItem(station.id,station.lat, station.lng, R.drawable.map_pin_petrol);
                        petrolItems.add(mitem);
                    }else if(station.typeId == AppConstants.PlaceType.SPEEDING_CAMERA_ID.getId()){
                        MarkerItem mitem = new MarkerItem(station.id,station.lat, station.lng, R.drawable.map_pin_speeding_camera);
                        speedingCameraItems.add(mitem);
                    }
                }



            }

        }
    }

    /**
     * Adds the lists of every checked toggle and clusters once at the end. It does not clear
     * first, so callers that rebuild call clusterManager.clearItems beforehand.
     */
    private void addSelectedItemsToCluster(){

        if(mcsToggle.isChecked()){
            clusterManager.addItems(mcsItems);
        }

        if(mcpToggle.isChecked()){
            clusterManager.addItems(mcpItems);
        }

        if(pcsToggle.isChecked()){
            clusterManager.addItems(pcsItems);
        }

        if(pcpToggle.isChecked()){
            clusterManager.addItems(pcpItems);
        }

        if(petrolToggle.isChecked()){
            clusterManager.addItems(petrolItems);
        }

        if(speedingCameraToggle.isChecked()){
            clusterManager.addItems(speedingCameraItems);
        }

        // A single recluster after all additions avoids running a clustering pass for each list.
        clusterManager.cluster();


    }

    //result of the google place search
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Places autocomplete request is handled; other request codes pass through to the
        // superclass call alone.
        if (requestCode == autocompleteRequestCode) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);

                searchBar.setText(place.getName());

                // moveCamera fires the camera-change listener, so the pins are reclassified for
                // the searched area at focusZoom.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), focusZoom));

                //show the ad after a place search
                AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterListAfterSearchInterstitial);

                //add log for search place
                AppLogger.getInstance().logPage(this,"search place:" + place.getName() + " XY:" + place.getLatLng());
                AppLogger.getInstance().logSearch("MapPagePlaceSearch",place.getName().toString());

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                LoadingHelper loadingHelper = new LoadingHelper(MapActivity.this);
                loadingHelper.showAlert(getString(R.string.error),getString(R.string.errorUnexpected),null,SweetAlertDialog.ERROR_TYPE,null);
                // On error the search text is emptied so no stale place name stays in the bar.
                searchBar.setText("");

                //add log for search place
                AppLogger.getInstance().logPage(this,"search place error:" + status);

            } else if (resultCode == RESULT_CANCELED) {

                //add log for search place
                AppLogger.getInstance().logPage(this,"search place canceled");
            }
        }
    }

    /**
     * Draws each item with its own category drawable, and turns clustering off at or above
     * focusZoom.
     */
    private class PinRenderer extends DefaultClusterRenderer<MarkerItem> {

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            // The icon comes from the MarkerItem's drawable resource. It is set after the
            // superclass call so that it overrides the default marker.
            applyMarkerOptions(item, markerOptions);
        }

        public PinRenderer() {
            // Uses the outer map and clusterManager fields, so it may only be built inside
            // setupClusterManager, after both are set.
            super(getApplicationContext(), map, clusterManager);
        }

        protected void applyMarkerOptions(MarkerItem item, MarkerOptions options) {

            //the center of the icon marks the location
            options.icon(BitmapDescriptorFactory.fromResource(item.icon)).anchor(0.5f, 0.5f);



        }

        /**
         * For example, at zoom 16.5 a group of three items draws as one cluster marker, while at
         * 17 or above each item draws on its own. A group of one never clusters.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster<MarkerItem> cluster) {
            // No clustering once zoomed in to the focus level.
            if (currentZoom >= focusZoom) {
                return false;
            }
            return cluster.getSize() > 1;
        }

        @Override
        public void onClustersChanged(Set<? extends Cluster<MarkerItem>> clusters) {
            super.onClustersChanged(clusters);

            // Refreshed from the camera after the superclass has handled the new clusters, so
            // shouldRenderAsCluster reads the zoom recorded at the latest cluster change.
            currentZoom = map.getCameraPosition().zoom;

        }
    }


}
