/*
 * Turns single taps on RecyclerView rows into onItemClick calls, passing the tapped child view and
 * its adapter position. Every touch passes through onInterceptTouchEvent, where it is fed to a
 * GestureDetector. The detector reports true only when a tap's finger is lifted, so scrolls and
 * long presses are not reported as taps. Because interception always returns false, the
 * RecyclerView still scrolls and its children still get their own touches.
 */
package com.velbevo.motopark.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Returning true from onSingleTapUp is what makes gestureDetector.onTouchEvent return true
        // on the ACTION_UP that ends a plain tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // The row is found from the touch position. A tap on empty space between or below the rows
        // finds no child and is ignored.
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        if(childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) when the row's item
            // is being removed or waits for a layout pass, so listeners get -1 in that case.
            listener.onItemClick(childView, view.getChildAdapterPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

}
