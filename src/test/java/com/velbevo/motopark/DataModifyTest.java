package com.velbevo.motopark;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevo.motopark.activity.*;

import org.junit.Test;

import standin.Host;

/** Adding and editing parking data: the search, a place's edit history and the wizard. */
public class DataModifyTest extends AppCase {

    /** Home -> "add/edit data" (logged in as alice) -> the search screen. */
    private Activity dataSearch() {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        GridView grid = home.findViewById(R.id.gridMenu);
        grid.getAdapter().getView(6, null, grid).findViewById(R.id.btnMenuItem).performClick();
        return Host.follow();
    }

    /** Searches for a name and returns the list it opens, once its first page is shown. */
    private Activity search(Activity search, String name) {
        ((TextView) search.findViewById(R.id.txtSearch)).setText(name);
        search.findViewById(R.id.btnSearch).performClick();
        Activity list = Host.follow();
        RecyclerView rows = list.findViewById(R.id.tableView);
        Host.waitFor(() -> rows.getChildCount() > 0 && !getString(R.string.loading).equals(text(rows.getChildAt(rows.getChildCount() - 1), R.id.name)));
        return list;
    }

    /** Taps a list row, as a finger does. */
    private static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Host.idle();
    }

    /** A view's text, or null when the view holds no such TextView. */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void pastVersionIsRestored() {
        Activity list = search(dataSearch(), "Fleming");
        RecyclerView rows = list.findViewById(R.id.tableView);
        assertEquals("Fleming Road Motorcycle Parking", text(rows.getChildAt(0), R.id.name));
        assertEquals("12 spaces", text(rows.getChildAt(0), R.id.extraDescription));
        tap(rows, 0);
        Activity detail = Host.follow();
        detail.findViewById(R.id.btnEditData).performClick();
        Activity history = Host.follow();
        RecyclerView versions = history.findViewById(R.id.tableView);
        Host.waitFor(() -> versions.getChildCount() > 1 && versions.getChildAt(1).findViewById(R.id.btnRestore) != null);

        // newest first: the first version (10 spaces) is the second row
        versions.getChildAt(1).findViewById(R.id.btnRestore).performClick();
        assertEquals(getString(R.string.confirmRestore), alertText());
        tapAlert(true);
        Host.waitFor(() -> alert() != null && getString(R.string.done).equals(alertText()));
        tapAlert(true);

        returnResult(history, detail);
        returnResult(detail, list);
        Host.waitFor(() -> rows.getChildCount() > 0 && "10 spaces".equals(text(rows.getChildAt(0), R.id.extraDescription)));
    }

    @Test
    public void searchRefusesAnEmptyName() {
        Activity search = dataSearch();
        ((TextView) search.findViewById(R.id.txtSearch)).setText("   ");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(getString(R.string.emptyPlaceName), alertText());
        assertNull(Host.nextStarted());
    }
}
