package com.velbevo.motopark.model;

/**
 * One ad unit's frequency cap, as getAdsFreqCap returns it: at most impressions in each window
 * of interval seconds. Defaults are empty or zero, never null.
 */
public class AdFreqCap {
    public String adUnit = "";
    public int impressions = 0;
    public long interval = 0;
}
