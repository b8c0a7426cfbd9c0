package com.velbevo.motopark.model;

/**
 * One district of the live-report options. Defaults are empty or zero, never null.
 */
public class LiveDistrict {
	public int id = 0;
	public String name = "";
	public String code = "";
}
