/*
 * Frame layout that always reports fixedWidth by fixedHeight as its measured size.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.widget.FrameLayout;

public class SipKeyboardView extends FrameLayout {
    public  int fixedHeight;
    public  int fixedWidth;

    protected SipKeyboardView() {
        super(null);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are still measured against the parent's specs before the size is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(fixedWidth,fixedHeight);
    }
}
