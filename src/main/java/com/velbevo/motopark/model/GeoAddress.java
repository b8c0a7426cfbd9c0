package com.velbevo.motopark.model;

/**
 * A looked-up address of a point, in one language ("e" or "c"). address and route start empty,
 * since the geocoding parser appends to them.
 */
public class GeoAddress {
    public String language = "";
    public String district = "";
    public String country = "";
    public String neighborhood = "";
    public String route = "";
    public String address = "";
    public double latitude = 0;
    public double longitude = 0;
}
