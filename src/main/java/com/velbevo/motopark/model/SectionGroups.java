package com.velbevo.motopark.model;

import java.util.ArrayList;

/**
 * All three groups start as empty lists, so iteration needs no null checks.
 */
public class SectionGroups {
	public ArrayList<SectionGroups.SectionItem> pinned = new ArrayList<>();
	public ArrayList<SectionGroups.SectionItem> recent = new ArrayList<>();
	public ArrayList<SectionGroups.SectionItem> archived  = new ArrayList<>();

	public static class SectionItem {
		public int type = 0;
		public String label = "";
	}

}
