package com.alderix.customsource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that draws thin grey lines between its cells.
 */
public class LineGridView extends GridView {

    private final Paint mLinePaint = new Paint();

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(Color.LTGRAY);
        // Width 0 is a hairline: one pixel whatever the density.
        mLinePaint.setStrokeWidth(0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int columns = Math.max(getNumColumns(), 1);
        int count = getCount();
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            int position = getFirstVisiblePosition() + i;
            // A line on the right unless the cell ends its row, and below unless a cell follows
            // in the next row.
            if ((position + 1) % columns != 0 && position + 1 < count) {
                canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), mLinePaint);
            }
            if (position + columns < count) {
                canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), mLinePaint);
            }
        }
    }
}
