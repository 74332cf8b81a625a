// Stand-in for it.neokree.materialtabs.MaterialTab (MaterialTabs library, not served on Maven
// Central): one clickable icon cell of a MaterialTabHost.
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MaterialTab implements View.OnClickListener {
    private static final float INACTIVE_ALPHA = 0.5f;

    private final FrameLayout view;
    private final ImageView icon;
    private MaterialTabListener listener;
    private MaterialTabHost host;
    private int position;

    MaterialTab(Context context) {
        view = new FrameLayout(context);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view.setClickable(true);
        view.setOnClickListener(this);
        setActive(false);
    }

    public MaterialTab setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }

    void attach(MaterialTabHost host, int position) {
        this.host = host;
        this.position = position;
    }

    View getView() {
        return view;
    }

    MaterialTabListener getTabListener() {
        return listener;
    }

    void setActive(boolean active) {
        view.setSelected(active);
        icon.setAlpha(active ? 1f : INACTIVE_ALPHA);
    }

    @Override
    public void onClick(View v) {
        if (host != null) {
            host.onTabClicked(this);
        }
    }
}
