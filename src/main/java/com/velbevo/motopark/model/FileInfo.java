package com.velbevo.motopark.model;

/**
 * Plain data holder whose defaults are empty or zero, never null.
 */
public class FileInfo {
    public String name = "";
    public String path = "";
    public long fileSize = 0;
    public String mimeType = "";
}
