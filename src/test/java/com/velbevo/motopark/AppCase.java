package com.velbevo.motopark;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.velbevo.motopark.core.LiveTicketStore;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.utils.AppUtils;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.pedant.SweetAlert.SweetAlertDialog;
import standin.Host;
import standin.ads.InterstitialAdDialog;
import standin.server.StandInServer;

/**
 * Base of the app's tests: a fresh stand-in server and fresh app singletons (they outlive one
 * test in Robolectric's sandbox), English, and helpers to reach screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    @Before
    public void freshApp() {
        StandInServer.reset();
        SessionManager.getInstance().setCurrentUser(null);
        AccessToken.setCurrentAccessToken(null);
        OptionsManager.getInstance().options.clear();
        LiveTicketStore.getInstance().ticket = null;
        LocaleManager.getInstance().saveLanguage("en");
        // Each app start's Facebook install ping waits for ever on Play services' ad-id service,
        // which never connects here; on AsyncTask's shared pool those waits would in time take
        // every thread, stalling the map's clustering. They wait on a pool of their own instead.
        FacebookSdk.setExecutor(FACEBOOK_TASKS);
    }

    private static final java.util.concurrent.Executor FACEBOOK_TASKS = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "facebook-sdk");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts the app from the launcher and returns the home screen, once it has loaded the option
     * lists that the live-report screens read.
     */
    protected Activity home() {
        Host.launch();
        Activity home = Host.follow();
        Host.waitFor(() -> OptionsManager.getInstance().options.size() == 2);
        return home;
    }

    /** Logs in through the app's login manager, as its auto-login does. */
    protected void login(Activity activity, String email, String password) {
        SessionManager.getInstance().loginWithEmail(activity, email, AppUtils.md5(password), true);
        Host.waitFor(() -> SessionManager.getInstance().isLoggedIn());
    }

    /** The newest SweetAlert dialog on screen, or null. */
    protected SweetAlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog && dialog.isShowing() ? (SweetAlertDialog) dialog : null;
    }

    protected String alertText() {
        return ((TextView) alert().findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
    }

    protected static Activity open(Class<? extends Activity> screen) {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Makes the installed app's versionName this one. */
    protected static void setVersion(String version) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = version;
    }

    /** The showing SweetAlert dialog with this title, or null. */
    protected SweetAlertDialog alert(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog && dialog.isShowing() && title.equals(((TextView) dialog
                    .findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString())) {
                return (SweetAlertDialog) dialog;
            }
        }
        return null;
    }

    /** Interstitials shown since the last call. */
    protected static int interstitials() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof InterstitialAdDialog) count++;
        }
        ShadowDialog.reset();
        return count;
    }

    /** Waits for the next activity the app asks to start (it may first wait for the server). */
    protected Intent awaitStarted() {
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = Host.nextStarted()) != null);
        return next[0];
    }

    /** Turns the device: the screen is made anew from its saved state, as on a rotation; returns the new one. */
    protected static Activity rotate(Activity screen) {
        ActivityController<? extends Activity> controller = ReflectionHelpers.getField(Shadow.extract(screen), "controller");
        controller.recreate();
        Host.idle();
        return controller.get();
    }

    /** The user pulls the screen's list down: its refresh listener runs, as at the end of the gesture. */
    protected static void pullToRefresh(Activity screen) {
        SwipeRefreshLayout pull = screen.findViewById(R.id.swipeRefreshLayout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        Host.idle();
    }

    /** Taps the alert's confirm (right) or cancel (left) button. */
    protected void tapAlert(boolean confirm) {
        alert().findViewById(confirm ? cn.pedant.SweetAlert.R.id.confirm_button : cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Host.idle();
    }
}
