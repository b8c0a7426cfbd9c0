/*
 * Routes incoming intents to app screens and keeps a push-notification token registered with the
 * server. handleIntent takes a page name from the "gotoPage" extra, but a data URI whose path
 * matches a parking, pkparking or trafficFeed link overrides it. List pages open at once, while
 * detail pages first fetch the record by numeric id through ApiClient and hand its first element,
 * as Gson JSON, to the detail activity under "data". The token, its posted flag and its posted app
 * version live in the "MP_PREFERENCE" shared preferences, and registerPnToken posts the token when
 * it is unposted or was posted for another versionName. init must run before handleIntent or any
 * token method, because they all use the context it stores.
 */
package com.velbevo.motopark.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.activity.ListActivity;
import com.velbevo.motopark.activity.ListDetailActivity;
import com.velbevo.motopark.activity.LiveReportActivity;
import com.velbevo.motopark.activity.LiveReportAlertActivity;
import com.velbevo.motopark.activity.LiveReportDetailActivity;
import com.velbevo.motopark.activity.PkParkingActivity;
import com.velbevo.motopark.activity.PkParkingDetailActivity;
import com.velbevo.motopark.activity.SettingActivity;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.LiveData;
import com.velbevo.motopark.model.ParkingEntry;
import com.velbevo.motopark.model.ParkingItem;

import java.util.ArrayList;

public class DeepLinkHandler {

    /**
     * Eagerly created single instance; with the private constructor, getInstance is the only way
     * to reach it.
     */
    private static DeepLinkHandler instance = new DeepLinkHandler();
    /**
     * Application context stored by init; it is null until then, so any method that uses it throws
     * before init.
     */
    Context context;
    /**
     * Set by onPnTokenReceived, but getPnToken reads the stored preference rather than this field.
     */
    String pnToken;
    /**
     * singleton
     */
    public static DeepLinkHandler getInstance() {
        return instance;
    }

    private DeepLinkHandler(){}

    /**
     * init deep link handler
     */
    public void init(Context context){
        // Keeping the application context means the singleton holds no activity, which is why
        // every activity started here needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        // Retries any pending registration at startup, for example when versionName differs from
        // the version stored with the last successful post.
        registerPnToken();
    }

