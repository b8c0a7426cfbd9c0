/*
 * A single shared instance keeps an exitPending flag that decides whether leaving a screen needs a
 * confirmation dialog. When the flag is false, handleExit() goes back to IndexActivity at once and
 * exitApp() finishes the activity at once. When the flag is true, both show the same confirm
 * dialog. The first listener only dismisses the dialog, leaving the flag and the screen unchanged.
 * The second listener performs the exit and then clears the flag, so the next call skips the
 * dialog.
 */
package com.velbevo.motopark.core;

import android.app.Activity;
import android.content.Intent;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.R;
import com.velbevo.motopark.activity.IndexActivity;

public class ExitHandler {
    private static ExitHandler instance = new ExitHandler();

    /**
     * Set by callers, for example while there are unsaved changes; it is reset only by a confirmed
     * exit or an explicit setter call.
     */
    private boolean exitPending = false;
    public static ExitHandler getInstance() {
        return instance;
    }

    private ExitHandler(){
    }

    public void setExitPending(boolean pending) {
        exitPending = pending;
    }

    public boolean isExitPending(){
        return this.exitPending;
    }

    /**
     * Same as setExitPending(pending).
     */
    public void updateExitPending(boolean pending) {
        if (pending)
            setExitPending(true);
        else
            setExitPending(false);
    }

    private void returnToIndex(Activity activity) {
        // The check compares the simple class name, so when the current activity is IndexActivity
        // nothing happens at all, not even finish().
        if (!activity.getClass().getSimpleName().equals("IndexActivity")) {
            Intent intent = new Intent();
            intent.setClass(activity, IndexActivity.class);
            // CLEAR_TOP removes any activities above an existing IndexActivity in the task; the
            // current activity is then finished explicitly.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public void handleExit(final Activity activity){
        if (this.isExitPending()) {
            new LoadingHelper(activity).showConfirm(activity.getString(R.string.exit), activity.getString(R.string.confirmExit), null, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            }, null, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    returnToIndex(activity);
                    // The flag is cleared after navigation, so a later call on another screen
                    // leaves without asking.
                    updateExitPending(false);
                }
            });
        }
        else {
            returnToIndex(activity);
        }
    }

    public void exitApp(final Activity activity) {
        if (this.isExitPending()) {
            new LoadingHelper(activity).showConfirm(activity.getString(R.string.exit), activity.getString(R.string.confirmExit), null, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            }, null, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    // Here the activity is only finished and no other screen is started, unlike
                    // handleExit().
                    activity.finish();
                    updateExitPending(false);
                }
            });
        }
        else {
            activity.finish();
        }
    }


}
