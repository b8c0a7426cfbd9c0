package com.velbevo.motopark.model;

/**
 * Plain data holder whose defaults are empty or zero, never null.
 */
public class ReportSummary {
	public int status = 0;
	public String title = "";
	public String body = "";
	public String author = "";
}
