package com.velbevo.motopark.model;

/**
 * Plain data holder whose string fields default to empty, never null.
 */
public class UserInfo {
    public String nickname = "";	
    public String avatarUrl = "";
    public String phone = "";
    public String region = "";
}
