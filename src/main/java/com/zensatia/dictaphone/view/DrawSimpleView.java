/*
 * Draws one filled circle, centred across the width, whose radius is a base radius plus an
 * amplitude. setData turns a sound level into a peak amplitude and starts an animator that decays
 * it to zero over 500 ms. Each animated step stores the amplitude and invalidates, so onDraw
 * repaints the circle at its new size.
 */
package com.zensatia.dictaphone.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zensatia.dictaphone.R;

public class DrawSimpleView extends View {

    private ValueAnimator animator;
    /**
     * Extra radius in pixels added in onDraw; only the decay animator writes it.
     */
    private int amplitude;
    private float radius;
    private int level = 0;
    private float yOffset;

    private final Paint redPaint = new Paint();
    private final int redColor;
    private final Paint circlePaint;
    private final int circleColor;

    private boolean active = false;

    public DrawSimpleView(Context context) {
        this(context, null);
    }

    public DrawSimpleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawSimpleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        redColor = getContext().getResources().getColor(R.color.red_recording);
        redPaint.setColor(redColor);

        circlePaint = new Paint();
        circleColor = getContext().getResources().getColor(R.color.sound_circle);
        circlePaint.setColor(circleColor);

        yOffset = context.getResources().getDimension(R.dimen.bottom_bar_line_height);
        radius = context.getResources().getDimension(R.dimen.half_btn_recording);
    }

    public void resetLevel() {
        level = 0;
    }

    /** Puts the circle's centre yOffset above the bottom edge. */
    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int xOffset = getWidth() / 2;
        if (amplitude < 0)
            amplitude = 0;
        float r = radius + amplitude;
        canvas.drawCircle(xOffset, getHeight() - yOffset, r, circlePaint);
    }

    public void setData(int level) {
        this.level = Math.abs(level);

        // Room left between the base circle and the view's side. Example: width 1080 and radius 60
        // give maxR 480, and level 16384 gives amp (480 / 32767) * 16384, cut to 240.
        float maxR = ((getWidth() / 2f) - radius);
        int amp = (int) ((maxR / (float) Short.MAX_VALUE) * this.level);
        // A new peak restarts the decay only if it is larger than the amplitude now shown. Quieter
        // levels that arrive mid-decay are dropped, so the circle never shrinks abruptly.
        if (amplitude < amp) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofInt(amp, 0);
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    amplitude = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
    }
}
