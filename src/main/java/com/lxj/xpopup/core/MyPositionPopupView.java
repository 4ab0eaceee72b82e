/*
 * Sizes the popup content view to its max and preferred dimensions, passing adjustTranslation as a
 * callback that sets u's horizontal offset (centered on screen or a.y) and its vertical offset
 * a.z.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import util.PopupUtils;

public class MyPositionPopupView extends PositionPopupView {

    public MyPositionPopupView(@NonNull Context context) {
        super(context);
    }

    private void adjustTranslation() {
        // Any exception is printed and swallowed, so translations already applied stay in place.
        try {
            float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            // Example: a 1080 px screen and a 600 px wide u give 240 left-to-right and -240
            // right-to-left.
            if (a.B) {
                // Center horizontally on screen, mirrored for right-to-left layouts
                float translationX = (!PopupUtils.isLayoutRtl(getContext()) ? screenWidth - u.getMeasuredWidth() : -(screenWidth - u.getMeasuredWidth())) / 2.0f;
                u.setTranslationX(translationX);
            } else {
                u.setTranslationX(a.y);
            }
            u.setTranslationY(a.z);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void w() {
        // The base setup runs before sizing and translation.
        super.w();
        PopupUtils.applyPopupSize((ViewGroup) getPopupContentView(), getMaxWidth(), getMaxHeight(),
                getPopupWidth(), getPopupHeight(), () -> MyPositionPopupView.this.adjustTranslation());
    }
}
