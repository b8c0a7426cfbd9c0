package com.velbevo.motopark.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.AdFreqCap;

import java.util.ArrayList;
import java.util.HashMap;

import standin.ads.BannerAdView;
import standin.ads.InterstitialAdDialog;

/**
 * Eager singleton that shows banners and interstitials on the ad stand-in (standin.ads). An
 * interstitial is capped by the server's frequency cap for its unit: an AdFreqCap whose adUnit is the
 * unit's name allows at most impressions in each window of interval seconds. A unit with no
 * cap is not limited. Impression counts are kept in SharedPreferences.
 */
public class AdManager {

    public enum AdUnit {
        kLaunchAppInterstitial,
        kHomeButtonInterstitial,
        kEnterMapInterstitial,
        kEnterStreetViewInterstitial,
        kEnterListInterstitial,
        kEnterListAfterSearchInterstitial,
        kEnterDetailInterstitial,
        kEnterPkParkingInterstitial,
        kEnterPkParkingDetailInterstitial,
        kPkParkingAfterCommentInterstitial,
        kPkParkingAfterUploadInterstitial,
        kEnterLiveReportListPageInterstitial,
        kEnterLiveReportDetailPageInterstitial,
        kEnterLiveReportAlertPageInterstitial,
        kMapPageBanner,
        kListPageBanner,
        kListDetailBanner,
        kPkParkingPageBanner,
        kPkParkingDetailBanner,
        kPkParkingUploadBanner,
        kLiveReportListPageBanner,
        kLiveReportDetailPageBanner,
        kLiveReportAlertPageBanner
    }

    private static AdManager instance = new AdManager();
    private Context context;
    private HashMap<String, AdFreqCap> freqCaps = new HashMap<String, AdFreqCap>();
    private Activity resumedActivity;
    private AdUnit pendingUnit;

    public static AdManager getInstance() {
        return instance;
    }

    private AdManager() {
    }

    /**
     * Keeps the application context and fetches the frequency caps. Until the caps arrive, or
     * when they cannot be fetched, interstitials are not limited.
     */
    public void init(Context cont) {
        context = cont.getApplicationContext();
        ApiClient.getInstance().getAdsFreqCap(new ApiClient.AdsFreqCapCallback() {
            @Override
            public void onAdsFreqCapSuccess(ApiResponse response, ArrayList<AdFreqCap> dataList) {
                if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                    HashMap<String, AdFreqCap> caps = new HashMap<String, AdFreqCap>();
                    for (AdFreqCap info : dataList)
                        caps.put(info.adUnit, info);
                    freqCaps = caps;
                } else {
                    AppLogger.getInstance().logPage(context, "[ignore] ads freq cap error");
                }
            }

            @Override
            public void onAdsFreqCapFailure(int statusCode, String e) {
                AppLogger.getInstance().logPage(context, "[ignore] ads freq cap error:" + e);
            }
        });
    }

    /**
     * Shows the unit's interstitial unless its cap is reached. It is shown on the activity in
     * front once the current message is done, so a screen that finishes right after asking (the
     * launch screen) hands it to the next screen, and one asking in onCreate shows it when resumed.
     */
    public void showInterstitial(AdUnit unit) {
        if (!isUnderCap(unit))
            return;
        pendingUnit = unit;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showPending();
            }
        });
    }

    /** Called by the Application's lifecycle callbacks: the activity now in front. */
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        showPending();
    }

    public void onActivityPaused(Activity activity) {
        if (resumedActivity == activity)
            resumedActivity = null;
    }

    /** Puts the unit's banner into the container, replacing what it held. */
    public void loadBanner(FrameLayout container, AdUnit unit) {
        container.removeAllViews();
        container.addView(new BannerAdView(container.getContext()));
    }

    private void showPending() {
        if (pendingUnit == null || resumedActivity == null || resumedActivity.isFinishing())
            return;
        countImpression(pendingUnit);
        pendingUnit = null;
        new InterstitialAdDialog(resumedActivity).show();
    }

    private boolean isUnderCap(AdUnit unit) {
        AdFreqCap cap = freqCaps.get(unit.name());
        if (cap == null || context == null)
            return true;
        SharedPreferences prefs = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        long windowStart = prefs.getLong("adCapStart_" + unit.name(), 0);
        if (now() - windowStart >= cap.interval)
            return cap.impressions > 0;
        return prefs.getInt("adCapCount_" + unit.name(), 0) < cap.impressions;
    }

    private void countImpression(AdUnit unit) {
        AdFreqCap cap = freqCaps.get(unit.name());
        if (cap == null || context == null)
            return;
        SharedPreferences prefs = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        long windowStart = prefs.getLong("adCapStart_" + unit.name(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (now() - windowStart >= cap.interval) {
            editor.putLong("adCapStart_" + unit.name(), now());
            editor.putInt("adCapCount_" + unit.name(), 1);
        } else {
            editor.putInt("adCapCount_" + unit.name(), prefs.getInt("adCapCount_" + unit.name(), 0) + 1);
        }
        editor.commit();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
