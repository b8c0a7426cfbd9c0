package com.velbevo.motopark.model;

import java.util.ArrayList;

/**
 * All three lists start empty, so callers can iterate without null checks.
 */
public class LiveReportList {
	public ArrayList<SectionGroups.SectionItem> sections = new ArrayList<>();
	public ArrayList<ReportItem> items = new ArrayList<>();
	public ArrayList<ReplyItem> replies = new  ArrayList<>();
}
