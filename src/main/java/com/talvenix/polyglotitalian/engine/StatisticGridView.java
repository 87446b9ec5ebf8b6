/*
 * A GridView that remembers its column count and pads both sides equally with the width left over
 * after whole columns.
 */
package com.talvenix.polyglotitalian.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class StatisticGridView extends GridView {

    private int columns;

    public StatisticGridView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Center the columns by splitting the leftover width between both sides
        if (columns != 0 && getChildCount() != 0) {
            // Integer division drops the remainder: a width of 1010 with 4 columns gives 1008,
            // leaving 2 spare and a padding of 1 on each side.
            int spareSpace = getMeasuredWidth() - getMeasuredWidth() / columns * columns;
            int pad = spareSpace / 2;
            setPadding(pad, 0, pad, 0);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public void setNumColumns(int count) {
        columns = count;
        super.setNumColumns(count);
    }
}
