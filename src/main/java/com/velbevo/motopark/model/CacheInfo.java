package com.velbevo.motopark.model;

/**
 * Plain data holder whose defaults are empty or zero, never null.
 */
public class CacheInfo {
    public String key = "";
    public int size = 0;
    public long timestamp = 0;
}
