package com.talvenix.polyglotitalian.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talvenix.polyglotitalian.R;

import util.ThemeHelper;

/**
 * A word's score of 0..3 as three dots in a row: one filled dot per point, rings for the rest.
 */
public class RatingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rating;

    /**
     * Made in code only for the action bar, so drawn in the bar's white, as its icons are.
     */
    public RatingView(Context context) {
        this(context, null);
        paint.setColor(Color.WHITE);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ThemeHelper.getAttrColor(context, R.attr.colorAccent));
        paint.setStrokeWidth(dpToPx(1.5f));
    }

    public void setRating(int rating) {
        this.rating = rating;
        invalidate();
    }

    /**
     * E.g. 12dp at density 2.0 gives 24 pixels.
     */
    public int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = dpToPx(24) + getPaddingLeft() + getPaddingRight();
        int height = dpToPx(8) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cell = width / 3;
        // Dots of 70% of a cell leave a gap between them.
        float radius = Math.min(cell, height) * 0.35f;
        float cy = getPaddingTop() + height / 2;
        for (int i = 0; i < 3; i++) {
            paint.setStyle(i < rating ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(getPaddingLeft() + cell * i + cell / 2, cy, radius, paint);
        }
    }
}
