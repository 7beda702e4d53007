/*
 * Linear layout that ignores the size its parent offers and measures itself as a square whose side
 * comes only from the display height. The side shrinks the height by a fixed 17 percent, then by
 * three fixed fractions, and both dimensions get that value with EXACTLY mode.
 */
package com.alderix.customsource;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

    /**
     * Kept from construction so onMeasure can reach the window service for the display size.
     */
    private Context mContext ;


    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context ;
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context ;
    }

    public SquareLinearLayout(Context context) {
        super(context);
        mContext = context ;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        // Size the square from the display height minus title bar, tab, pager and grid proportions
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        float titleBar = (float) (display.getHeight()*0.17);
        float tabLayout = 0.90f;
        float pagerViewLayout = 0.90f;
        float gridviewlayout = 0.25f;


        // Example: display height 1920 gives titleBar 326.4, then (1920 - 326.4) * 0.9 * 0.9 *
        // 0.25 = 322.704, truncated to 322.
        int childWidthSize = (int) ( (display.getHeight() - titleBar) * tabLayout * pagerViewLayout * gridviewlayout );
        int childHeightSize = (int) ( (display.getHeight() - titleBar) * tabLayout * pagerViewLayout * gridviewlayout);

        int wms = View.MeasureSpec.makeMeasureSpec(childWidthSize, View.MeasureSpec.EXACTLY);
        // The width spec is passed for both dimensions, so the result is square whatever the
        // height computation gives; this call sets the final measured size, replacing the one set
        // at the start.
        super.onMeasure(wms, wms);
    }
}
