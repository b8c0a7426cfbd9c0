package com.velbevo.motopark.model;

/**
 * The parking timer (ticket alert). Times are epoch seconds; duration is the alarm's lead before
 * endTime; date is when the server created it. Kept as Gson JSON by LiveTicketStore.
 */
public class LiveReportTicket {
    public int id = 0;
    public boolean receive = false;
    public long startTime = 0;
    public long endTime = 0;
    public long alarmTime = 0;
    public long duration = 0;
    public String addressE = "";
    public String addressC = "";
    public double mapX = 0;
    public double mapY = 0;
    public String remark = "";
    public long date = 0;
}
