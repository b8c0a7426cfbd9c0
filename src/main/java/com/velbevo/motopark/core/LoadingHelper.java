/*
 * Builds dialogs on one Context: a loading dialog, a one-button alert and a two-button confirm,
 * where both boxes are SweetAlertDialogs that can't be cancelled and fall back to string resources
 * for null button labels. The loading dialog is kept on the instance, so showLoading and
 * dismissLoading must be called in pairs on the same LoadingHelper.
 */
package com.velbevo.motopark.core;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.R;

public class LoadingHelper {

    Context context;
    /**
     * Set only by showLoading; it is null before that, so dismissLoading called first throws
     * NullPointerException.
     */
    com.c.a.a.a_2 progressDialog;
    public LoadingHelper(Context context){
        this.context = context;
    }

    /**
     * show loading message
     */
    public LoadingHelper showLoading(){
        progressDialog = com.c.a.a.a_2.a(context, "Loading", true, false, null);
        progressDialog.a("Loading...");
        // Returning this lets a caller create the helper and show loading in one expression.
        return this;
    }

    /**
     * dismiss loading method
     */
    public void dismissLoading(){
        progressDialog.dismiss();
    }

    /**
     * show alert box
     */
    public void showAlert(String title, String message, String btnMessage, int alertType, SweetAlertDialog.OnSweetClickListener confirmClickListener){
        // A null label falls back to R.string.ok; an empty string is shown as given.
        if(btnMessage == null){
            btnMessage = context.getString(R.string.ok);
        }
        SweetAlertDialog alert = new SweetAlertDialog(context, alertType)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText(btnMessage)
                .setConfirmClickListener(confirmClickListener);
        // Back presses and outside touches won't close the box; closing it is left to the
        // library's handling of the confirm button and the given listener.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * show confirm box
     */
    public void showConfirm(String title, String message, String leftBtnMessage, SweetAlertDialog.OnSweetClickListener leftClickListener, String rightBtnMessage, SweetAlertDialog.OnSweetClickListener rightClickListener){
        // The right button is the confirm slot and defaults to R.string.yes; the left is the
        // cancel slot and defaults to R.string.no.
        if(rightBtnMessage == null){
            rightBtnMessage = context.getString(R.string.yes);
        }
        if(leftBtnMessage == null){
            leftBtnMessage = context.getString(R.string.no);
        }
        SweetAlertDialog alert = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .setCancelText(leftBtnMessage)
                .setCancelClickListener(leftClickListener)
                .setConfirmText(rightBtnMessage)
                .setConfirmClickListener(rightClickListener);
        alert.setCancelable(false);
        alert.show();
    }



}
