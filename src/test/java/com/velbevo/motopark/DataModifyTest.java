/*
 * Walks a logged-in user from the home menu's data entry through a name search into the list it
 * opens. From there the user goes either into a new place's wizard or into a found place's edit
 * history. The wizard has four steps, each guarded by a check on Next, and its last Next asks for
 * confirmation before sending the record. Success returns through home to the list, where the
 * list's own search box finds the result. Helpers wait on what a user would see, such as rows
 * loaded or dialogs gone, because screens fill in from answers that arrive later.
 */
package com.velbevo.motopark;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.c.a.a.a_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.velbevo.motopark.activity.IndexActivity;
import com.velbevo.motopark.activity.ListActivity;
import com.velbevo.motopark.model.ParkingItem;
import com.velbevo.motopark.model.SelectOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import standin.Host;
import standin.maps.StandInMap;
import standin.maps.StandInMaps;
import standin.server.StandInServer;

/** Adding and editing parking data: the search, a place's edit history and the four-step wizard. */
public class DataModifyTest extends ParkingCase {
    /** The screens the last search went through: its list and the detail opened from it. */
    private Activity found, detail;

    /** Home -> "add/edit data" (logged in as alice) -> a search for the name -> the list it opens, its first page shown. */
    private Activity searchData(String name) {
        Activity home = home();
        // Logs in as alice before using the menu. searchRefusesAnEmptyName reaches the same search
        // screen without logging in.
        login(home, "alice@example.com", "alice123");
        GridView grid = home.findViewById(R.id.gridMenu);
        // Position 6 is the add/edit data item. Its view is built through the adapter rather than
        // taken from the grid's children, so the test does not depend on the grid having laid that
        // item out.
        grid.getAdapter().getView(6, null, grid).findViewById(R.id.btnMenuItem).performClick();
        Activity search = Host.follow();
        type(search, R.id.txtSearch, name);
        search.findViewById(R.id.btnSearch).performClick();
        // Keeps the list in found for tests that later hand results back to it.
        return found = shown(Host.follow());
    }

    /** The list, once its first page is shown. */
    private static Activity shown(Activity list) {
        RecyclerView rows = list.findViewById(R.id.tableView);
        // A page still loading ends with a row named by R.string.loading. The list counts as shown
        // once rows exist and the last one is not that loading row.
        Host.waitFor(() -> rows.getChildCount() > 0 && !string(R.string.loading).equals(text(rows.getChildAt(rows.getChildCount() - 1), R.id.name)));
        return list;
    }

    /** The found place's detail -> edit: its history, once loaded. */
    private Activity history(String name) {
        RecyclerView rows = searchData(name).findViewById(R.id.tableView);
        tap(rows, 0);
        detail = Host.follow();
        detail.findViewById(R.id.btnEditData).performClick();
        Activity history = Host.follow();
        RecyclerView versions = history.findViewById(R.id.tableView);
        // The first row only has btnRestore once it is a loaded version, so this waits out any
        // loading row.
        Host.waitFor(() -> versions.getChildCount() > 0 && versions.getChildAt(0).findViewById(R.id.btnRestore) != null);
        return history;
    }

