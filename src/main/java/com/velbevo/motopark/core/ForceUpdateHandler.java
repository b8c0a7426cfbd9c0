/*
 * Asks ApiClient for the latest published version and compares it with the installed versionName.
 * If the installed one is older, it shows a dialog that opens the store listing. A timestamp in
 * the MP_PREFERENCE store limits checks to one per 300 seconds. The timestamp is written only
 * after an up-to-date result, so an outdated install, a non-success result or a request failure
 * leads to a new request on the next init(). Errors are only logged through AppLogger.logPage.
 */
package com.velbevo.motopark.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.utils.AppUtils;

public class ForceUpdateHandler {

    private static ForceUpdateHandler instance = new ForceUpdateHandler();
    /**
     * Preference key holding the epoch seconds of the last check that found the app up to date.
     */
    private String freqCapKey = "forceUpdateFreqCap";

    public static ForceUpdateHandler getInstance(){
        return instance;
    }

    private ForceUpdateHandler(){
    }

    public void init(final Context context) {

        SharedPreferences prefs = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        // freq cap check
        Long lastCheck = Long.valueOf(0);
        // A failed read, for example a value stored under another type, leaves lastCheck at 0, so
        // the check still runs.
        try {
            lastCheck = prefs.getLong(freqCapKey, 0);
        } catch (Exception e) {}
        // The check runs when there is no timestamp, or when more than 300 seconds
        // have passed since the last up-to-date result.
        if (lastCheck == null || lastCheck.longValue() == 0 || AppUtils.currentTimeSeconds() - lastCheck > 300) {
            ApiClient.getInstance().getForceUpdate(new ApiClient.ForceUpdateCallback() {

                @Override
                public void onForceUpdateSuccess(ApiResponse resp, String latestVersion, final String packageName) {

                    if (resp.result == AppConstants.ResultCode.KEY_SUCCESS) {

                        // If the package info cannot be read, "0" is compared instead of the real
                        // version.
                        String currentVersion = "0";
                        try {
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            currentVersion = pInfo.versionName;
                        }
                        catch (Exception e) {}

                        AppLogger.getInstance().logPage(context,"current version:" +currentVersion + " latestVersion:" + latestVersion);

                        // Only a result of -1 shows the dialog; any other result records the
                        // timestamp and starts the 300-second cap.
                        if (AppUtils.compareVersions(currentVersion, latestVersion) == -1) { //need force update
                            showUpdateDialog(context,packageName);
                        }
                        else {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong(freqCapKey, AppUtils.currentTimeSeconds());
                            // commit() writes the timestamp synchronously before the callback
                            // returns.
                            editor.commit();
                        }

                    }
                    else {
                        // A non-success result writes no timestamp, so the next init() sends the
                        // request again.
                        AppLogger.getInstance().logPage(context,"[ignore] check force udpate error");
                    }
                }

                @Override
                public void onForceUpdateFailure(int statusCode, String errorResponse) {
                    AppLogger.getInstance().logPage(context,"[ignore] check force udpate error:" + errorResponse);
                }
            });
        }
    }

    private void showUpdateDialog(final Context context, final String packageName) {
        // The packageName used for the store links comes from the server response, not from the
        // installed app's own package.
        new LoadingHelper(context).showAlert(context.getString(R.string.newVersion), context.getString(R.string.gotoDownload), null, SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                try
                {
                    // present play market application for user to update
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + packageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    // open browser if it doesn't have a play market app
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
    }
}
