// Stand-in for the Google Places SDK entry point. The real SDK is only served at a version whose
// resources our aapt cannot link; this one keeps the key and the result language, and the
// autocomplete stand-in (widget.AutocompleteActivity) refuses to search until it is initialised.
package com.google.android.libraries.places.api;

import android.content.Context;

import java.util.Locale;

public class Places {
    private static String apiKey;
    private static Locale locale;

    public static void initialize(Context context, String apiKey, Locale locale) {
        Places.apiKey = apiKey;
        Places.locale = locale;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    /** The language results are given in; null means the device's. */
    public static Locale getLocale() {
        return locale;
    }
}
