/*
 * Draws one optional foreground drawable over the children of a LinearLayoutCompat and places it
 * by a gravity value. The drawable comes from the XML attributes in the constructor or from
 * setForeground(). Drawable state, hotspot and jump-to-state calls are passed on to it. onLayout()
 * and onSizeChanged() set the shared boundsChanged flag. draw() uses that flag to recompute the
 * drawable's bounds only when needed, just before painting it on top of everything super.draw()
 * has painted.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.velbevo.motopark.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {
    /**
     * The current foreground; null means nothing extra is drawn and the view is marked
     * will-not-draw.
     */
    private Drawable foreground;
    /**
     * Container rectangle that gravity is applied inside; reused on each recompute so draw() does
     * not allocate.
     */
    private final Rect overlayBounds = new Rect();
    /**
     * Output of Gravity.apply and the bounds handed to the drawable.
     */
    private final Rect resolvedBounds = new Rect();
    private int foregroundGravity = Gravity.FILL;
    protected boolean foregroundInsidePadding = true;
    /**
     * Set by layout and size changes and cleared by draw(), so bounds are recomputed once per
     * change rather than every frame.
     */
    boolean boundsChanged = false;

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The current foregroundGravity field (FILL) is the fallback when the attribute is absent;
        // the TypedArray is recycled once all three values are read.
        TypedArray typedArray = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.foregroundGravity = typedArray.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = typedArray.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        this.foregroundInsidePadding = typedArray.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        typedArray.recycle();
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void setForegroundGravity(int gravity) {
        // Only a different value does anything. For example, passing CENTER_VERTICAL alone gets
        // START added, and passing LEFT alone gets TOP added.
        if (this.foregroundGravity != gravity) {
            // default to start when no horizontal gravity is given
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
                gravity |= Gravity.START;
            }
            // default to top when no vertical gravity is given
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.foregroundGravity = gravity;
            if (gravity == Gravity.FILL && this.foreground != null) {
                Rect rect = new Rect();
                this.foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Without this, invalidate and schedule callbacks coming from the foreground would be
        // rejected by View.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        // Only stateful drawables are updated, which avoids needless setState calls on plain
        // drawables.
        if (drawable != null && drawable.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable current = this.foreground;
        if (current != drawable) {
            // The old drawable is detached and its scheduled runnables removed so it can no longer
            // invalidate or animate this view.
            if (current != null) {
                current.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR-assigning keeps a pending true from an earlier layout until draw() consumes it, even
        // if a later layout reports no change.
        this.boundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.boundsChanged = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Calling super first puts the foreground above the background and children.
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            if (this.boundsChanged) {
                this.boundsChanged = false;
                Rect rect = this.overlayBounds;
                Rect rect2 = this.resolvedBounds;
                // These are the width and height in the view's own coordinates, so the container
                // starts at (0,0).
                int right = getRight() - getLeft();
                int bottom = getBottom() - getTop();
                // When foregroundInsidePadding is true the container is the whole view; otherwise
                // it is inset by the padding. For example, with a 200x100 view, padding 10, the
                // flag false, CENTER gravity and a 24x24 drawable, the container is (10,10,190,90)
                // and the bounds come out (88,38,112,62).
                if (this.foregroundInsidePadding) {
                    rect.set(0, 0, right, bottom);
                } else {
                    rect.set(getPaddingLeft(), getPaddingTop(), right - getPaddingRight(), bottom - getPaddingBottom());
                }
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, rect2);
                drawable.setBounds(rect2);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Forwards the touch point so that drawables reacting to the hotspot, such as ripples,
            // start at the touch location.
            drawable.setHotspot(x, y);
        }
    }
}
