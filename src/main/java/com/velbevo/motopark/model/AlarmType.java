package com.velbevo.motopark.model;

/**
 * One alarm lead of the live-report options, in minutes. Defaults are empty or zero, never null.
 */
public class AlarmType {
	public int id = 0;
	public String name = "";
	public int minutes = 0;
}
