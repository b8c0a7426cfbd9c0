/*
 * A single shared instance sends app events to Firebase Analytics and also passes them to calls in
 * the com.b.a packages. init() must run first, because the logging methods call the analytics
 * field directly. Each logging method builds a Bundle of string parameters, logs one Firebase
 * event, and then records a matching entry through the second set of calls.
 */
package com.velbevo.motopark.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.b.a.a.ac;
import com.b.a.a.p;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AppLogger {
    /**
     * Eagerly created, so getInstance() never returns null.
     */
    private static AppLogger instance = new AppLogger();
    private FirebaseAnalytics analytics;

    private AppLogger(){
        Log.i("MotoPark", "AnalyticsHandler: constructor");
    }

    public static AppLogger getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The FirebaseAnalytics instance is created once and built from the application context,
        // so the singleton keeps no activity; the call on the next line runs on every init().
        if (analytics == null)
            analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        c.a.a.a.c_2.a(context.getApplicationContext(), new com.b.a.a_2());
    }

    public void logMessage(String s) {
    }

    public void logLogin(int userId, String email, String nickname){
        if (analytics == null)
            Log.e("MotoPark","loadPage: handler did not init");

        Bundle params = new Bundle();
        // The numeric id is stored as a string under the key "userID".
        params.putString("userID",String.valueOf(userId));

        analytics.logEvent("login", params);
        com.b.a.a_2.e();
        com.b.a.a_2.b(String.valueOf(userId));
        com.b.a.a_2.e();
        com.b.a.a_2.d(email);
        com.b.a.a_2.e();
        com.b.a.a_2.c(nickname);
        // on login
        com.b.a.a.a_2.c().a(new p()
                .a("Member-[User login]")
                .a(true)
                .a("userid",Integer.valueOf(userId))
        );
    }

    public void logEvent(String category, String action, String label){
        if (analytics == null)
            Log.e("MotoPark","loadPage: handler did not init");

        Bundle params = new Bundle();
        params.putString("event",action);
        // The category becomes the Firebase event name, and the action is stored under the key
        // "event". For example, logEvent("UX.Button","ButtonClick","save") also records
        // "UX.Button-[ButtonClick]" with Label "save". A null label is sent as an empty string.
        analytics.logEvent(category,params);
        com.b.a.a.a_2.c().a(new com.b.a.a.k(category + "-[" + action + "]")
               .a("Label",label == null ?"":label)
        );
    }

    public void logButtonClick(String buttonName) {
        logEvent("UX.Button","ButtonClick",buttonName);
    }

    public void logSearch(String action, String location) {
        logEvent("UX.Search",action,location);
    }
    public void logShare(String category, String content, String id) {
        if (analytics == null)
            Log.e("MotoPark","loadPage: handler did not init");

        Bundle params = new Bundle();
        // Three parameters: the category as content_type, the content as description, and the id
        // as contentID.
        params.putString("content_type",category);
        params.putString("description",content);
        params.putString("contentID",id);

        analytics.logEvent("share",params);
        com.b.a.a.a_2.c().a(new ac()
                .a("Share")
                .c(content)
                .d(category)
                .b(id));
    }

    public void logPage(Context context, String action){
        // The page name is the simple class name of the given context plus the action, for example
        // "LoadingActivity:start".
        com.b.a.a_2.a(context.getClass().getSimpleName() + ":" + action);
    }
}
