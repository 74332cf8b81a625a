/*
 * Selection row that implements Checkable with its own checked flag and mirrors that flag into the
 * view's activated state. At construction it reads a faded alpha and two colors from resources,
 * and after inflation it looks up three child views.
 */
package com.zensatia.dictaphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatia.dictaphone.R;

/**
 * A recordings list row; checked while it is selected for a multi-select action.
 */
public class FilesListItemLayout extends LinearLayout implements Checkable {
    private final float fadedAlpha;
    private final int grayColor;
    private final int lightBlueColor;

    private TextView timeText;
    private ImageView syncIcon;
    private ImageView removeIcon;
    private boolean checked;

    public FilesListItemLayout(Context context) {
        this(context, null);
    }

    public FilesListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilesListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The float cast comes before the division, so a resource value of 40 gives 0.4 rather
        // than integer division's 0.
        fadedAlpha = (float) getResources().getInteger(R.integer.action_text_faded_alpha) / 100;
        grayColor = getResources().getColor(R.color.wl_gray);
        lightBlueColor = getResources().getColor(R.color.light_blue);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only once inflation finishes, so they are looked up here and not in the
        // constructor.
        syncIcon = (ImageView) findViewById(R.id.circleSync);
        removeIcon = (ImageView) findViewById(R.id.circleRemove);
        timeText = (TextView) findViewById(R.id.time_text);

    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The activated state lets state-based drawables show the row as selected.
        setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Toggles through setChecked so the activated state stays in step.
        setChecked(!checked);
    }
}
