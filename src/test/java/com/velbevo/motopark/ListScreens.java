package com.velbevo.motopark;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

/** Helpers of the parking-post and live-report tests: a home cell, a list's rows, a row's text. */
public abstract class ListScreens extends AppCase {

    /** Taps the home grid cell with this label and returns the screen it opens. */
    protected Activity openFromHome(Activity home, int label) {
        GridView grid = home.findViewById(R.id.gridMenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Button cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.btnMenuItem);
            if (cell.getText().toString().equals(home.getString(label))) {
                cell.performClick();
                return Host.follow();
            }
        }
        throw new AssertionError("no home cell " + home.getString(label));
    }

    /**
     * Lays the list out at this height and returns the rows it shows. A height past the last rows
     * is the user scrolling to the end, which asks for the next page.
     */
    protected static List<View> rows(RecyclerView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The send button beside a screen's comment field (the rows hold buttons with its id too). */
    protected static View sendButton(Activity screen) {
        return ((View) screen.findViewById(R.id.txtComment).getParent()).findViewById(R.id.btnComment);
    }
}
