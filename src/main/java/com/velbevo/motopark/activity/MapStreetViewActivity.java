/*
 * Shows a Street View panorama at a parking item passed in as JSON. onCreate parses the "data"
 * extra into a ParkingItem, asks the fragment for its panorama, and shows an interstitial.
 * onStreetViewPanoramaReady then places the panorama at the item's lat and lng and turns it to the
 * item's mapHeading.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.model.ParkingItem;

public class MapStreetViewActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {
    ParkingItem place = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_street_view);

        // place is read from the extras on every creation, a rotation's too.
        // onStreetViewPanoramaReady dereferences it, so the "data" extra is required.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Gson fills ParkingItem fields by matching JSON names. Only lat, lng and mapHeading
            // are used later.
            place = new Gson().fromJson(extras.getString("data"), ParkingItem.class);
        }

        AppLogger.getInstance().logMessage("MapStreetViewActivity");
        StreetViewPanoramaFragment streetViewPanoramaFragment =
                (StreetViewPanoramaFragment) getFragmentManager()
                        .findFragmentById(R.id.streetviewpanorama);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);

        // This runs on every onCreate, so a recreated screen shows the interstitial again.
        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterStreetViewInterstitial);

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        panorama.setPosition(new LatLng(place.lat, place.lng));
        // Zoom and tilt are copied from the panorama's current camera, so only the bearing
        // changes. mapHeading is cast to float for the builder.
        StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
                .zoom(panorama.getPanoramaCamera().zoom)
                .tilt(panorama.getPanoramaCamera().tilt)
                .bearing((float)place.mapHeading)
                .build();
        // The turn to the item's heading animates over 2000 milliseconds.
        panorama.animateTo(camera, 2000);
    }
}