    /** The list's create button, from a search that finds nothing: the wizard for a new place. */
    private Activity newPlaceWizard() {
        Activity list = searchData("Zeta Corner");
        // A search that finds nothing shows the create button, which is checked before it is
        // tapped.
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnCreate).getVisibility());
        list.findViewById(R.id.btnCreate).performClick();
        return ready(Host.follow());
    }

    /** The wizard once a user can tap Next: its selection lists loaded and the loading dialog gone. */
    private static Activity ready(Activity wizard) {
        // The wizard needs both the type spinner's adapter, set once the selection lists arrive,
        // and no showing a_2 dialog. Waiting on only one could let Next be tapped while the screen
        // is still loading.
        Host.waitFor(() -> ((Spinner) wizard.findViewById(R.id.spinnerType)).getAdapter() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof a_2 && d.isShowing()));
        StandInMaps.settle();
        return wizard;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // Robolectric does not pass a finished activity's result to the one that started it. The
        // request intent, result code and data are therefore fed to the caller's onActivityResult
        // by hand.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Host.idle();
    }

    private static void select(Activity wizard, int spinner, String label) {
        Spinner s = wizard.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            // Items are SelectOptions.Option and matching is by exact label, so a change in an
            // option's wording fails here by name.
            if (label.equals(((SelectOptions.Option) s.getItemAtPosition(i)).label)) {
                s.setSelection(i);
                // Runs the selection listener, which the spinner posts, before the test goes on.
                Host.idle();
                return;
            }
        }
        fail("no " + label);
    }

    private static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /** Taps Next; the step's check either lets it pass (refusal null) or shows the refusal, which is closed. */
    private void next(Activity wizard, Integer refusal) {
        wizard.findViewById(R.id.btnNext).performClick();
        Host.idle();
        if (refusal == null) {
            // A passing Next must show no alert at all, not just no refusal.
            assertNull(alert());
        } else {
            assertEquals(string(refusal), alertText());
            // The refusal is closed so the next check starts with no dialog on screen.
            tapAlert(true);
        }
    }

    /** The visible step, 1 to 4. */
    private static int step(Activity wizard) {
        for (int i = 1; i <= 4; i++) {
            // Step views are found by resource name, step1 to step4. The first visible one is the
            // step, and 0 means none is visible.
            if (wizard.findViewById(wizard.getResources().getIdentifier("step" + i, "id", wizard.getPackageName())).getVisibility() == View.VISIBLE) return i;
        }
        return 0;
    }

    /** Picks a photo of the given size in the gallery (Robolectric decodes a picked image at the size hinted for its Uri). */
    private static void pickPhoto(Activity wizard, int width, int height) {
        // The grant comes before the tap, so the gallery picker opens instead of a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        wizard.findViewById(R.id.btnSelectPhoto).performClick();
        Intent gallery = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The size in the Uri makes each picked photo a distinct Uri, and the hint sets its
        // decoded size. So 699x900 decodes as 699 wide and 900 high.
        Uri photo = Uri.parse("content://media/external/images/media/" + width + "x" + height);
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, width, height);
        shadowOf(wizard).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        Host.idle();
    }

    /** Next on the last step, confirmed: the record is sent; after the success alert the app goes home and on to the list. */
    private Activity submit(Activity wizard) {
        wizard.findViewById(R.id.btnNext).performClick();
        // The first Next on step 4 must ask for confirmation, and only tapping confirm sends the
        // record.
        assertEquals(string(R.string.confirmEditData), alertText());
        tapAlert(true);
        // Sending runs in the background, so the wait is for the success alert specifically, not
        // just any alert.
        Host.waitFor(() -> alert() != null && string(R.string.success).equals(alertText()));
        tapAlert(true);
        Activity list = Host.follow();
        assertTrue(list instanceof ListActivity);
        shown(list);
        assertEquals(IndexActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        return list;
    }

    /** The list's own search box: the rows it finds for the text. */
    private static RecyclerView find(Activity list, String text, String firstName) {
        EditText box = list.findViewById(R.id.txtSearchBar);
        box.setText(text);
        // onEditorAction with the search action runs the box's editor listener as the keyboard's
        // search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView rows = list.findViewById(R.id.tableView);
        // Waiting for firstName in the first row, not just any rows, keeps earlier results from
        // ending the wait.
        Host.waitFor(() -> rows.getChildCount() > 0 && firstName.equals(text(rows.getChildAt(0), R.id.name)));
        return rows;
    }

    /** A view's text, or null when it holds no such TextView. */
    protected static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static String text(Activity activity, int id) {
        // The decor view covers the whole window, so fields on any wizard step are found whether
        // or not that step is visible.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds a motorcycle place through all four steps. The pin comes from where the user moved
     * the map, and an 800x900 photo is above 700 on both sides.
     */
    @Test
    public void newPlaceIsAddedAndFoundInTheList() {
        Activity wizard = newPlaceWizard();
        select(wizard, R.id.spinnerType, "Motorcycle Street Parking");
        select(wizard, R.id.spinnerDistrict, "Wan Chai");
        next(wizard, null);
        type(wizard, R.id.txtPlaceNameEnglish, "Zeta Corner");
        type(wizard, R.id.txtPlaceNameChinese, "Zeta 角");
        next(wizard, null);
        StandInMap map = StandInMaps.lastMap();
        // The user moves the camera onto the place, and btnUpdateLocation then takes that
        // position, as the coordinates read back after the search show.
        map.moveCameraByUser(new CameraPosition(new LatLng(22.2801, 114.1802), 17, 0, 0));
        Host.idle();
        wizard.findViewById(R.id.btnUpdateLocation).performClick();
        next(wizard, null);
        type(wizard, R.id.txtNops, "6");
        pickPhoto(wizard, 800, 900);
        Locale device = Locale.getDefault();
        // Locale-aware formatting under a German default writes 22.2801 as 22,2801. Sending under
        // it checks that the coordinates still come back intact, and the finally restores the
        // device locale for later tests.
        Locale.setDefault(Locale.GERMANY); // as Android sets it again from the device on a configuration change
        Activity list;
        try {
            list = submit(wizard);
        } finally {
            Locale.setDefault(device);
        }

        RecyclerView rows = find(list, "Zeta", "Zeta Corner");
        // The count typed as "6" shows in the row as "6 spaces".
        assertEquals("6 spaces", text(rows.getChildAt(0), R.id.extraDescription));
        tap(rows, 0);
        // Tapping the row starts the detail with the place as JSON in data. The coordinates must
        // match the camera target within 1e-6 degrees, and the photo must have been kept.
        ParkingItem added = new Gson().fromJson(Host.nextStarted().getStringExtra("data"), ParkingItem.class);
        assertEquals(22.2801, added.lat, 1e-6);
        assertEquals(114.1802, added.lng, 1e-6);
        assertFalse(added.photo.isEmpty());
    }

    @Test
    public void existingPlaceIsComparedWithAPastVersionAndEdited() {
        RecyclerView versions = history("Fleming").findViewById(R.id.tableView);
        // newest first: the first version, with 10 spaces, is the second row
        versions.getChildAt(1).findViewById(R.id.btnCompare).performClick();
        Activity wizard = ready(Host.follow());
        assertEquals("Fleming Road Motorcycle Parking", text(wizard, R.id.txtPlaceNameEnglish));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.txtNopsDiff).getVisibility());
        assertTrue(text(wizard, R.id.txtNopsDiff).endsWith("10 -> 12"));
        assertEquals(2, StandInMaps.lastMap().markers().size());

        next(wizard, null);
        type(wizard, R.id.txtPlaceNameEnglish, "Fleming Road Bike Parking");
        next(wizard, null);
        next(wizard, null);
        Activity list = submit(wizard);
        find(list, "Fleming", "Fleming Road Bike Parking");
    }

    @Test
    public void pastVersionIsRestored() {
        // Holds the server's answer to the history request for page 1, so a pull to refresh can be
        // made while that request is still pending.
        StandInServer.hold("action=dataModifyHistory&page=1");
        Activity history = history("Fleming");
        RecyclerView rows = found.findViewById(R.id.tableView);
        // Before the restore, the found list shows the current count of 12.
        assertEquals("12 spaces", text(rows.getChildAt(0), R.id.extraDescription));
        RecyclerView versions = history.findViewById(R.id.tableView);
        Host.waitFor(StandInServer::held);
        pullToRefresh(history); // while the next page is still on its way
        // The refresh made while a request was held must still end with loaded versions.
        Host.waitFor(() -> versions.getChildCount() > 1 && versions.getChildAt(1).findViewById(R.id.btnRestore) != null);
        // The held answer is released only after the refreshed rows are there, so it arrives late
        // onto a list already loaded.
        StandInServer.release();
        // The second row is the older version with 10 spaces.
        versions.getChildAt(1).findViewById(R.id.btnRestore).performClick();
        assertEquals(string(R.string.confirmRestore), alertText());
        tapAlert(true);
        Host.waitFor(() -> alert() != null && string(R.string.done).equals(alertText()));
        tapAlert(true);

        // Results go back up the chain, history to detail to list. The list then reloads until its
        // first row shows the restored 10.
        returnResult(history, detail);
        returnResult(detail, found);
        Host.waitFor(() -> rows.getChildCount() > 0 && "10 spaces".equals(text(rows.getChildAt(0), R.id.extraDescription)));
    }

    @Test
    public void searchRefusesAnEmptyName() {
        Activity home = home();
        GridView grid = home.findViewById(R.id.gridMenu);
        grid.getAdapter().getView(6, null, grid).findViewById(R.id.btnMenuItem).performClick();
        Activity search = Host.follow();
        type(search, R.id.txtSearch, "   ");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(string(R.string.emptyPlaceName), alertText());
        assertNull(Host.nextStarted());
    }

    @Test
    public void eachStepRefusesNextUntilItsFieldsAreSet() {
        Activity wizard = newPlaceWizard();
        next(wizard, R.string.emptyType);
        select(wizard, R.id.spinnerType, "Petrol Station");
        next(wizard, R.string.emptyDistrict);
        select(wizard, R.id.spinnerDistrict, "Kwun Tong");
        next(wizard, R.string.emptyPetrol);
        select(wizard, R.id.spinnerPetrol, "Shell");
        next(wizard, null);
        assertEquals(2, step(wizard));

        next(wizard, R.string.emptyPlaceName);
        type(wizard, R.id.txtPlaceNameEnglish, "Shell Hoi Yuen Road");
        next(wizard, R.string.emptyPlaceName);
        type(wizard, R.id.txtPlaceNameChinese, "蜆殼開源道");
        next(wizard, null);
        assertEquals(3, step(wizard));

        next(wizard, R.string.emptyPin);
        wizard.findViewById(R.id.btnUpdateLocation).performClick();
        next(wizard, null);
        assertEquals(4, step(wizard));
    }

    @Test
    public void editWithNoChangeIsNotSentButAClearedCountIs() {
        rotate(history("Fleming")).findViewById(R.id.btnEditNow).performClick(); // both screens turned once
        Activity wizard = ready(rotate(ready(Host.follow())));
        next(wizard, null);
        next(wizard, null);
        next(wizard, null);
        wizard.findViewById(R.id.btnNext).performClick();
        tapAlert(true);
        assertEquals(string(R.string.noChanges), alertText());
        tapAlert(true);
        type(wizard, R.id.txtNops, ""); // a cleared space count is a change, and is sent
        submit(wizard);
    }

    @Test
    public void photoSmallerThan700OnEitherSideIsRefused() {
        Activity wizard = newPlaceWizard();
        ImageView preview = wizard.findViewById(R.id.imgPreviewCurrent);
        pickPhoto(wizard, 699, 900);
        assertEquals(string(R.string.photoTooSmall), alertText());
        tapAlert(true);
        pickPhoto(wizard, 900, 699);
        assertEquals(string(R.string.photoTooSmall), alertText());
        tapAlert(true);
        assertNull(preview.getDrawable());
    }
}
