package com.velbevo.motopark.model;

/**
 * One live report as getLiveData and liveReportSeen return it. liveType and liveDistrict are the
 * option lists' ids (1-based); date is in epoch seconds.
 */
public class LiveData {
    public int id = 0;
    public String name = "";
    public int liveType = 0;
    public int liveDistrict = 0;
    public String address = "";
    public double mapX = 0;
    public double mapY = 0;
    public String photo = "";
    public String caption = "";
    public int seenCount = 0;
    public int commentCount = 0;
    public long date = 0;
}
