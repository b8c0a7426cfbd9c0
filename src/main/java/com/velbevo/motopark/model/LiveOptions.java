package com.velbevo.motopark.model;

import java.util.ArrayList;

/**
 * The live-report option lists of one language. All three lists start empty, so callers can
 * iterate without null checks.
 */
public class LiveOptions {
	public ArrayList<SelectOptions.Option> types = new ArrayList<>();
	public ArrayList<LiveDistrict> districts = new ArrayList<>();
	public ArrayList<AlarmType> alarmTypes = new  ArrayList<>();
}
