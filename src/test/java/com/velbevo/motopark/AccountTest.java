/*
 * Drives the account screens as a user does and checks two things: the logged-in state in
 * SessionManager and the login kept in the MP_PREFERENCE preferences. Screens are reached by
 * tapping, and Host.follow hands back each newly started activity. submit types into fields and
 * waits for the SweetAlert answer. Several tests clear the current user and reopen the home screen
 * to act as a fresh start, where only the kept login is left to replay. Each test starts from
 * AppCase's reset, so registrations and edits in one test do not carry into another.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velbevo.motopark.activity.IndexActivity;
import com.velbevo.motopark.activity.LiveReportSettingActivity;
import com.velbevo.motopark.activity.LoginActivity;
import com.velbevo.motopark.activity.RegisterActivity;
import com.velbevo.motopark.activity.SettingActivity;
import com.velbevo.motopark.core.DeepLinkHandler;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.utils.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Host;

/**
 * The tall screen lets the settings RecyclerView lay out more of its rows as children. rows and
 * tapRow only see laid-out children, so rows below the fold would be missed.
 */
@Config(qualifiers = "w360dp-h1280dp")
public class AccountTest extends AppCase {

    /**
     * The kept login is the app's preference file, opened in private mode (0). The tests read
     * email, the md5 password, sessionID and loginTime from it.
     */
    private static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MP_PREFERENCE", 0);
    }

    /** Settings, through the home screen's nav bar. */
    private Activity settings() {
        // home() launches the app and waits for its option lists, so settings opens on a started
        // app. Host.follow returns the activity the click started.
        home().findViewById(R.id.btnSetting).performClick();
        return Host.follow();
    }

    /**
     * Reads each laid-out row as the user sees it: the optional id text and a space, the name,
     * then " ✓" when the tick view is visible. A ticked English row reads "English ✓" and an
     * unticked one just "English".
     */
    private static List<String> rows(Activity settings) {
        RecyclerView list = settings.findViewById(R.id.tableView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView id = list.getChildAt(i).findViewById(R.id.id);
            View tick = list.getChildAt(i).findViewById(R.id.tick);
            names.add((id != null ? id.getText() + " " : "")
                    + ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()
                    + (tick != null && tick.getVisibility() == View.VISIBLE ? " ✓" : ""));
        }
        return names;
    }

    /** Taps the (last) settings row with this name, as a finger does. */
    private static void tapRow(Activity settings, String name) {
        RecyclerView list = settings.findViewById(R.id.tableView);
        // Searching from the last child means that when two rows share a name, the lower one is
        // tapped.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                // Down and up at the row's centre go through the list's own touch dispatch.
                // Whatever listener the adapter set on the row then handles them as it would a
                // finger, unlike performClick on one child view.
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Runs the work the tap queued, such as starting the next screen, before the test
                // looks for it.
                Host.idle();
                return;
            }
        }
        // The failure lists the rows that were found, so a renamed or off-screen row is easy to
        // spot.
        throw new AssertionError("no row " + name + " in " + rows(settings));
    }

    /**
     * The field order matches the order of submit's values: email, password, confirmation,
     * nickname.
     */
    private static final int[] REGISTER = {R.id.txtEmail, R.id.txtPassword, R.id.txtConfirmPassword, R.id.txtNickname};

    /** Types the values into the fields, taps the button and returns the message it answers with. */
    private String submit(Activity screen, int button, int[] fields, Object... values) {
        // Only the first fields.length values are read, each cast to String. Extra values are
        // ignored, so a case row can carry its expected message id as a fifth element.
        for (int f = 0; f < fields.length; f++) ((TextView) screen.findViewById(fields[f])).setText((String) values[f]);
        // Clearing Robolectric's dialog record first keeps alert() from returning a dialog left
        // from an earlier submit. The wait below then ends only on this click's answer.
        ShadowDialog.reset();
        screen.findViewById(button).performClick();
        Host.waitFor(() -> alert() != null);
        return alertText();
    }

    private String logIn(Activity login, String email, String password) {
        return submit(login, R.id.btnLogin, new int[]{R.id.txtEmail, R.id.txtPassword}, email, password);
    }

    /**
     * The kept password is the md5 hash, not the typed text. After the confirm tap the login
     * screen finishes, and a newly opened settings screen lists the account rows instead of Login.
     */
    @Test
    public void loginWithEmailKeepsTheSession() {
        tapRow(settings(), "Login");
        Activity login = Host.follow();
        assertEquals("Success", logIn(login, "alice@example.com", "alice123"));
        tapAlert(true);
        assertTrue(login.isFinishing());
        assertEquals("alice@example.com", session().getString("email", ""));
        assertEquals(AppUtils.md5("alice123"), session().getString("password", ""));
        assertEquals(SessionManager.getInstance().getCurrentUser().sessionID, session().getString("sessionID", ""));
        assertTrue(rows(open(SettingActivity.class)).containsAll(List.of("ID: 1 Nickname: Alice Chan", "Edit my account", "Logout")));
    }

    /**
     * Empty email and empty password are refused with their string resources. A wrong password
     * comes back as the plain "Error" text instead. None of the three leaves a session, in memory
     * or kept.
     */
    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        Activity login = open(LoginActivity.class);
        assertEquals(login.getString(R.string.errorEmail), logIn(login, "", "alice123"));
        assertEquals(login.getString(R.string.errorPassword), logIn(login, "alice@example.com", ""));
        assertEquals("Error", logIn(login, "alice@example.com", "alice124"));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertEquals("", session().getString("sessionID", ""));
    }

    @Test
    public void sessionIsRenewedOnResume() {
        login(open(IndexActivity.class), "bob@example.com", "bob12345");
        String first = session().getString("sessionID", "");
        // Backdates the kept login by 31 minutes (31 × 60 = 1860 seconds before now). The test
        // expects that to be past the age at which reopening home renews the session.
        session().edit().putLong("loginTime", AppUtils.currentTimeSeconds() - 31 * 60).commit();
        open(IndexActivity.class);
        // Renewal happens in the background, so the test waits for the stored sessionID to change
        // and then checks that memory and preferences agree.
        Host.waitFor(() -> !first.equals(session().getString("sessionID", "")));
        String second = session().getString("sessionID", "");
        assertEquals(second, SessionManager.getInstance().getCurrentUser().sessionID);

        SessionManager.getInstance().setCurrentUser(null); // the app starts again: only the kept login is left
        open(IndexActivity.class);
        Host.waitFor(() -> SessionManager.getInstance().isLoggedIn());
        assertEquals("Bob Lee", SessionManager.getInstance().getCurrentUser().nickname);
        // The replayed login gets yet another session, so the renewed one is not reused.
        assertNotEquals(second, SessionManager.getInstance().getCurrentUser().sessionID);
    }

    /**
     * Plays the part of Facebook's login screen. The SDK's request is read back from the intent it
     * started, paired with an access token for user 1004, and returned as a RESULT_OK result. The
     * app's callback and server login then run as after a real sign-in.
     */
    @Test
    public void facebookLoginThroughTheSdkButton() throws Exception {
        Activity login = open(LoginActivity.class);
        login.findViewById(R.id.fb_login_button).performClick();
        Intent toFacebook = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", toFacebook.getComponent().getClassName());
        // Facebook's sign-in answers as its login activity would: the SDK's request back with Dave's token.
        Parcelable request = toFacebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-dave", FacebookSdk.getApplicationId(), "1004",
                Collections.singleton("email"), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        // createTokenResult builds the result object the SDK reads back. setAccessible(true) lets
        // the test invoke it by reflection, and the request's own class is the parameter type used
        // to find it.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(login).receiveResult(toFacebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        Host.waitFor(() -> alert() != null);
        assertEquals("Success", alertText());
        assertEquals("Dave Ho", SessionManager.getInstance().getCurrentUser().nickname);
    }

    /**
     * A new account works at once: registering closes the screen, and the same email and password
     * then log in with the chosen nickname.
     */
    @Test
    public void registerThenLogIn() {
        tapRow(settings(), "Register");
        Activity register = Host.follow();
        assertEquals("Done", submit(register, R.id.btnRegister, REGISTER, "erin@example.com", "erin2020", "erin2020", "Erin"));
        tapAlert(true);
        assertTrue(register.isFinishing());
        assertEquals("Success", logIn(open(LoginActivity.class), "erin@example.com", "erin2020"));
        assertEquals("Erin", SessionManager.getInstance().getCurrentUser().nickname);
    }

    @Test
    public void registerChecksEachField() {
        Activity register = open(RegisterActivity.class);
        // Each row breaks one rule and holds its expected message as the fifth element. The rows
        // are an email without a top-level domain, a four-letter password, a confirmation one
        // digit off, an empty nickname, and an email alice's account already uses.
        Object[][] cases = {
                {"erin@example", "erin2020", "erin2020", "Erin", R.string.errorEmail},
                {"erin@example.com", "erin", "erin", "Erin", R.string.errorPassword},
                {"erin@example.com", "erin2020", "erin2021", "Erin", R.string.errorPasswordNotMatch},
                {"erin@example.com", "erin2020", "erin2020", "", R.string.errorNickname},
                {"alice@example.com", "erin2020", "erin2020", "Erin", R.string.errorDuplicateEmail},
        };
        for (Object[] c : cases) {
            // The case array itself becomes submit's varargs, so its Integer fifth element is
            // never typed into a field.
            assertEquals(register.getString((Integer) c[4]), submit(register, R.id.btnRegister, REGISTER, c));
        }
        // No refusal closes the screen, so one screen serves every case.
        assertFalse(register.isFinishing());
    }

    @Test
    public void editProfileChangesTheServerAndTheKeptLogin() {
        login(open(IndexActivity.class), "carmen@example.com", "carmen99");
        tapRow(open(SettingActivity.class), "Edit my account");
        Activity edit = Host.follow();
        int[] fields = {R.id.txtEmail, R.id.txtNickname};
        // The edit screen opens filled from the logged-in account.
        assertEquals("carmen@example.com", ((TextView) edit.findViewById(fields[0])).getText().toString());
        assertEquals("Carmen Wong", ((TextView) edit.findViewById(fields[1])).getText().toString());
        assertEquals("Done", submit(edit, R.id.btnEdit, fields, "carmen.w@example.com", "Carmen W"));
        tapAlert(true);
        assertTrue(edit.isFinishing());
        assertEquals("Carmen W", SessionManager.getInstance().getCurrentUser().nickname);

        // Dropping the user and reopening home makes the app log in again from preferences.
        // Getting the new email back shows the edit also rewrote the kept email, not only the
        // in-memory user.
        SessionManager.getInstance().setCurrentUser(null); // next start: the kept login is replayed
        open(IndexActivity.class);
        Host.waitFor(() -> SessionManager.getInstance().isLoggedIn());
        assertEquals("carmen.w@example.com", SessionManager.getInstance().getCurrentUser().email);
    }

    @Test
    public void languageSwitchFollowsTheWholeApp() {
        // Choosing Chinese finishes settings and starts home again, already in Chinese. A deep
        // link then shows that server data also comes back in Chinese, and a reopened settings
        // screen has moved the tick and translated its rows.
        Activity settings = settings();
        assertTrue(rows(settings).containsAll(List.of("English ✓", "中文")));
        tapRow(settings, "中文");
        assertTrue(settings.isFinishing());
        Activity home = Host.follow();
        assertEquals("泊車位列表", ((TextView) ((GridView) home.findViewById(R.id.gridMenu)).getChildAt(3)
                .findViewById(R.id.btnMenuItem)).getText().toString());
        // The deep link asks for place 1. awaitStarted waits for the detail intent, whose data
        // extra holds the place as JSON.
        DeepLinkHandler.getInstance().handleIntent(new Intent().putExtra("gotoPage", "ListDetail").putExtra("id", "1"));
        assertEquals("server answers in Chinese", "菲林明道電單車泊位",
                new Gson().fromJson(awaitStarted().getStringExtra("data"), JsonObject.class).get("title").getAsString());
        assertTrue(rows(open(SettingActivity.class)).containsAll(List.of("English", "中文 ✓", "登入")));
    }

    @Test
    public void logoutClearsTheSession() {
        login(open(IndexActivity.class), "alice@example.com", "alice123");
        Activity settings = open(SettingActivity.class);
        tapRow(settings, "Logout");
        assertNotNull(alert("Logout"));
        tapAlert(true);
        assertTrue(settings.isFinishing());
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertNull(session().getString("sessionID", null));
        assertNull(session().getString("email", null));
        assertTrue(rows(open(SettingActivity.class)).containsAll(List.of("Login", "Register")));
    }

    @Test
    public void settingsRowsOpenNotificationSettingsAndLinks() {
        Activity settings = open(SettingActivity.class);
        tapRow(settings, "Notifications");
        assertEquals(LiveReportSettingActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        for (String[] link : new String[][]{{"About us", "aboutus"}, {"Contact us", "contactus"}, {"Fan page", "fanpage"}}) {
            tapRow(settings, link[0]);
            Intent view = Host.nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://www.app-info.example/" + link[1] + ".php", view.getDataString());
        }
    }
}
