/*
 * Home screen of the app: it applies the locale from LocaleManager, shows a grid menu of nine
 * buttons whose clicks log and open other activities or a submenu dialog, and starts several
 * app-wide services. onCreate reads a "firstLaunch" extra only on a fresh creation and shows an
 * interstitial ad unless that flag is true. It then shows news if needed and initialises and loads
 * options. onStart hands the launching intent to DeepLinkHandler each time the activity becomes
 * visible, and onResume initialises ForceUpdateHandler on every resume. MenuAdapter holds the
 * fixed item list and binds each entry's label, icon, color and listener onto a grid cell.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.NewsHandler;
import com.velbevo.motopark.core.DeepLinkHandler;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.core.ForceUpdateHandler;
import com.velbevo.motopark.fragment.indexActivity.SubmenuDialogFragment;

import java.util.ArrayList;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;

public class IndexActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before any resource is read, so every string and layout this
        // activity loads uses the locale that LocaleManager returns.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        AppLogger.getInstance().logMessage("IndexActivity");

        // Reports an app launch to the rating-prompt library.
        RmpAppirater.appLaunched(this);

        ((GridView)findViewById(R.id.gridMenu)).setAdapter(new MenuAdapter(this));

        // The flag starts false. On a recreation, such as rotation, savedInstanceState is non-null
        // and the extra is never read, so firstLaunch stays false and the interstitial is
        // requested again.
        boolean firstLaunch = false;
        if (savedInstanceState == null) {
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                try {
                    // getBoolean yields false when the key is absent. Any exception is swallowed
                    // and leaves firstLaunch false, so the ad path still runs.
                    firstLaunch = extra.getBoolean("firstLaunch");
                }
                catch (Exception e) {
                    // do nothing
                }
            }
        }
        // show ad if not the first launch activity
        if (!firstLaunch) {
            AdManager.getInstance().showInterstitial(AdManager.AdUnit.kHomeButtonInterstitial);
        }

        // Runs on every creation, so NewsHandler alone decides whether news appears.
        new NewsHandler().showNewsIfNeeded(this);

        // init receives the application context rather than this activity, and it is called before
        // loadOptions, which takes the activity.
        OptionsManager.getInstance().init(getApplicationContext());
        OptionsManager.getInstance().loadOptions(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getIntent returns the intent that started this activity, so coming back from another
        // screen passes the same intent to the handler again.
        DeepLinkHandler.getInstance().handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, including each return from a screen opened by the menu.
        ForceUpdateHandler.getInstance().init(this);
    }

    /**
     * Data for one grid cell. The order in which MenuAdapter adds these sets their position in the
     * grid.
     */
    class MenuItem {
        int iconResId;
        String label;
        View.OnClickListener clickListener;
        /**
         * A resolved color value from getColor, not a resource id, because it is passed straight
         * to setTextColor.
         */
        int textColor;

        MenuItem(int iconResId, String label, int color, View.OnClickListener listener) {
            this.iconResId = iconResId;
            this.label = label;
            this.clickListener = listener;
            this.textColor = color;
        }
    }

    /**
     * The item list is built once in the constructor and never changes, so getCount is always
     * nine.
     */
    class MenuAdapter extends BaseAdapter {
        private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        /**
         * The context passed in by the activity. It supplies the label strings and serves as the
         * context for page logging.
         */
        private Context c;

        public MenuAdapter(Context context) {
            this.c = context;
            // Labels come from c, while colors come from the outer activity's getResources; here
            // both are the same activity. This entry opens SubmenuDialogFragment through the
            // framework's getFragmentManager and starts no activity directly.
            items.add(new MenuItem(R.drawable.menu_park, c.getString(R.string.nearbyParking), getResources().getColor(R.color.menuOrange),new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "parking button clicked");
                    SubmenuDialogFragment submenuDialog = new SubmenuDialogFragment();
                    submenuDialog.show(getFragmentManager(), "SubmenuDialog");
                }
            }));
            items.add(new MenuItem(R.drawable.menu_gasstation, c.getString(R.string.nearbyPetrol), getResources().getColor(R.color.menuOrange),new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "Nearby Petrol button clicked");

                    Intent gotoMapActivity = new Intent();
                    gotoMapActivity.setClass(IndexActivity.this, MapActivity.class);

                    // MapActivity gets show-all set to false and a single category flag set to
                    // true, which here asks for petrol pins only. The speeding-camera entry
                    // follows the same pattern with its own flag.
                    gotoMapActivity.putExtra("pin_show_all_selected", false);
                    gotoMapActivity.putExtra("pin_petrol_selected", true);

                    startActivity(gotoMapActivity);

                    AppLogger.getInstance().logButtonClick("Nearby Petrol Button");
                }
            }));
            items.add(new MenuItem(R.drawable.menu_speeding, c.getString(R.string.nearbySpeedingCamera), getResources().getColor(R.color.menuOrange),new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "Nearby Speeding Camera button clicked");

                    Intent gotoMapActivity = new Intent();
                    gotoMapActivity.setClass(IndexActivity.this, MapActivity.class);

                    gotoMapActivity.putExtra("pin_show_all_selected", false);
                    gotoMapActivity.putExtra("pin_speedingCamera_selected", true);

                    startActivity(gotoMapActivity);

                    AppLogger.getInstance().logButtonClick("Nearby Speeding Camera Button");
                }
            }));
            // Opens ListActivity without any extras.
            items.add(new MenuItem(R.drawable.menu_listmode,  c.getString(R.string.parkList), getResources().getColor(R.color.menuRed),new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "ListPage button clicked");

                    Intent gotoListActivity = new Intent();
                    gotoListActivity.setClass(IndexActivity.this, ListActivity.class);
                    startActivity(gotoListActivity);

                    AppLogger.getInstance().logButtonClick("ListPage");
                }
            }));
            items.add(new MenuItem(R.drawable.menu_map, c.getString(R.string.mapView), getResources().getColor(R.color.menuRed),new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "MapPage button clicked");

                    Intent intent = new Intent();
                    // Only the show-all flag is sent, set to true, and no category flag is set,
                    // unlike the petrol and speeding-camera entries.
                    intent.putExtra("pin_show_all_selected", true);

                    intent.setClass(IndexActivity.this, MapActivity.class);
                    startActivity(intent);

                    AppLogger.getInstance().logButtonClick("MapPage");
                }
            }));
            items.add(new MenuItem(R.drawable.menu_pkpark, c.getString(R.string.pkParking), getResources().getColor(R.color.menuDarkGreen), new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "PkParkingPage button clicked");
                    Intent i = new Intent();
                    i.setClass(IndexActivity.this, PkParkingActivity.class);
                    startActivity(i);
                    AppLogger.getInstance().logButtonClick("PkParkingPage");
                }
            }));
            items.add(new MenuItem(R.drawable.menu_add_edit, c.getString(R.string.addEdit), getResources().getColor(R.color.menuGreen), new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "DataModifySearchPage button clicked");
                    Intent i = new Intent();
                    i.setClass(IndexActivity.this, DataModifySearchActivity.class);
                    startActivity(i);
                    AppLogger.getInstance().logButtonClick("DataModifySearchPage");
                }
            }));
            items.add(new MenuItem(R.drawable.menu_interactivetrafficnews, c.getString(R.string.liveReportPage), getResources().getColor(R.color.menuLightGreen), new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "LiveReportActivity button clicked");
                    Intent i = new Intent();
                    i.setClass(IndexActivity.this, LiveReportActivity.class);
                    startActivity(i);
                    AppLogger.getInstance().logButtonClick("LiveReportActivity");
                }
            }));
            items.add(new MenuItem(R.drawable.menu_ticketalert, c.getString(R.string.liveReportAlertPage), getResources().getColor(R.color.menuLightGreen), new View.OnClickListener() {
                public void onClick(View v) {
                    AppLogger.getInstance().logPage(MenuAdapter.this.c, "LiveReportAlertActivity button clicked");
                    Intent i = new Intent();
                    i.setClass(IndexActivity.this, LiveReportAlertActivity.class);
                    startActivity(i);
                    AppLogger.getInstance().logButtonClick("LiveReportAlertActivity");
                }
            }));
        }

        /**
         * GridView asks getView for exactly this many positions, 0 to 8.
         */
        public int getCount() {
            return items.size();
        }

        /**
         * getItem returns null and getItemId returns 0 for every position. getView reads the items
         * list directly, so these results are never needed to draw the grid.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(int i, View view, ViewGroup viewGroup){
            LinearLayout gridMenu;
            // GridView passes a recycled cell when it has one, so a new one is inflated only when
            // view is null.
            if (view == null) {

                // Passing the parent with attachToRoot false applies the grid's layout params and
                // leaves adding the view to GridView.
                gridMenu = (LinearLayout)getLayoutInflater().inflate(
                        R.layout.grid_menu, viewGroup, false);
            }
            else {
                gridMenu = (LinearLayout) view;
            }

            Button menuItem = (Button)gridMenu
                    .findViewById(R.id.btnMenuItem);

            menuItem.setText(items.get(i).label);
            // The arguments are drawable ids for the left, top, right and bottom slots, where 0
            // means none. The icon goes in the top slot, above the label.
            menuItem.setCompoundDrawablesWithIntrinsicBounds(0, items.get(i).iconResId, 0, 0);
            // Text, icon, listener and color are all set on every bind, because a recycled cell
            // still carries the values of the position it last showed.
            menuItem.setOnClickListener(items.get(i).clickListener);
            menuItem.setTextColor(items.get(i).textColor);

            return gridMenu;
        }
    }

    /**
     * Logs when the garbage collector finalizes the activity. That may happen long after the
     * screen closes, or never.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }
}
