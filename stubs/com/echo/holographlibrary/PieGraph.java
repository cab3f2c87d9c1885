// Stand-in for the HoloGraphLibrary graph library's PieGraph: own code, only what this app uses.
// Draws the slices as a ring from the top; the inner circle ratio is the hole's share of the
// radius in percent.
package com.echo.holographlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Keeps the slices in a list that callers may change through getSlices, and recomputes each
 * slice's share of the summed values on every draw, drawing nothing when that sum is zero or less.
 * animateToGoalValues moves each slice from its current value toward its goal value over 300 ms,
 * redrawing on every frame.
 */
public class PieGraph extends View {

    private final ArrayList<PieSlice> mSlices = new ArrayList<PieSlice>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mInnerCircleRatio;
    private Interpolator mInterpolator;

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public ArrayList<PieSlice> getSlices() {
        return mSlices;
    }

    public PieSlice getSlice(int index) {
        return mSlices.get(index);
    }

    public void addSlice(PieSlice slice) {
        mSlices.add(slice);
        invalidate();
    }

    public void setInnerCircleRatio(int ratio) {
        mInnerCircleRatio = ratio;
        invalidate();
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void animateToGoalValues() {
        final float[] start = new float[mSlices.size()];
        for (int i = 0; i < start.length; i++)
            start[i] = mSlices.get(i).getValue();

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.setInterpolator(mInterpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                for (int i = 0; i < start.length; i++) {
                    PieSlice slice = mSlices.get(i);
                    slice.setValue(start[i] + (slice.getGoalValue() - start[i]) * fraction);
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieSlice slice : mSlices)
            total += slice.getValue();
        if (total <= 0)
            return;

        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float stroke = radius * (100 - mInnerCircleRatio) / 100f;
        float half = radius - stroke / 2;
        mOval.set(getWidth() / 2f - half, getHeight() / 2f - half,
            getWidth() / 2f + half, getHeight() / 2f + half);
        mPaint.setStrokeWidth(stroke);

        float angle = -90;
        for (PieSlice slice : mSlices) {
            float sweep = 360 * slice.getValue() / total;
            mPaint.setColor(slice.mColor);
            canvas.drawArc(mOval, angle, sweep, false, mPaint);
            angle += sweep;
        }
    }
}
