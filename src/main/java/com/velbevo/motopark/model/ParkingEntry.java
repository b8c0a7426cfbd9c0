package com.velbevo.motopark.model;

/**
 * One parking-spot post (pk) with its counters, as pkparkingList and pkparkingDislike return it.
 */
public class ParkingEntry {
    public int id = 0;
    public String username = "";
    public String name = "";
    public String date = "";
    public String photo = "";
    public String extraDescription = "";
    public int dislikeCount = 0;
    public int commentCount = 0;
}
