package com.velbevo.motopark.model;

/**
 * One past version in a place's edit history, as dataModifyHistory returns it. Defaults are
 * empty or zero, never null.
 */
public class HistoryEntry {
	public int historyId = 0;
	public String displayName = "";
	public String title = "";
	public String date = "";
}
