package com.velbevo.motopark.model;

/**
 * One version of a place's record, as dataModifyComparison returns it (the new, the old and the
 * differences). Strings default to empty, since the wizard compares them with "".
 */
public class ModifyRecord {
    public int id = 0;
    public int typeId = 0;
    public int districtId = 0;
    public int oilBrandId = 0;
    public int nops = 0;
    public String titleEnglish = "";
    public String titleChinese = "";
    public String addressEnglish = "";
    public String addressChinese = "";
    public String tel = "";
    public String priceHourly = "";
    public String priceDay = "";
    public String priceNight = "";
    public String priceFullDay = "";
    public String priceMonthly = "";
    public String remark = "";
    public String photo = "";
    public double latitude = 0;
    public double longitude = 0;
}
