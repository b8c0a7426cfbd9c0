/*
 * Html.ImageGetter that loads nothing: every image source yields null.
 */
package com.velbevo.motopark.utils;

import android.graphics.drawable.Drawable;
import android.text.Html;

public class NoOpImageGetter implements Html.ImageGetter {
    @Override
    public Drawable getDrawable(String source) {
        return null;
    }
};
