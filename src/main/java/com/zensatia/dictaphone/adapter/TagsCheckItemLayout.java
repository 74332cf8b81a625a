/*
 * Lays out one tag row of a WearableListView with a checkbox and a name, and scales the checkbox
 * as the list moves the row to or from the center. A centered row scales its checkbox to 1.5 on
 * both axes, and other rows scale it back to 1.0. Each change takes 150 ms when animation is
 * requested. The callbacks use the checkbox found in onFinishInflate, so inflation must finish
 * before the list notifies the row.
 */
package com.zensatia.dictaphone.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatia.dictaphone.R;

public class TagsCheckItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {
    private final int grayColor;
    private final int blueColor;
    private final float radius;
    private final float smallRadius;

    private CheckBox checkBox;
    private TextView nameView;
    private AnimatorSet expandSet;
    private AnimatorSet shrinkSet;
    private ObjectAnimator expandXAnimator;
    private ObjectAnimator expandYAnimator;
    private ObjectAnimator shrinkXAnimator;
    private ObjectAnimator shrinkYAnimator;

    public TagsCheckItemLayout(Context context) {
        this(context, null);
    }

    public TagsCheckItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagsCheckItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        grayColor = getResources().getColor(R.color.wl_gray);
        blueColor = getResources().getColor(R.color.blue);
        radius = getResources().getDimension(R.dimen.default_settings_circle_radius);
        smallRadius = radius * 0.75f;
        // These sets start empty. Each animated callback replaces its set with one that holds
        // fresh X and Y animators, so the constructor's sets exist only to be cancelled.
        expandSet = new AnimatorSet().setDuration(150L);
        shrinkSet = new AnimatorSet().setDuration(150L);
    }

    @Override
    public void onCenterPosition(final boolean animated) {
        if (expandSet != null) {
            if (animated) {
                expandSet.cancel();
                if (!expandSet.isRunning()) {
                    // Starting from getScaleX and getScaleY lets a new expansion pick up from the
                    // checkbox's current size. Example: a checkbox at 1.2 reaches 1.5 within 150
                    // ms instead of restarting from 1.0.
                    expandXAnimator = ObjectAnimator.ofFloat(checkBox, "scaleX", checkBox.getScaleX(), 1.5f);
                    expandYAnimator = ObjectAnimator.ofFloat(checkBox, "scaleY", checkBox.getScaleY(), 1.5f);
                    expandSet = new AnimatorSet().setDuration(150L);
                    // playTogether runs the X and Y scaling in parallel, so the checkbox grows
                    // evenly on both axes.
                    expandSet.playTogether(expandXAnimator, expandYAnimator);
                    expandSet.start();
                }
            } else {
                // Without animation, a running expansion or shrink is stopped and the full scale is
                // applied at once.
                expandSet.cancel();
                shrinkSet.cancel();
                checkBox.setScaleX(1.5f);
                checkBox.setScaleY(1.5f);
            }
        }
    }

    @Override
    public void onNonCenterPosition(final boolean animated) {
        if (shrinkSet != null) {
            if (animated) {
                shrinkSet.cancel();
                if (!shrinkSet.isRunning()) {
                    // The shrink also starts from the current scale, so a row that leaves the
                    // center mid-expansion, say at 1.3, eases down to 1.0.
                    shrinkXAnimator = ObjectAnimator.ofFloat(checkBox, "scaleX", checkBox.getScaleX(), 1.0f);
                    shrinkYAnimator = ObjectAnimator.ofFloat(checkBox, "scaleY", checkBox.getScaleY(), 1.0f);
                    shrinkSet = new AnimatorSet().setDuration(150L);
                    shrinkSet.playTogether(shrinkXAnimator, shrinkYAnimator);
                    shrinkSet.start();
                }
            } else {
                shrinkSet.cancel();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkBox = (CheckBox) findViewById(R.id.check);
        nameView = (TextView) findViewById(R.id.name);
    }
}
