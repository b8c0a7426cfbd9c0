package com.velbevo.motopark.model;

/**
 * The logged-in user as SessionManager keeps it. No initializers: strings start null and
 * numbers start at zero.
 */
public class User {
    public String sessionID;
    public String nickname;
    public String email;
    public String password;
    public int id;
    public double loginTime;
}
