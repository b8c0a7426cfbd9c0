/*
 * Robolectric tests of the home screen and the navigation bar it shares with settings. They check
 * that each home grid cell, and each parking kind in the first cell's submenu, starts the expected
 * screen with the expected map pin flag. They check what the settings and logo buttons start, the
 * confirm step while an edit is pending, and the interstitial ad count. They also check that the
 * update, news and rate prompts show only under their conditions, with version strings compared
 * through AppUtils.compareVersions.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.velbevo.motopark.activity.DataModifySearchActivity;
import com.velbevo.motopark.activity.IndexActivity;
import com.velbevo.motopark.activity.ListActivity;
import com.velbevo.motopark.activity.LiveReportActivity;
import com.velbevo.motopark.activity.LiveReportAlertActivity;
import com.velbevo.motopark.activity.MapActivity;
import com.velbevo.motopark.activity.PkParkingActivity;
import com.velbevo.motopark.activity.SettingActivity;
import com.velbevo.motopark.core.ExitHandler;
import com.velbevo.motopark.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

public class HomeTest extends AppCase {

    private static View cell(Activity home, int index) {
        // getChildAt works on the laid-out grid, so index is a child position and only laid-out
        // cells can be reached.
        return ((GridView) home.findViewById(R.id.gridMenu)).getChildAt(index).findViewById(R.id.btnMenuItem);
    }

    /**
     * With a null flag only the started class is checked; otherwise the flag extra must be true
     * and pin_show_all_selected false, whose default of true makes a missing extra fail.
     */
    private static void assertOpens(Class<?> screen, String flag) {
        Intent next = Host.nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        if (flag != null) {
            assertTrue(flag, next.getBooleanExtra(flag, false));
            assertFalse(next.getBooleanExtra("pin_show_all_selected", true));
        }
    }

    @Test
    public void everyHomeCellOpensWhatItNames() {
        Activity home = home();
        // The first cell opens a submenu dialog fragment instead of a screen; idling lets it show
        // before its dialog is read.
        cell(home, 0).performClick();
        Host.idle();
        Dialog chooser = ((DialogFragment) home.getFragmentManager().findFragmentByTag("SubmenuDialog")).getDialog();
        int[] kinds = {R.id.btnMcs, R.id.btnMcp, R.id.btnPcs, R.id.btnPcp};
        String[] flags = {"pin_mcs_selected", "pin_mcp_selected", "pin_pcs_selected", "pin_pcp_selected"};
        // The same chooser dialog is tapped for all four kinds, each starting the map with its own
        // pin flag.
        for (int i = 0; i < kinds.length; i++) {
            chooser.findViewById(kinds[i]).performClick();
            assertOpens(MapActivity.class, flags[i]);
        }
        // Entries follow the grid from the second cell on, and a null flag means only the screen
        // is checked.
        Object[][] cells = {{MapActivity.class, "pin_petrol_selected"}, {MapActivity.class, "pin_speedingCamera_selected"},
                {ListActivity.class, null}, {MapActivity.class, null}, {PkParkingActivity.class, null},
                {DataModifySearchActivity.class, null}, {LiveReportActivity.class, null}, {LiveReportAlertActivity.class, null}};
        for (int i = 0; i < cells.length; i++) {
            // i + 1 skips cell 0, the submenu checked above.
            cell(home, i + 1).performClick();
            assertOpens((Class<?>) cells[i][0], (String) cells[i][1]);
        }
    }

    @Test
    public void navBarOpensSettingsAndLogoGoesHomeEachWithItsAd() {
        Activity home = home();
        // Opening home counts one interstitial ad from the launch.
        assertEquals("launch ad", 1, interstitials());
        home.findViewById(R.id.btnSetting).performClick();
        Activity settings = Host.follow();
        assertTrue(settings instanceof SettingActivity);
        settings.findViewById(R.id.btnSetting).performClick();
        // Tapping settings while already on settings starts nothing.
        assertNull("settings does not open itself again", Host.nextStarted());

        settings.findViewById(R.id.btnLogo).performClick();
        Intent next = Host.nextStarted();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        // The logo goes home with FLAG_ACTIVITY_CLEAR_TOP set and finishes the settings screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        Host.start(next);
        // After home is started from the logo, the ad count again reads 1.
        assertEquals("home button ad", 1, interstitials());
    }

    @Test
    public void navBarAsksFirstWhileAnEditIsPending() {
        Activity settings = open(SettingActivity.class);
        // The flag lives on a shared singleton, so the finally block resets it even when an
        // assertion fails, keeping it from leaking into later tests.
        ExitHandler.getInstance().setExitPending(true);
        try {
            // With an edit pending, the settings button shows the exit alert with the
            // completedFirst text, and confirming it only dismisses it.
            settings.findViewById(R.id.btnSetting).performClick();
            assertNotNull(alert(settings.getString(R.string.exit)));
            assertEquals(settings.getString(R.string.completedFirst), alertText());
            tapAlert(true);

            settings.findViewById(R.id.btnLogo).performClick();
            // Cancelling the alert from the logo starts nothing and leaves the edit pending.
            tapAlert(false);
            assertNull("cancel stays", Host.nextStarted());
            assertTrue(ExitHandler.getInstance().isExitPending());

            settings.findViewById(R.id.btnLogo).performClick();
            // Confirming leaves for home and clears the pending flag.
            tapAlert(true);
            assertEquals(IndexActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
            assertFalse(ExitHandler.getInstance().isExitPending());
        } finally {
            ExitHandler.getInstance().setExitPending(false);
        }
    }

    @Test
    public void updateDialogOnlyWhenTheServerIsNewer() {
        // A local version of 0.9 is older than the server's, so the update alert appears.
        setVersion("0.9");
        Activity home = home();
        Host.waitFor(() -> alert(home.getString(R.string.newVersion)) != null);
        tapAlert(true);
        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Confirming opens the store page through a market URI carrying the app's package name.
        assertEquals("market://details?id=com.velbevo.motopark", store.getDataString());

        setVersion("1.0");
        // Clearing the dialog record lets alert() see only the dialogs of the fresh launch.
        ShadowDialog.reset();
        Activity again = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The stored forceUpdateFreqCap value becoming positive shows the version check has
        // finished, so the missing alert is not just a slow reply.
        Host.waitFor(() -> again.getSharedPreferences("MP_PREFERENCE", 0).getLong("forceUpdateFreqCap", 0) > 0);
        assertNull(alert(again.getString(R.string.newVersion)));
    }

    @Test
    public void versionCompare() {
        // Parts are compared as numbers, so 9 is less than 10, a missing part counts as smaller,
        // and the result is -1, 0 or 1.
        assertEquals(-1, AppUtils.compareVersions("1.0", "1.1"));
        assertEquals(-1, AppUtils.compareVersions("1.9", "1.10"));
        assertEquals(-1, AppUtils.compareVersions("1.0", "1.0.1"));
        assertEquals(0, AppUtils.compareVersions("1.0", "1.0"));
        assertEquals(1, AppUtils.compareVersions("2.0", "1.12"));
    }

    @Test
    public void newsShowsOncePerVersion() {
        Activity home = home();
        String news = home.getString(R.string.news);
        assertNotNull(alert(news));
        // Confirming the news alert records it as seen for this version.
        alert(news).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Host.idle();

        ShadowDialog.reset();
        // A fresh home screen at the same version must not show the news again.
        Robolectric.buildActivity(IndexActivity.class).setup();
        assertNull(alert(news));
    }

    @Test
    public void ratePromptAfterTenLaunches() {
        // Eleven fresh launches are made, and only the tenth may show the rate prompt.
        for (int launch = 1; launch <= 11; launch++) {
            ShadowDialog.reset();
            Robolectric.buildActivity(IndexActivity.class).setup();
            Host.idle();
            AlertDialog prompt = null;
            // The last showing AlertDialog among the recorded dialogs is taken as the rate prompt.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) prompt = (AlertDialog) dialog;
            }
            assertEquals("launch " + launch, launch == 10, prompt != null);
            if (prompt != null) {
                // Declining dismisses the prompt, so the later launches run without it.
                prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                Host.idle();
            }
        }
    }
}
