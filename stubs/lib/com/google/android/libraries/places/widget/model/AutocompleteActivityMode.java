// Stand-in for the Google Places SDK's autocomplete display mode (see api/Places.java for why).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
