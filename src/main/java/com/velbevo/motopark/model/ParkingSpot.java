package com.velbevo.motopark.model;

/**
 * No initializers: strings start null and numbers start at zero.
 */
public class ParkingSpot {
    public String zone;
    public String district;
    public String address;
    public String phone;
    public int spaceCount;
    public double distance;
}
