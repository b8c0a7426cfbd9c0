/*
 * ImageView that sets its height from its measured width and its drawable's aspect ratio, so the
 * whole image shows at full width without empty bands. The height measure spec is ignored whenever
 * the drawable reports a usable size.
 */
package com.velbevo.motopark.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Drawables without a positive intrinsic size, such as a plain color, fall back to normal
        // ImageView measuring.
        if(getDrawable() != null && getDrawable().getIntrinsicHeight() > 0 && getDrawable().getIntrinsicWidth() > 0)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 300 and a 200x100 drawable give height 300 * 100 / 200 = 150; integer
            // division rounds down.
            int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
            setMeasuredDimension(width, height);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
