// Stand-in for the Google Places SDK's autocomplete intents (see api/Places.java for why). The
// intent starts the stand-in search screen AutocompleteActivity, whose result carries the chosen
// place, or a Status on error.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Packs field names and bias corners into an intent for AutocompleteActivity and reads the chosen
 * name and position, or a Status, from its result.
 */
public class Autocomplete {
    static final String EXTRA_FIELDS = "places.fields";
    static final String EXTRA_BIAS_SW = "places.biasSouthwest";
    static final String EXTRA_BIAS_NE = "places.biasNortheast";
    static final String EXTRA_NAME = "places.name";
    static final String EXTRA_LAT_LNG = "places.latLng";
    static final String EXTRA_STATUS = "places.status";

    public static class IntentBuilder {
        private final List<Place.Field> fields;
        private RectangularBounds locationBias;

        /**
         * Mode is ignored, unlike the Places SDK, where it picks fullscreen or overlay.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = fields;
        }

        public IntentBuilder setLocationBias(RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public Intent build(Context context) {
            ArrayList<String> names = new ArrayList<String>();
            for (Place.Field field : fields) {
                names.add(field.name());
            }
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putStringArrayListExtra(EXTRA_FIELDS, names);
            if (locationBias != null) {
                intent.putExtra(EXTRA_BIAS_SW, locationBias.getSouthwest());
                intent.putExtra(EXTRA_BIAS_NE, locationBias.getNortheast());
            }
            return intent;
        }
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_NAME), (LatLng) intent.getParcelableExtra(EXTRA_LAT_LNG));
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }
}
