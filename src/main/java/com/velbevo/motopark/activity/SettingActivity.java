/*
 * Builds a settings screen as one RecyclerView list. onResume rebuilds the shared items list from
 * scratch and then refreshes the adapter. The inner CellAdapter reads that same list to pick a row
 * layout and fill it. Each row is a MenuEntry: its menuType selects a section header, a user row
 * or a content row with a tick, and its optional callback runs when the row is tapped, through the
 * touch listener added in onCreate. Language rows save a code and restart at IndexActivity,
 * profile rows depend on whether SessionManager reports a logged-in user when the list is built,
 * and the remaining rows open other screens or a web page.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.R;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.MenuEntry;
import com.velbevo.motopark.utils.RecyclerItemClickListener;

import java.util.ArrayList;

public class SettingActivity extends AppCompatActivity {

    /**
     * This is the only source of rows for the adapter, the click handler and onResume, and
     * positions index straight into it, so it must be refilled and followed by a data-set refresh
     * together on the main thread.
     */
    private ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();
    /**
     * Set in onCreate, and onResume reaches the adapter through it, so onCreate must run first.
     */
    private RecyclerView recyclerView = null;

    public SettingActivity() {
    }

    /**
     * The adapter is an inner class so it can read the activity's items list and call getString
     * directly; it keeps no copy of the rows.
     */
    public class CellAdapter extends RecyclerView.Adapter<CellAdapter.CellHolder> {

        private Context context = null;

        public CellAdapter(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the ordinal of the row's MenuType, and inflateCell and CellHolder
            // compare against ordinal() values in the same way; for example, a SECTION row at
            // position 0 yields SECTION.ordinal() and gets the section layout.
            return items.get(position).menuType.ordinal();
        }

        @Override
        public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateCell(parent, viewType);
        }

        public class CellHolder extends RecyclerView.ViewHolder {
            public TextView nameLabel,idLabel;
            public ImageView tickIcon;

            /**
             * Only the views that exist in the layout chosen for viewType are looked up, and the
             * other fields stay null, so fillCell must branch on the same type: section rows get
             * nameLabel, user rows get idLabel and nameLabel, and every other type gets nameLabel
             * plus tickIcon.
             */
            public CellHolder(View itemView,int viewType) {
                super(itemView);

                if (viewType == MenuEntry.MenuType.SECTION.ordinal()) {
                    nameLabel = (TextView) itemView.findViewById(R.id.name);
                } else if (viewType == MenuEntry.MenuType.USERLOGIN.ordinal()) {
                    idLabel = (TextView) itemView.findViewById(R.id.id);
                    nameLabel = (TextView) itemView.findViewById(R.id.name);
                }
                else {
                    nameLabel = (TextView) itemView.findViewById(R.id.name);
                    tickIcon = (ImageView) itemView.findViewById(R.id.tick);
                }


            }
        }

        /**
         * Any view type that is neither SECTION nor USERLOGIN, such as NORMAL_CONTENT, falls
         * through to the content cell with its tick icon.
         */
        public CellHolder inflateCell(ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == MenuEntry.MenuType.SECTION.ordinal()) {
                // attachToRoot is false because RecyclerView adds the inflated view to itself.
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.setting_section_cell, parent, false);

            } else  if (viewType == MenuEntry.MenuType.USERLOGIN.ordinal()) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.setting_user_cell, parent, false);

            }
            else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.setting_content_cell, parent, false);

            }
            return new CellHolder(v,viewType);
        }

        /**
         * This relies on the holder having been built for the same menuType as the entry at this
         * position, which RecyclerView guarantees by pairing holders with getItemViewType.
         */
        public void fillCell(CellHolder viewHolder, int position) {
            MenuEntry item = items.get(position);
            // Get element from your dataset at this position and replace the contents of the view
            // with that element
            if (item.menuType == MenuEntry.MenuType.SECTION) {
                viewHolder.nameLabel.setText(item.subtitle);
            }
            else if (item.menuType == MenuEntry.MenuType.USERLOGIN) {
                // The user row takes id and nickname from SessionManager, not from the entry. It is
                // only added if isLoggedIn() held when the list was built.
                viewHolder.idLabel.setText(getString(R.string.id)  + ": " + SessionManager.getInstance().getCurrentUser().id);
                viewHolder.nameLabel.setText(getString(R.string.nickname) + ": " + SessionManager.getInstance().getCurrentUser().nickname);
            }

            else {
                viewHolder.nameLabel.setText(item.subtitle);

                // Holders are recycled, so both branches must set the visibility or a tick from an
                // earlier row would remain; INVISIBLE keeps the icon's space so text stays
                // aligned.
                if (item.enabled) {
                    viewHolder.tickIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tickIcon.setVisibility(View.INVISIBLE);
                }


            }
        }

        @Override
        public void onBindViewHolder(CellHolder viewHolder, int position) {
            fillCell(viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the saved locale before the activity uses it, so the
        // getString calls in onResume return text in the chosen language.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        AppLogger.getInstance().logMessage("SettingActivity");
        recyclerView = (RecyclerView) findViewById(R.id.tableView);

        // This tells RecyclerView that its own size does not change when the adapter contents
        // change, so refreshes do not trigger a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        // The adapter starts over an empty list; onResume, which always follows onCreate, fills
        // items and calls notifyDataSetChanged.
        recyclerView.setAdapter(new CellAdapter(this));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            // The tapped position indexes directly into items. Rows without a callback, namely the
            // section headers, the user row and the version row, do nothing when tapped.
            @Override public void onItemClick(View view, int position) {
                AppLogger.getInstance().logPage(getApplicationContext(),"on item click test " + position);
                if (items.get(position).callback != null) {
                    items.get(position).callback.run();
                }
            }
        }));

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this,  "finalized");
    }



    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt on every resume so that the language ticks and the login-dependent
        // rows reflect changes made on other screens, for example after returning from
        // LoginActivity.
        items.clear();

        MenuEntry sectionLanguage = new MenuEntry();
        sectionLanguage.menuType = MenuEntry.MenuType.SECTION;
        sectionLanguage.subtitle = getString(R.string.language);
        items.add(sectionLanguage);

        final MenuEntry menuEnglish = new MenuEntry();
        // title holds the language code that is compared with the saved language and passed to
        // saveLanguage, while subtitle holds the text shown in the row.
        menuEnglish.title = "en";
        menuEnglish.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

        // A language row is ticked only when the saved language equals its code, so a saved value
        // other than en or zh leaves both rows marked only by MenuEntry's own default.
        if (LocaleManager.getInstance().getSavedLanguage().equals(menuEnglish.title)) {
            menuEnglish.enabled = true;
        }
        menuEnglish.subtitle = getString(R.string.en);
        menuEnglish.callback = new MenuEntry.ActionCallback() {
            @Override
            public void run() {
                // Tapping the language already in use does nothing. Otherwise the code is saved,
                // IndexActivity is started and this screen finishes, so the app reopens with
                // screens created under the new locale.
                if (menuEnglish.enabled == false) {
                    LocaleManager.getInstance().saveLanguage(menuEnglish.title);
                    AppLogger.getInstance().logButtonClick("English Button");


                    final Intent i = new Intent();
                    i.setClass(SettingActivity.this, IndexActivity.class);
                    // CLEAR_TOP closes any activities stacked above an existing IndexActivity, so
                    // screens still showing the old language are removed.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }

            }
        };

        items.add(menuEnglish);

        final MenuEntry menuChinese = new MenuEntry();
        menuChinese.title = "zh";
        menuChinese.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

        if (LocaleManager.getInstance().getSavedLanguage().equals(menuChinese.title)) {
            menuChinese.enabled = true;
        }
        menuChinese.subtitle = getString(R.string.zh);
        menuChinese.callback = new MenuEntry.ActionCallback() {
            @Override
            public void run() {
                // This follows the same path as the English row: skip if already active, otherwise
                // save zh and restart at IndexActivity.
                if (menuChinese.enabled == false) {
                    LocaleManager.getInstance().saveLanguage(menuChinese.title);
                    AppLogger.getInstance().logButtonClick("Chinese Button");


                    final Intent i = new Intent();
                    i.setClass(SettingActivity.this, IndexActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }

            }
        };

        items.add(menuChinese);

        MenuEntry sectionProfile = new MenuEntry();
        sectionProfile.menuType = MenuEntry.MenuType.SECTION;
        sectionProfile.subtitle = getString(R.string.profile);
        items.add(sectionProfile);

        // isLoggedIn is asked again for each profile block. Logged-in users get the user row, edit
        // and logout rows, and logged-out users get the login and register rows.
        if (SessionManager.getInstance().isLoggedIn()) {
            MenuEntry currentUser = new MenuEntry();
            currentUser.menuType = MenuEntry.MenuType.USERLOGIN;
            items.add(currentUser);




        }

        if (SessionManager.getInstance().isLoggedIn() == false) {
            MenuEntry menuLogin = new MenuEntry();
            menuLogin.title = "login";
            menuLogin.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

            menuLogin.subtitle = getString(R.string.login);
            menuLogin.callback = new MenuEntry.ActionCallback() {
                @Override
                public void run() {
                    // No finish here, so returning from LoginActivity resumes this screen and
                    // onResume rebuilds the profile rows for the new session state.
                    final Intent i = new Intent();
                    i.setClass(SettingActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            };

            items.add(menuLogin);
        }

        if (SessionManager.getInstance().isLoggedIn() == false) {
            MenuEntry menuRegister = new MenuEntry();
            menuRegister.title = "register";
            menuRegister.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

            menuRegister.subtitle = getString(R.string.register);
            menuRegister.callback = new MenuEntry.ActionCallback() {
                @Override
                public void run() {
                    final Intent i = new Intent();
                    i.setClass(SettingActivity.this, RegisterActivity.class);
                    startActivity(i);
                }
            };

            items.add(menuRegister);
        }

        if (SessionManager.getInstance().isLoggedIn()) {
            MenuEntry menuEditMyAccount = new MenuEntry();
            menuEditMyAccount.title = "editInfo";
            menuEditMyAccount.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

            menuEditMyAccount.subtitle = getString(R.string.editMyAccount);
            menuEditMyAccount.callback = new MenuEntry.ActionCallback() {
                @Override
                public void run() {
                    final Intent i = new Intent();
                    i.setClass(SettingActivity.this, EditInfoActivity.class);
                    startActivity(i);
                }
            };

            items.add(menuEditMyAccount);
        }

        if (SessionManager.getInstance().isLoggedIn()) {
            MenuEntry menuLogout = new MenuEntry();
            menuLogout.title = "logout";
            menuLogout.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

            menuLogout.subtitle = getString(R.string.logout);
            menuLogout.callback = new MenuEntry.ActionCallback() {
                @Override
                public void run() {

                    // A confirm dialog is shown first. The no button has a null listener, and only
                    // the yes listener clears the session and closes this screen.
                    LoadingHelper loadingHelper = new LoadingHelper(SettingActivity.this);
                    loadingHelper.showConfirm(getString(R.string.logout),getString(R.string.confirmLogout),getString(R.string.no),null, getString(R.string.yes), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // The screen is finished rather than rebuilt, so the logged-out rows
                            // only appear the next time settings is opened.
                            SessionManager.getInstance().clearSession(SettingActivity.this);
                            finish();

                        }
                    } );



                }
            };

            items.add(menuLogout);
        }

        MenuEntry sectionNotification = new MenuEntry();
        sectionNotification.menuType = MenuEntry.MenuType.SECTION;
        sectionNotification.subtitle = getString(R.string.notification);
        items.add(sectionNotification);

        MenuEntry menuNotification = new MenuEntry();
        menuNotification.title = "notificationSetting";
        menuNotification.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

        menuNotification.subtitle = getString(R.string.notification);
        menuNotification.callback = new MenuEntry.ActionCallback() {
            @Override
            public void run() {
                AppLogger.getInstance().logButtonClick("notification setting from settings");

                // This opens the notification settings screen without finishing this one, so back
                // returns here and onResume runs again.
                final Intent i = new Intent();
                i.setClass(SettingActivity.this, LiveReportSettingActivity.class);
                startActivity(i);


            }
        };

        items.add(menuNotification);

        MenuEntry sectionAbout = new MenuEntry();
        sectionAbout.menuType = MenuEntry.MenuType.SECTION;
        sectionAbout.subtitle = getString(R.string.about);
        items.add(sectionAbout);

        // If the package lookup throws, the exception is dropped and only the version row is left
        // out; the remaining About rows are still added.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            MenuEntry menuCurrentVersion = new MenuEntry();
            menuCurrentVersion.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

            // The version row has no callback and no title, so it is display only; its text is the
            // localized label, a space, then versionName.
            menuCurrentVersion.subtitle = getString(R.string.currentVersion) + " " + pInfo.versionName;

            items.add(menuCurrentVersion);


        } catch (Exception e) {

        }


        MenuEntry aboutUs = new MenuEntry();
        aboutUs.title= "aboutUs";
        aboutUs.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

        aboutUs.subtitle = getString(R.string.aboutUs);
        aboutUs.callback = new MenuEntry.ActionCallback() {
            @Override
            public void run() {
                AppLogger.getInstance().logButtonClick("about us");

                // This hands the page to whatever app handles ACTION_VIEW for an https URI, and
                // this screen stays open underneath.
                Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://www.app-info.example/aboutus.php"));
                startActivity(intent);


            }
        };

        items.add(aboutUs);

        MenuEntry contactUs = new MenuEntry();
        contactUs.title = "contactUs";
        contactUs.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

        contactUs.subtitle = getString(R.string.contactUs);
        contactUs.callback = new MenuEntry.ActionCallback() {
            @Override
            public void run() {
                AppLogger.getInstance().logButtonClick("contact us");

                Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://www.app-info.example/contactus.php"));
                startActivity(intent);

            }
        };

        items.add(contactUs);

        MenuEntry fanPage = new MenuEntry();
        fanPage.title = "fanPage";
        fanPage.menuType = MenuEntry.MenuType.NORMAL_CONTENT;

        fanPage.subtitle = getString(R.string.fanpage);
        fanPage.callback = new MenuEntry.ActionCallback() {
            @Override
            public void run() {
                AppLogger.getInstance().logButtonClick("fan page");

                Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://www.app-info.example/fanpage.php"));
                startActivity(intent);

            }
        };

        items.add(fanPage);


        // Every row is refreshed after the rebuild. The adapter was attached in onCreate, so
        // getAdapter returns it here.
        recyclerView.getAdapter().notifyDataSetChanged();



    }

}
