/*
 * Shows a one-time news dialog when the installed versionName equals the R.string.newsVersion
 * resource and that version has not been recorded yet. The version is written to MP_PREFERENCE
 * under newsVersion only inside the dialog's click listener. Any exception, including a failed
 * package lookup, is logged through AppLogger.logPage and no dialog is shown.
 */
package com.velbevo.motopark.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.R;

public class NewsHandler {
    private String newsVersionKey = "newsVersion";

    public void showNewsIfNeeded(Context context){

        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final SharedPreferences prefs = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            String newsVersion = prefs.getString(newsVersionKey, "");

            // Both conditions must hold: the news has not been recorded for this version, and this
            // install's version is the one the news is meant for.
            if(!newsVersion.equals(pInfo.versionName))
                if (pInfo.versionName.equals(context.getString(R.string.newsVersion))) {
                    new LoadingHelper(context).showAlert(context.getString(R.string.news), context.getString(R.string.newsContent), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // Recording the version here, not before the dialog is shown, means
                            // the dialog appears again on later calls until it is clicked.
                            editor.putString(newsVersionKey, pInfo.versionName);
                            editor.commit();
                        }
                    });
                }
        } catch (Exception e) {
            AppLogger.getInstance().logPage(context,"NewsHandler error:" + e);
        }
    }
}
