/*
 * Sets up the app's shared singletons once per process and then watches the lifecycle of every
 * activity in the app. onCreate initialises the logger, locale, API client and ad manager,
 * registers itself for activity callbacks, starts the social SDK and its event logging, and then
 * the deep-link handler and ticket store. On Android 8 and later it also creates a high-importance
 * notification channel with id "Info", named from app_name. Afterwards the callbacks log each
 * activity's creation and destruction, forward resume and pause to the ad manager, and run an
 * automatic login attempt on every resume.
 */
package com.velbevo.motopark.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.DeepLinkHandler;
import com.velbevo.motopark.core.LiveTicketStore;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;

public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("eee", "onCreate: here?");

        AppLogger.getInstance().init(this);
        LocaleManager.getInstance().init(this);
        ApiClient.getInstance().init(this);
        AdManager.getInstance().init(this);
        registerActivityLifecycleCallbacks(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        DeepLinkHandler.getInstance().init(this);
        LiveTicketStore.getInstance().init(this);
        // The push and parking-timer notifications are posted on this channel (Android 8+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Creating a channel whose id already exists does not
            // add a second one, so this call can run on every process start.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("Info", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("eee", "onConfigurationChanged: here?");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Together with the destroyed callback, this logs a creation and destruction entry for
        // every activity in the app.
        AppLogger.getInstance().logPage(activity, "Application onActivityCreated");
    }



    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // This runs for every activity that resumes, not just the first. Each return to any screen
        // therefore reaches the ad manager and makes a fresh autoLogin attempt.
        AdManager.getInstance().onActivityResumed(activity);
        SessionManager.getInstance().autoLogin(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Paired with the resume call, so the ad manager sees both edges for each activity.
        AdManager.getInstance().onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppLogger.getInstance().logPage(activity, "Application onActivityDestroyed");
    }
}