    public void handleIntent(Intent intent){
        // Each handled intent is also a chance to retry a registration that failed earlier.
        registerPnToken();
        String gotoPage;
        // Starts as "" rather than null so the detail branches can tell that no URI supplied an id
        // and fall back to the "id" extra. If a matching URI lacks an id query parameter,
        // getQueryParameter returns null, so the fallback is skipped and nothing opens.
        String id = "";
        gotoPage = intent.getStringExtra("gotoPage");
        Uri url = intent.getData();
        if (url != null) {

            // Paths match exactly, with or without ".php"; for example ".../parking.php?id=42"
            // yields ListDetail with id "42". Any other path keeps the page named in the extra.
            if (intent.getData().getPath().equals("/parking") || intent.getData().getPath().equals("/parking.php")) {
                gotoPage = "ListDetail";
                id = intent.getData().getQueryParameter("id");
            } else if(intent.getData().getPath().equals("/pkparking") || intent.getData().getPath().equals("/pkparking.php")){
                gotoPage = "PkParkingDetail";
                id = intent.getData().getQueryParameter("id");
            } else if(intent.getData().getPath().equals("/trafficFeed") || intent.getData().getPath().equals("/trafficFeed.php")){
                gotoPage = "LiveReportDetail";
                id = intent.getData().getQueryParameter("id");
            }
        }
        // Without a page name nothing is started, and the intent is left unchanged.
        if (gotoPage != null) {

            if(gotoPage.equals("SettingPage")){
                Intent i = new Intent();
                i.setClass(context, SettingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }

            else if(gotoPage.equals("ListPage")){
                Intent i = new Intent();
                i.setClass(context, ListActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }

            else if(gotoPage.equals("ListDetail")){
                // The URI id wins; the extra is read only when no matching URI set one.
                if("".equals(id)){
                    id = intent.getStringExtra("id");
                }
                if (id != null && !id.equals("")) {
                    // Stays 0 when parsing fails, so "abc" or "12x" sends no request, and "-5"
                    // parses but is rejected by the check below.
                    int parsedId = 0;
                    try {
                        parsedId = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                    }
                    if (parsedId > 0) {
                        // The request is asynchronous; the detail screen opens only from the
                        // callback, after handleIntent has returned.
                        ApiClient.getInstance().getMotoDataById(parsedId, new ApiClient.MotoDataCallback() {
                            @Override
                            public void onMotoDataSuccess(ApiResponse response, ArrayList<ParkingItem> motoData) {
                                // A non-success result code only logs; no screen opens.
                                if (response.result != AppConstants.ResultCode.KEY_SUCCESS) {
                                    AppLogger.getInstance().logPage(context, "get list detail failed");
                                } else {
                                    Gson gson = new Gson();
                                    // Only the first returned item is serialized and passed as a
                                    // JSON string in the "data" extra.
                                    String jsonRes = gson.toJson(motoData.get(0));
                                    Intent i = new Intent();
                                    i.setClass(context, ListDetailActivity.class);
                                    i.putExtra("data", jsonRes);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }
                            }

                            @Override
                            public void onMotoDataFailure(int statusCode, String message) {
                                AppLogger.getInstance().logPage(context, "get list detail failed:" + message);
                            }
                        });
                    }
                }
            }

            else if(gotoPage.equals("PkParkingPage")){
                Intent i = new Intent();
                i.setClass(context, PkParkingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }

            else if(gotoPage.equals("PkParkingDetail")){
                if("".equals(id)){
                    id = intent.getStringExtra("id");
                }
                if (id != null && !id.equals("")) {
                    int parsedId = 0;
                    try {
                        parsedId = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                    }
                    // Same rule as the list detail: only ids above 0 trigger the request.
                    if(parsedId > 0){
                        ApiClient.getInstance().getPkParkingList(parsedId, 0, new ApiClient.PkListCallback() {
                            @Override
                            public void onPkListSuccess(ApiResponse response, ArrayList<ParkingEntry> pklist) {
                                if (response.result != AppConstants.ResultCode.KEY_SUCCESS) {
                                    AppLogger.getInstance().logPage(context, "load scheme pkparking failed");
                                }else{
                                    Gson gson = new Gson();
                                    String jsonRes = gson.toJson(pklist.get(0));
                                    Intent i = new Intent();
                                    i.setClass(context, PkParkingDetailActivity.class);
                                    i.putExtra("data", jsonRes);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }
                            }

                            @Override
                            public void onPkListFailure(int statusCode, String message) {
                                AppLogger.getInstance().logPage(context, "load scheme pkparking failed:" + message);
                            }
                        });
                    }
                }
            }

            else if(gotoPage.equals("LiveReportPage")){
                Intent i = new Intent();
                i.setClass(context, LiveReportActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }

            else if(gotoPage.equals("LiveReportDetail")){
                if("".equals(id)){
                    id = intent.getStringExtra("id");
                }
                if (id != null && !id.equals("")) {
                    int parsedId = 0;
                    try {
                        parsedId = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                    }
                    // Same rule as the other detail pages: only a positive parsed id triggers the
                    // request.
                    if(parsedId > 0){
                        ApiClient.getInstance().getLiveData(parsedId, 0, null, 0, new ApiClient.LiveListCallback() {
                            @Override
                            public void onLiveListSuccess(ApiResponse response, ArrayList<LiveData> liveList) {
                                if (response.result != AppConstants.ResultCode.KEY_SUCCESS) {
                                    AppLogger.getInstance().logPage(context, "load scheme pkparking failed");
                                }else{
                                    Gson gson = new Gson();
                                    String jsonRes = gson.toJson(liveList.get(0));
                                    Intent i = new Intent();
                                    i.setClass(context, LiveReportDetailActivity.class);
                                    i.putExtra("data", jsonRes);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }
                            }

                            @Override
                            public void onLiveListFailure(int statusCode, String message) {
                                AppLogger.getInstance().logPage(context, "load scheme pkparking failed:" + message);
                            }
                        });
                    }
                }
            }

            else if(gotoPage.equals("LiveReportAlertPage")){
                Intent i = new Intent();
                i.setClass(context, LiveReportAlertActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }

            // Runs for any non-null page name, recognized or not, after the requests above have
            // been issued with their own copy of the id. Passing the same Intent object again then
            // finds gotoPage "" and a null URI, so it navigates nowhere.
            clearGotoPage(intent);

        }
    }

    /**
     * refresh token
     */
    public void onPnTokenReceived(final String token) {

        // token must not be null; an empty token is ignored and leaves the stored values as they
        // were.
        final SharedPreferences pref = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        // got token from pn service
        if (!token.equals("")) {
            pnToken = token;
            AppLogger.getInstance().logPage(context, "pn got the token");
            // save token
            editor.putString("pn_token", token);
            // set posted status to false
            editor.putBoolean("pn_token_posted", false);
            // clear post version info
            editor.putString("pn_token_version", "");
            // commit writes synchronously before registerPnToken reads the same preferences.
            editor.commit();
            // try do register
            registerPnToken();
        }
    }


    /**
     * register token
     */
    public void registerPnToken(){
        final SharedPreferences pref = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        try{
            // getPackageInfo can throw when the package is not found; the catch below only logs
            // it.
            final String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Posts only when a token is stored and either it was never posted or it was posted
            // under another version. For example, posted true with version "1.2" while the app
            // reports "1.3" posts again; posted true with "1.3" does nothing.
            if(!pref.getString("pn_token", "").equals("") && (!pref.getBoolean("pn_token_posted", false) || !pref.getString("pn_token_version", "").equals(appVersion))){
                ApiClient.getInstance().postNotification(appVersion, pref.getString("pn_token", ""), new ApiClient.ResultCallback() {
                    @Override
                    public void onResultSuccess(ApiResponse response) {
                        AppLogger.getInstance().logPage(context, "pn register success");
                        // The posted flag and version are written only on success, so after a
                        // failure the next init, intent or token refresh tries again.
                        editor.putBoolean("pn_token_posted", true);
                        editor.putString("pn_token_version", appVersion);
                        editor.commit();
                    }

                    @Override
                    public void onResultFailure(int statusCode, String message) {
                        AppLogger.getInstance().logPage(context, "pn register failed " + message);
                    }
                });
            }
        } catch (Exception e){
            AppLogger.getInstance().logPage(context, "pn register exception " + e);
        }
    }

    /**
     * remove extra params
     */
    private void clearGotoPage(Intent intent){
        // Overwrites rather than removes the extra, so later reads get "" instead of the old page
        // name.
        intent.putExtra("gotoPage", "");
        intent.setData(null);
    }

    /**
     * get current token from local store
     */
    public String getPnToken(){

        final SharedPreferences pref = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);

        // Returns "" when no token has been saved yet.
        return pref.getString("pn_token", "");
    }
}
