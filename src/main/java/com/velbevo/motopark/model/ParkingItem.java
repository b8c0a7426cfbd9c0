package com.velbevo.motopark.model;

/**
 * One parking place, petrol station or speed camera as getMotoData returns it. Strings default
 * to empty, never null, since the detail screen calls equals and trim on them.
 */
public class ParkingItem {
    public int id = 0;
    public String title = "";
    public int typeId = 0;
    public String district = "";
    public String photo = "";
    public int parkingSpaces = 0;
    public String petrol = "";
    public String address = "";
    public String typeName = "";
    public String priceHourly = "";
    public String priceDay = "";
    public String priceNight = "";
    public String priceFullDay = "";
    public String priceMonthly = "";
    public String tel = "";
    public String remarks = "";
    public String addAdmin = "";
    public String addDate = "";
    public int editCount = 0;
    public String editAdmin = "";
    public String editDate = "";
    public double lat = 0;
    public double lng = 0;
    public double mapHeading = 0;
    public double mapPitch = 0;
    public double mapFov = 0;
}
