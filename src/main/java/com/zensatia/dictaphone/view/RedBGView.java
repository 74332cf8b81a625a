/*
 * Paints a disc in the red_recording colour centred at xOffset and yOffset above the bottom edge,
 * growing from or shrinking to a point. The constructor sets maxRadius to the screen diagonal, so
 * a fully expanded disc covers the screen from any centre on it. expand and collapse animate
 * radius between zero and that value over 500 ms and invalidate on each step. They report start
 * and end to the caller's listener.
 */
package com.zensatia.dictaphone.view;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zensatia.audiorecorder.ScreenUtils;
import com.zensatia.dictaphone.R;

public class RedBGView extends View {

    private final Paint paint;
    private final Paint borderPaint;
    private int radius;
    private int maxRadius = 1000;

    private int redColor;
    private float yOffset;
    private int xOffset;
    private final int backgroundColor;

    public RedBGView(Context context) {
        this(context, null);
    }

    public RedBGView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RedBGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        redColor = getContext().getResources().getColor(R.color.red_recording);

        backgroundColor = redColor;
        paint = new Paint();
        paint.setColor(backgroundColor);

        borderPaint = new Paint();
        int borderColor = redColor;
        borderPaint.setColor(borderColor);

        yOffset = context.getResources().getDimension(R.dimen.bottom_bar_line_height);

        int width = ScreenUtils.getScreenWidth(context);
        int height = ScreenUtils.getScreenHeight(context);
        // Example: a 1080 x 1920 screen gives sqrt(4852800), about 2202.9, so maxRadius is 2202.
        double r = Math.sqrt(height * height + width * width);
        maxRadius = (int) r;

        xOffset = width / 2;

        resetRadius();
    }

    public void resetRadius() {
        radius = 1;
        invalidate();
    }

    public void expand(AnimatorListenerAdapter listener) {
        ValueAnimator animator = ValueAnimator.ofInt(0, maxRadius);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Adds the caller's listener so it learns when the animation starts and ends.
        animator.addListener(listener);
        animator.setDuration(500);
        animator.start();
    }

    public void collapse(AnimatorListenerAdapter listener) {
        ValueAnimator animator = ValueAnimator.ofInt(maxRadius, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(listener);
        animator.setDuration(500);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius < 0)
            radius = 0;
        // The border circle is one pixel wider than the fill. Both are red unless setColor changes
        // the fill, which leaves the border red.
        canvas.drawCircle(xOffset, getHeight() - yOffset, radius + 1, borderPaint);
        canvas.drawCircle(xOffset, getHeight() - yOffset, radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes in every mode, including UNSPECIFIED, so the view takes whatever
        // size it is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setRadiusMax(Context context) {
        int width = ScreenUtils.getScreenWidth(context);
        int height = ScreenUtils.getScreenHeight(context);
        double r = Math.sqrt(width * width + height * height);
        // Sets a fixed radius of 80% of the diagonal, with no animation; a 1080 x 1920 screen
        // gives 1762.
        radius = (int) (r * 0.8);
        invalidate();
    }

    public void setXOffset(int x) {
        // Neither setter invalidates, so a new centre appears only on the next redraw, such as the
        // next animation step.
        xOffset = x;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }
}
