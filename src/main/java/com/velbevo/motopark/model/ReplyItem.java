package com.velbevo.motopark.model;

/**
 * Plain data holder whose defaults are empty or zero, never null.
 */
public class ReplyItem {
	public int replyId = 0;
	public String content = "";
	public int likes = 0;
}
