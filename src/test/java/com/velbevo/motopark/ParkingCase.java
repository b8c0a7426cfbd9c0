package com.velbevo.motopark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

/** Reaches the parking screens from the home grid and works them as a user does. */
public abstract class ParkingCase extends AppCase {

    /** Taps the home grid's cell at that position and returns the screen it opens. */
    protected Activity openFromHome(int cell) {
        return tapCell(home(), cell);
    }

    protected static Activity tapCell(Activity home, int cell) {
        GridView grid = home.findViewById(R.id.gridMenu);
        grid.getAdapter().getView(cell, null, grid).findViewById(R.id.btnMenuItem).performClick();
        return Host.follow();
    }

    /** The parking list (home cell 3) once its first page has arrived. */
    protected Activity openList() {
        Activity list = openFromHome(3);
        Host.waitFor(() -> rows(list).getAdapter().getItemCount() > 1);
        return list;
    }

    /** From the list, the detail of the place with that title. */
    protected Activity openDetail(String title) {
        RecyclerView rv = rows(openList());
        tap(rv, allRows(rv).indexOf(title));
        return Host.follow();
    }

    protected static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.tableView);
    }

    /** The row at that position as the list binds it. */
    protected static View row(RecyclerView rv, int position) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to that row and lets the screen draw a frame. */
    protected static void scrollTo(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Scrolls to the end of the list until no "loading" row is left; the titles of its rows. */
    protected static List<String> allRows(RecyclerView rv) {
        String loading = rv.getContext().getString(R.string.loading);
        Host.waitFor(() -> {
            scrollTo(rv, rv.getAdapter().getItemCount() - 1);
            return !text(row(rv, rv.getAdapter().getItemCount() - 1), R.id.name).equals(loading);
        });
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            titles.add(text(row(rv, i), R.id.name));
        }
        return titles;
    }

    /** Chooses the spinner's entry with that label. */
    protected static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (label.equals(((TextView) spinner.getAdapter().getView(i, null, spinner).findViewById(R.id.text)).getText().toString())) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the spinner tells of it after a frame
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Taps the list row at that position, as a finger does. */
    protected static void tap(RecyclerView rv, int position) {
        scrollTo(rv, position);
        View row = rv.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    /** Taps the screen's search bar, searches that text in the Places screen and hands its answer back. */
    protected static void searchPlace(Activity screen, String text) {
        screen.findViewById(R.id.txtSearchBar).performClick();
        Intent pick = Host.nextStarted();
        Activity places = Host.start(pick);
        EditText query = (EditText) ((ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(screen).receiveResult(pick, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        Host.idle();
    }
}
