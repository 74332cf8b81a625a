/*
 * Lays out one row of a WearableListView with a circle and a name, and reacts as the list moves
 * the row to or away from the center. A centered row turns its circle red and grows it to the full
 * settings radius. Other rows turn gray and shrink to three quarters of that radius. Changes
 * animate over 150 ms when the list asks for animation and apply at once otherwise. The views are
 * looked up in onFinishInflate, which must run before either callback.
 */
package com.zensatia.dictaphone.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatia.dictaphone.R;

public class FilesListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {
    private final int grayColor;
    private final int redColor;
    private final float radius;
    private final float smallRadius;

    private CircledImageView circle;
    private TextView nameView;
    private ObjectAnimator toSmallAnimator;
    private ObjectAnimator toLargeAnimator;
    private AnimatorSet toSmallSet;
    private AnimatorSet toLargeSet;

    public FilesListItemLayout(final Context context) {
        this(context, null);
    }

    public FilesListItemLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilesListItemLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        grayColor = getResources().getColor(R.color.wl_gray);
        redColor = getResources().getColor(R.color.red_recording);
        radius = getResources().getDimension(R.dimen.default_settings_circle_radius);
        // Example: a 20 px radius dimension gives a 15 px small radius.
        smallRadius = radius * 0.75f;
        // circle is still null while the constructor runs, so these first sets are only ever
        // cancelled. Each animated callback builds a new animator aimed at the inflated circle
        // before starting it.
        toSmallAnimator = ObjectAnimator.ofFloat(circle, "circleRadius", radius, smallRadius);
        toSmallSet = new AnimatorSet().setDuration(150L);
        toSmallSet.playTogether(toSmallAnimator);
        toLargeAnimator = ObjectAnimator.ofFloat(circle, "circleRadius", smallRadius, radius);
        toLargeSet = new AnimatorSet().setDuration(150L);
        toLargeSet.playTogether(toLargeAnimator);
    }

    @Override
    public void onCenterPosition(final boolean animated) {
        circle.setCircleColor(redColor);
        if (animated) {
            // Cancelling first and then starting from getCircleRadius makes the grow continue from
            // wherever the circle currently is. Example: a circle left at 17.5 px by an earlier
            // animation grows from 17.5 to 20 px over 150 ms instead of jumping.
            toLargeSet.cancel();
            if (!toLargeSet.isRunning()) {
                toLargeAnimator = ObjectAnimator.ofFloat(circle, "circleRadius", circle.getCircleRadius(), radius);
                toLargeSet = new AnimatorSet().setDuration(150L);
                toLargeSet.playTogether(toLargeAnimator);
                toLargeSet.start();
            }
        } else {
            toLargeSet.cancel();
            toSmallSet.cancel();
            // Without animation, a running grow or shrink is stopped and the full radius is applied
            // immediately.
            circle.setCircleRadius(radius);
        }
    }

    @Override
    public void onNonCenterPosition(final boolean animated) {
        circle.setCircleColor(grayColor);
        if (animated) {
            toSmallSet.cancel();
            if (!toSmallSet.isRunning()) {
                // The shrink likewise starts from the current radius, so a half-finished grow
                // reverses smoothly toward the small radius.
                toSmallAnimator = ObjectAnimator.ofFloat(circle, "circleRadius", circle.getCircleRadius(), smallRadius);
                toSmallSet = new AnimatorSet().setDuration(150L);
                toSmallSet.playTogether(toSmallAnimator);
                toSmallSet.start();
            }
        } else {
            toSmallSet.cancel();
            circle.setCircleRadius(smallRadius);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        circle = (CircledImageView) findViewById(R.id.circle);
        nameView = (TextView) findViewById(R.id.name);
    }
}
