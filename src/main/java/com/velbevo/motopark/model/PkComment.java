package com.velbevo.motopark.model;

/**
 * One comment on a parking-spot post (pk), as pkparkingComments returns it. String fields
 * default to empty, never null.
 */
public class PkComment {
    public String username = "";	
    public String name = "";
    public String date = "";
    public String comment = "";
}
