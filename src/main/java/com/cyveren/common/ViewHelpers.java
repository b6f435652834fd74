/*
 * Delays sizing work to the first pre-draw pass, when the view has been measured. Each listener
 * removes itself on its first call and returns false, which cancels that draw so the next pass
 * uses the new layout. setViewInitHeightByWidth keeps the measured width and sets the height from
 * the ratio h/w.
 */
package com.cyveren.common;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class ViewHelpers {

    public static void setViewInitSize(final View v, final int w, final int h) {
        if (v != null) {
            v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    v.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }
    }

    public static void setViewInitHeightByWidth(final View v, final float w, final float h) {
        if (v != null) {
            v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onPreDraw() {
                    // With a measured width of 720, w 16 and h 9, the height becomes 720*9/16 =
                    // 405; w must be nonzero, because the float division would otherwise give an
                    // infinite or invalid height.
                    int width = v.getMeasuredWidth();
                    int height = (int) (width * h / w);
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = width;
                    lp.height = height;
                    v.setLayoutParams(lp);
                    v.getViewTreeObserver().removeOnPreDrawListener(this);
                    v.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }
    }

}
