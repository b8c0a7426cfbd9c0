/*
 * Entry screen that settles the app language before moving on. If LocaleManager already has a
 * saved language, it forwards straight to IndexActivity. Otherwise it shows the chooser, where
 * either button saves "en" or "zh" and then forwards. Forwarding shows the launch interstitial and
 * ends this activity.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;

public class LoadingActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        AppLogger.getInstance().logMessage("LoadingActivity");

        String language = LocaleManager.getInstance().getSavedLanguage();
        LinearLayout langView = (LinearLayout)findViewById(R.id.langView);
        // Null and an empty string both mean that no language has ever been chosen.
        if(language != null && !language.equals("")) {
            langView.setVisibility(View.GONE);
            openIndexActivity();
        } else {
            langView.setVisibility(View.VISIBLE);
        }

        Button btnEnglish = (Button)findViewById(R.id.btnEnglish);
        btnEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocaleManager.getInstance().saveLanguage("en");
                openIndexActivity();
            }
        });
        Button btnChinese = (Button)findViewById(R.id.btnChinese);
        btnChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocaleManager.getInstance().saveLanguage("zh");
                openIndexActivity();
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    private void openIndexActivity() {
        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kLaunchAppInterstitial);

        // The launching intent is reused, so its action, data and extras carry on to
        // IndexActivity, with firstLaunch added.
        Intent intent = getIntent();
        intent.setClass(this, IndexActivity.class);
        intent.putExtra("firstLaunch", true);
        // CLEAR_TOP closes anything stacked above an existing IndexActivity in the task, and the
        // finish below removes this screen, so back does not return to the chooser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
