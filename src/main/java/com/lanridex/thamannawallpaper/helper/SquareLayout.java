/*
 * Lays out children like a RelativeLayout, but each measure pass ignores the parent's height spec
 * and builds one from the width spec instead.
 */
package com.lanridex.thamannawallpaper.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

class SquareLayout extends RelativeLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument RelativeLayout constructor exists only from Lollipop (API 21), hence the
     * target annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * MeasureSpec keeps the size in its low bits and the mode in the top two, so adding 150 raises
     * only the size. For example, an EXACTLY 400 width spec becomes an EXACTLY 550 height spec.
     */
    @Override

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is derived from the width spec, offset by 150.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec + 150);

    }
}
