package com.velbevo.motopark.model;

/**
 * One comment on a live report, as liveReportComments returns it; date is in epoch seconds.
 * Defaults are empty or zero, never null.
 */
public class LiveComment {
    public String username = "";
    public String name = "";
    public long date = 0;
    public String comment = "";
}
