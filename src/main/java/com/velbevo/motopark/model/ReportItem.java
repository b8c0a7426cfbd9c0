package com.velbevo.motopark.model;

/**
 * Plain data holder whose defaults are empty or zero, never null.
 */
public class ReportItem {
	public int reportId = 0;
	public String location = "";
	public String detail = "";
}
