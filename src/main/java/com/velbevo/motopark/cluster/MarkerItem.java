package com.velbevo.motopark.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Immutable cluster item. Position is fixed at construction, title and snippet are always empty,
 * and placeId and icon (the pin's drawable resource) are exposed as public final fields.
 */
public class MarkerItem implements ClusterItem {
    private final LatLng position;
    private final String title;
    private final String snippet;
    public final int placeId;
    public final int icon;
    public MarkerItem(int id, double lat, double lng, int icon) {
        title = "";
        snippet = "";
        position = new LatLng(lat, lng);
        this.icon = icon;
        placeId = id;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }



}
