/*
 * Checks two app-wide services once the home screen has started: AdManager's interstitial caps and
 * banner placement, and OptionsManager's option lists with their file cache. Both depend on server
 * answers, so each test waits on Host.waitFor before it acts or asserts.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.model.LiveOptions;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import standin.Host;
import standin.ads.BannerAdView;

public class ServicesTest extends AppCase {

    /** The caps the server gave AdManager (fetched when the app starts). */
    private static void awaitAdCaps() throws Exception {
        // freqCaps is private, so it is read by reflection; a kEnterListInterstitial key means the
        // server's caps have arrived.
        Field caps = AdManager.class.getDeclaredField("freqCaps");
        caps.setAccessible(true);
        Host.waitFor(() -> {
            try {
                return ((Map<?, ?>) caps.get(AdManager.getInstance())).containsKey("kEnterListInterstitial");
            } catch (IllegalAccessException e) {
                // Rethrown as a RuntimeException, which Host.waitFor treats as not yet holding and
                // keeps as the cause of a timeout.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void interstitialsKeepTheServersCapAndBannersFillTheirPlace() throws Exception {
        Activity home = home();
        awaitAdCaps();
        // The counts asserted below, 2 and then 3 rather than 5, show that each call counts only
        // since the previous one, so this call discards any interstitials shown at start.
        interstitials();
        for (int i = 0; i < 3; i++) {
            AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterDetailInterstitial);
            Host.idle();
        }
        assertEquals("kEnterDetailInterstitial: 2 per 1800 s", 2, interstitials());
        for (int i = 0; i < 3; i++) {
            AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterLiveReportDetailPageInterstitial);
            Host.idle();
        }
        assertEquals("no cap", 3, interstitials());

        FrameLayout place = new FrameLayout(home);
        // The placeholder child lets the check below show that the banner replaces what the place
        // held, rather than being added beside it.
        place.addView(new TextView(home));
        AdManager.getInstance().loadBanner(place, AdManager.AdUnit.kListPageBanner);
        assertEquals(1, place.getChildCount());
        assertTrue(place.getChildAt(0) instanceof BannerAdView);
    }

    @Test
    public void homeFetchesTheOptionListsAndKeepsThemWhileUnchanged() throws Exception {
        Activity home = home();
        File cache = new File(home.getFilesDir(), "optionsData.json");
        Host.waitFor(() -> cache.exists() && OptionsManager.getInstance().options.size() == 2);
        LiveOptions english = OptionsManager.getInstance().options.get("e");
        assertEquals("Traffic Jam", english.types.get(1).label);
        assertEquals("塞車", OptionsManager.getInstance().options.get("c").types.get(1).label);
        assertEquals("Central and Western", english.districts.get(0).name);
        assertTrue(english.alarmTypes.get(0).minutes > 0);

        // Unreadable cache content plus a cleared in-memory map forces loadOptions to fetch again.
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write("stale".getBytes());
        }
        OptionsManager.getInstance().options.clear();
        OptionsManager.getInstance().loadOptions(home);
        Host.waitFor(() -> OptionsManager.getInstance().options.size() == 2); // a stale cache is replaced

        Host.waitFor(() -> home.getSharedPreferences("MP_PREFERENCE", 0).getLong("forceUpdateFreqCap", 0) > 0); // quiet now
        // A known modification time shows whether the file gets rewritten; an unchanged time means
        // the cache was kept.
        assertTrue(cache.setLastModified(1000000));
        OptionsManager.getInstance().loadOptions(home);
        Host.waitFor(() -> String.valueOf(com.b.a.a_2.lastLog).endsWith("no need update"));
        assertEquals("the server's unchanged answer keeps the cache", 1000000, cache.lastModified());
        assertEquals(2, OptionsManager.getInstance().options.size());
    }
}
