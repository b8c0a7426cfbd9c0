// Stand-in for the progress-HUD library (a small dialog with a spinner and a message) under the
// obfuscated name the code uses. That library is not served here; this is a plain Dialog.
package com.c.a.a;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class a_2 extends Dialog {
    private final ProgressBar spinner;
    private final TextView messageView;

    public a_2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xDD222222);
        box.setCornerRadius(pad / 2f);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackground(box);

        spinner = new ProgressBar(context);
        layout.addView(spinner);
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setPadding(0, pad / 2, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
    }

    /** Sets the message shown under the spinner. */
    public void a(CharSequence message) {
        messageView.setText(message);
    }

    /** Creates, shows and returns the HUD. */
    public static a_2 a(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                        DialogInterface.OnCancelListener cancelListener) {
        a_2 hud = new a_2(context);
        hud.a(message);
        hud.spinner.setIndeterminate(indeterminate);
        hud.setCancelable(cancelable);
        hud.setOnCancelListener(cancelListener);
        hud.show();
        return hud;
    }
}
