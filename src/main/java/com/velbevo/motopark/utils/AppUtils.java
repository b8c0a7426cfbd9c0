/*
 * Static helpers shared across the app: an email format check, an MD5 hex digest, a seconds clock,
 * aspect-preserving bitmap scaling, soft keyboard hiding, dotted version comparison, relative time
 * text, a rate-prompt event and splitting seconds into hours, minutes and seconds. The class keeps
 * no state. Of these methods, only formatTimeAgo builds on another one here, currentTimeSeconds.
 * Dates and times are formatted in the device's default time zone.
 */
package com.velbevo.motopark.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velbevo.motopark.R;
import com.velbevo.motopark.core.AppLogger;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    public static boolean isValidEmail(String email) {
        String regExpn =
                "^[_A-Za-z0-9-]+"
                        +"(\\."
                        +"[_A-Za-z0-9-]+)*@"
                        +"[A-Za-z0-9]"
                        +"+(\\."
                        +"[A-Za-z0-9]+)*(\\."
                        +"[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(regExpn);
        Matcher matcher = pattern.matcher(email);

        if(matcher.matches())  {

            return true;
        }
        else {

            return false;
        }
    }

    /**
     * Returns 32 lowercase hex characters, or an empty string if the MD5 algorithm is unavailable.
     * The input is encoded with the platform default charset, so non-ASCII text hashes according
     * to that charset.
     */
    public static String md5(String str) {
        MessageDigest MD5;
        try {
            MD5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        MD5.update(str.getBytes());

        byte[] digest = MD5.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff turns the signed byte into 0 to 255: byte -1 gives "ff", and byte
            // 10 gives "a", which the loop pads to "0a".
            String sTemp = Integer.toHexString(0xff & b);
            while (sTemp.length() < 2)
                sTemp = "0" + sTemp;
            sb.append(sTemp);
        }

        return sb.toString();
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms counts as 1 second.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Fits the bitmap inside maxWidth x maxHeight while keeping its aspect ratio, and may enlarge
     * it. The input bitmap is recycled (unless it is returned as it is), so callers must not use it
     * afterwards.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float widthRatio = (float) maxWidth / (float) width;
        float heightRatio = (float) maxHeight / (float) height;

        int finalWidth = width;
        int finalHeight = height;
        // The smaller ratio wins so that both sides fit. Example: 400x200 into 100x100 gives
        // widthRatio 0.25 and heightRatio 0.5, so widthRatio applies and the result is 100x50.
        if (widthRatio > heightRatio) {
            finalWidth = Math.round(width * heightRatio);
            finalHeight = Math.round(height * heightRatio);
        } else {
            finalWidth = Math.round(width * widthRatio);
            finalHeight = Math.round(height * widthRatio);
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                finalWidth,
                finalHeight,
                true);

        // recycle the old bitmap, unless it already had the size and came back itself
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    public static void hideSoftKeyboard(Activity activity) {
        try {
            // Without a focused view there is no window token to pass, so nothing is done.
            View view = activity.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logPage(activity, "can not hide soft keyboard:" + e);
        }
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated parts from the left. Example: "1.2.10" vs
     * "1.2.9" shares two parts, then 10 > 9 gives 1. "1.2" vs "1.2.0" shares every part of the
     * shorter one, so the shorter string is lower and the result is -1. A non-numeric part at the
     * first difference throws NumberFormatException.
     */
    public static int compareVersions(String versionA, String versionB) {
        String[] vals1 = versionA.split("\\.");
        String[] vals2 = versionB.split("\\.");
        int i = 0;
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
            i++;
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * timestamp is in seconds. The text is seconds under 1 minute, minutes under 1 hour, hours
     * plus minutes under 1 day, and otherwise a date. A null context gives an empty string, and a
     * future timestamp gives a negative seconds count in the first branch.
     */
    public static String formatTimeAgo(Context context, long timestamp, boolean withTime) {
        if(context == null) {
            return "";
        }
        long secondsAgo = currentTimeSeconds() - timestamp;

        if (secondsAgo < 60) {
            return String.format(context.getString(R.string.secFormat), secondsAgo);
        } else if (secondsAgo < 3600) {
            long minutes = (long) Math.floor(secondsAgo / 60);
            return String.format(context.getString(R.string.minFormat), minutes);
        } else if (secondsAgo < 86400) {
            // Example: secondsAgo 5000 gives hours 5000/60/60 = 1, and minutes (5000 - 3600)/60.0
            // = 23.3, floored to 23.
            long hours = (long) Math.floor(secondsAgo/60/60);
            long minutes = (long) (Math.floor(secondsAgo - (hours * 60 * 60)) / 60.0);
            return String.format(context.getString(R.string.hourFormat), hours, minutes);
        } else {
            String dateFormat;
            if (withTime) {
                dateFormat = "dd-MM-yyyy HH:mm:ss";
            } else {
                dateFormat = "dd-MM-yyyy";
            }

            try {
                // SimpleDateFormat uses the default locale; the timestamp is multiplied by 1000
                // because Date takes milliseconds.
                DateFormat sdf = new SimpleDateFormat(dateFormat);
                TimeZone tz = TimeZone.getDefault();
                sdf.setTimeZone(tz);
                long milliseconds = timestamp * 1000L;
                return sdf.format(new Date(milliseconds));
            }
            catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * After a successful submission: it counts as a significant event toward the rate-app prompt.
     */
    public static void showFeedbackPrompt(Activity activity) {
        RmpAppirater.userDidSignificantEvent(activity);
    }

    /**
     * Splits a count of seconds, e.g. 3725 gives {1, 2, 5}. A negative duration gives negative
     * parts, since Java's % keeps the sign of the dividend.
     */
    public static long[] splitDuration(long duration) {
        long[] parts = new long[3];
        // Hrs
        parts[0] = duration / 3600;
        // Min
        parts[1] = (duration % 3600) / 60;
        // Sec
        parts[2] = (duration % 3600) % 60;

        return parts;
    }


}
