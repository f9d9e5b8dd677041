/*
 * Stand-in replacement for the CommonTitleBar widget (not served by any registry): a title bar
 * with a left custom view (the back / close buttons), a centred title text view and a right
 * custom view, set up from layout attributes (res/values/framework.xml, styleable
 * CommonTitleBar). Only the members this project calls are here.
 */
package com.wuhenzhizao.titlebar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvitix.ynrcc.openapi.R;

public class CommonTitleBar extends RelativeLayout {

    private final TextView mCenterTextView;
    private View mRightCustomView;

    public CommonTitleBar(Context context) {
        this(context, null);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Only six attributes are read here. The real widget's leftType, centerType, rightType,
        // fillStatusBar, showBottomLine and other attributes are ignored, so the centre title text
        // is always shown.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CommonTitleBar);
        try {
            setBackgroundColor(array.getColor(R.styleable.CommonTitleBar_titleBarColor, Color.WHITE));
            setMinimumHeight(Math.round(48 * density));

            int leftLayout = array.getResourceId(R.styleable.CommonTitleBar_leftCustomView, 0);
            if (leftLayout != 0) {
                View leftView = LayoutInflater.from(context).inflate(leftLayout, this, false);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.addRule(ALIGN_PARENT_START);
                params.addRule(CENTER_VERTICAL);
                addView(leftView, params);
            }

            mCenterTextView = new TextView(context);
            mCenterTextView.setGravity(Gravity.CENTER);
            mCenterTextView.setSingleLine(true);
            mCenterTextView.setEllipsize(TextUtils.TruncateAt.END);
            mCenterTextView.setTextColor(array.getColor(R.styleable.CommonTitleBar_centerTextColor,
                    Color.parseColor("#333333")));
            mCenterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, array.getDimension(
                    R.styleable.CommonTitleBar_centerTextSize,
                    17 * context.getResources().getDisplayMetrics().scaledDensity));
            mCenterTextView.setText(array.getString(R.styleable.CommonTitleBar_centerText));
            LayoutParams centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            centerParams.addRule(CENTER_IN_PARENT);
            int sideRoom = Math.round(90 * density);
            mCenterTextView.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels - 2 * sideRoom);
            addView(mCenterTextView, centerParams);

            int rightLayout = array.getResourceId(R.styleable.CommonTitleBar_rightCustomView, 0);
            if (rightLayout != 0) {
                mRightCustomView = LayoutInflater.from(context).inflate(rightLayout, this, false);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.addRule(ALIGN_PARENT_END);
                params.addRule(CENTER_VERTICAL);
                addView(mRightCustomView, params);
            }
        } finally {
            array.recycle();
        }
    }

    public TextView getCenterTextView() {
        return mCenterTextView;
    }

    /**
     * The view inflated from the rightCustomView layout, or null when the layout gives none.
     */
    public View getRightCustomView() {
        return mRightCustomView;
    }
}
