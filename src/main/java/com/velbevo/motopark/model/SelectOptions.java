package com.velbevo.motopark.model;

import java.util.ArrayList;

/**
 * The choices of the parking type, petrol brand and district selectors, as getSelectObject
 * returns them. All three lists start empty, so iteration needs no null checks.
 */
public class SelectOptions {
	public ArrayList<SelectOptions.Option> types = new ArrayList<>();
	public ArrayList<SelectOptions.Option> petrolBrands = new ArrayList<>();
	public ArrayList<SelectOptions.Option> districts  = new ArrayList<>();

	public static class Option {
		public int id = 0;
		public String label = "";
	}

}
