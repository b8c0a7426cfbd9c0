package com.velbevo.motopark.model;

/**
 * Live-report notification settings of this device's push token. Times are epoch seconds.
 */
public class LiveNotificationSetting {
    public int id = 0;
    public int notificationId = 0;
    public boolean comment = false;
    public boolean toggleType1 = false;
    public boolean toggleType2 = false;
    public boolean toggleType3 = false;
    public boolean toggleType5 = false;
    public boolean toggleType6 = false;
    public long notificationStartTime = 0;
    public long notificationEndTime = 0;
    public long lastUpdate = 0;
}
