/*
 * A single shared instance stores the chosen language code in the default SharedPreferences under
 * "lang" and builds contexts whose configuration uses that language. init() must run first.
 * applyLocale() then replaces the stored context with the localized one, so later calls to
 * getLangName() and getSavedLanguage() use it.
 */
package com.velbevo.motopark.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velbevo.motopark.R;

import java.util.Locale;

public class LocaleManager {
    private static LocaleManager instance = new LocaleManager();

    Context context;

    public static LocaleManager getInstance(){
        return instance;
    }

    private LocaleManager(){}

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context applyLocale(Context ctx) {
        String language = getSavedLanguage();
        Configuration configuration = ctx.getResources().getConfiguration();
        Locale locale = new Locale(language);
        // This also changes the JVM-wide default locale, which affects formatting everywhere in
        // the process.
        Locale.setDefault(locale);

        // From API 24 setLocale() is used; older versions assign the locale field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
        } else {
            configuration.locale=locale;
        }

        // From API 17 a new context is created with the configuration; older versions update the
        // given context's resources in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ctx = ctx.createConfigurationContext(configuration);
        } else {
            ctx.getResources().updateConfiguration(configuration, ctx.getResources().getDisplayMetrics());
        }

        context = ctx;
        return ctx;
    }

    public String getLangName() {
        // This reads the lang string from the context last set by init() or applyLocale().
        return context.getString(R.string.lang);
    }

    public String getSavedLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lang","");
    }

    public void saveLanguage(String language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("lang",language);
        // commit() writes synchronously, so a following applyLocale() reads the new value.
        editor.commit();
    }

}
