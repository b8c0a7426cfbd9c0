/*
 * Lists live reports with one tab per report type and lets the user filter them by district. Types
 * and districts both come from OptionsManager's options for the current language name. If options
 * is null, ExitHandler takes over and no views are set up. A ViewPager holds one
 * LiveReportTabFragment per type, and the adapter remembers the latest fragment at each position
 * so the activity can reach the tabs later. The list of district buttons is shared with every tab.
 * Toggling a button notifies each remembered tab and recolors the buttons, and a successful upload
 * refreshes the visible tab.
 */
package com.velbevo.motopark.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.ExitHandler;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.fragment.livereport.LiveReportTabFragment;
import com.velbevo.motopark.model.LiveDistrict;
import com.velbevo.motopark.model.SelectOptions;

import java.util.ArrayList;

/**
 * One tab per report type in the current language's options, plus one district filter button
 * per district. Each button toggles whether its district is selected.
 */
public class LiveReportActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to spot the upload screen's result.
     */
    private final int uploadRequestCode = 1;
    /**
     * Stays null when onCreate exits early. onDestroy checks for this, and refreshFilters assumes
     * it is set.
     */
    private ViewPager tabPager;
    /**
     * Filled in district order during onCreate. The same list object is passed to each tab
     * fragment.
     */
    private ArrayList<Button> filterButtons = new ArrayList<>();

    public class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fixed when the adapter is built. Here it equals the number of tabs, which is also the
         * number of types.
         */
        int count;
        /**
         * Pre-filled with nulls so set(i, ...) works. A position whose fragment has not been
         * created yet reads as null.
         */
        ArrayList<LiveReportTabFragment> fragments = new ArrayList<LiveReportTabFragment>();

        /**
         * count must not exceed the number of types, because creating a fragment indexes
         * types by position.
         */
        public TabPagerAdapter(FragmentManager supportFragmentManager, int count) {
            super(supportFragmentManager);
            this.count = count;
            // ArrayList.set needs an existing index, so without these placeholders recording a
            // fragment would throw IndexOutOfBoundsException.
            for(int i=0;i<count;i++)
                fragments.add(i, null);
        }

        @Override
        public Fragment getItem(int i) {
            // Creates a fresh fragment for the report type at this position. It also records
            // the fragment, replacing any earlier one at that position.
            ArrayList<SelectOptions.Option> types = OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types;
            // types.get(i) requires i to be below the type count, which the count precondition
            // above ensures.
            AppLogger.getInstance().logPage(LiveReportActivity.this.getApplicationContext(), "pos:"+i+" id:"+types.get(i).id);
            LiveReportTabFragment frag = LiveReportTabFragment.newInstance(types.get(i).id);
            frag.setSelectedButtons(filterButtons);

            // Replaces whatever was recorded at this position, so getFragment always returns the
            // newest instance.
            fragments.set(i, frag);

            return frag;
        }

        /**
         * After a recreation the fragment manager hands back the restored tabs without calling
         * getItem, so every tab is recorded and given the filter buttons here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            // FragmentPagerAdapter returns an existing fragment found by tag, or calls getItem to
            // create one. Either way the result is recorded and handed the buttons.
            LiveReportTabFragment frag = (LiveReportTabFragment) super.instantiateItem(container, i);
            frag.setSelectedButtons(filterButtons);
            fragments.set(i, frag);
            return frag;
        }

        public LiveReportTabFragment getFragment(int i) {
            // Returns null for a position not yet instantiated, and throws for a position at or
            // beyond the count.
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return count;
        }
    }


    @Override
    protected void attachBaseContext(Context context) {
        // Applies the locale from LocaleManager, so labels and the language name below match.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_report);

        AppLogger.getInstance().logMessage("LiveReportActivity");

        // Check options manager if ready to display
        if (OptionsManager.getInstance().options == null) {
            // Leaves tabPager null and skips every later setup step, including the interstitial.
            ExitHandler.getInstance().handleExit(this);
            return;
        }

            // Init layout and behavior
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

            // Section
            ArrayList<SelectOptions.Option> types = OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types;
            // Logs the language name immediately followed by the type count, with no separator
            // between them.
            AppLogger.getInstance().logPage(this, "lang:"+LocaleManager.getInstance().getLangName() +OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).types.size());
            // Tab index, pager position and types index all line up, in types order.
            for (int i = 0; i < types.size(); i++) {
                // Adds one tab per type, labelled with that type's label.
                tabLayout.addTab(
                        tabLayout.newTab().setText(types.get(i).label)
                );
                AppLogger.getInstance().logPage(this, "i:"+i);
            }

            // View Pager with screens
            tabPager = (ViewPager) findViewById(R.id.tabPager);
            // The tab count equals types.size(), which keeps getItem's index within range.
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            tabPager.setAdapter(adapter);
            // Swiping the pager moves the tab highlight, and the listener below makes tapping a
            // tab move the pager. Together these keep both in step.
            tabPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    tabPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            // District
            ArrayList<LiveDistrict> districts = OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).districts;
            // Buttons are looked up by id name: three districts need btnFilter0, btnFilter1
            // and btnFilter2 in the layout. Every button starts selected.
            for (int i = 0; i < districts.size(); i++) {

                Button v = (Button) findViewById(
                        getResources().getIdentifier(
                                String.format("btnFilter%d", i),
                                "id",
                                getApplicationInfo().packageName)
                );

                v.setText(districts.get(i).name);
                // Every district starts selected, so no district is filtered out at first.
                v.setSelected(true);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFilter((Button) view);
                    }
                });

                // A button's index in this list equals its district's index in districts.
                filterButtons.add(v);
            }
            // Tabs not yet recorded are skipped by the null check. Here the call at least sets
            // every button's starting color.
            refreshFilters();

            // Settings
            ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSetting);
            btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(LiveReportActivity.this, LiveReportSettingActivity.class);
                    startActivity(intent);
                    AppLogger.getInstance().logButtonClick("notification setting from liveReportActivity");
                }
            });

            // Upload Report
            ImageButton btnUpload = (ImageButton) findViewById(R.id.btnUpload);
            // Started for a result, so a successful upload can refresh the list when this screen
            // resumes.
            btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(LiveReportActivity.this, LiveReportUploadActivity.class);
                    startActivityForResult(intent, uploadRequestCode);
                    AppLogger.getInstance().logButtonClick("btnUpload from liveReportActivity");
                }
            });

        // interstitial
        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterLiveReportListPageInterstitial);
    }

    @Override
    protected void onDestroy() {
        // the pager is not set up when onCreate returned early
        if (tabPager != null)
            tabPager.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs only when the garbage collector finalizes this object, at no fixed time.
        AppLogger.getInstance().logPage(this, "finalized");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // banner
        AdManager.getInstance().loadBanner(
                (FrameLayout) findViewById(R.id.adContainer),
                AdManager.AdUnit.kLiveReportListPageBanner);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On a successful upload, only the currently visible tab is refreshed. If that position
        // has no recorded fragment, the exception is caught and logged instead of escaping.
        if (requestCode == uploadRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    TabPagerAdapter adapter = (TabPagerAdapter)tabPager.getAdapter();
                    LiveReportTabFragment tab = adapter.getFragment(tabPager.getCurrentItem());
                    tab.refreshList();
                } catch (Exception e) {
                    AppLogger.getInstance().logPage(this, "post live on result:"+e);
                }
            }
        }
    }

    /**
     * Flips the button's selected state, for example from selected to unselected, then reapplies
     * the filters.
     */
    private void toggleFilter(Button button) {
        if (button.isSelected()) {
            button.setSelected(false);
        } else {
            button.setSelected(true);
        }
        refreshFilters();
    }

    private void refreshFilters() {
        // Requires the adapter to be set already. It is called only after setAdapter in onCreate,
        // and from button clicks afterwards.
        TabPagerAdapter adapter = (TabPagerAdapter)tabPager.getAdapter();
        for(int i=0; i<adapter.getCount(); i++) {
            try {
                LiveReportTabFragment tab = adapter.getFragment(i);
                // Positions with no recorded fragment are skipped, and any other failure is logged
                // per tab so the remaining tabs still get notified.
                if (tab != null) tab.notifyDataChanged();
            } catch (Exception e) {
                AppLogger.getInstance().logPage(this, "tab not found");
            }
        }

        // Recolors every button from its selected flag: selected buttons use one color resource
        // and unselected buttons the other.
        for(int i=0; i<filterButtons.size(); i++) {
            Button b = filterButtons.get(i);
            if (b.isSelected()) {
                b.setBackgroundColor(getResources().getColor(R.color.live_report_light_text));
            }
            else {
                b.setBackgroundColor(getResources().getColor(R.color.live_district_button_bg));
            }
        }
    }
}
