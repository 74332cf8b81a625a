// Stand-in for it.neokree.materialtabs.MaterialTabHost (MaterialTabs library, not served on Maven
// Central): a horizontal row of equally wide tabs, one of them highlighted.
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<>();
    private int selectedPosition = -1;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext());
    }

    public void addTab(MaterialTab tab) {
        tab.attach(this, tabs.size());
        tabs.add(tab);
        addTabView(tab);
        if (selectedPosition < 0) {
            selectedPosition = 0;
        }
        tab.setActive(tab.getPosition() == selectedPosition);
    }

    /**
     * Highlights the tab at position without calling any listener (the pager calls this when it is
     * swiped). Positions without a tab are ignored.
     */
    public void setSelectedNavigationItem(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        selectedPosition = position;
        for (MaterialTab tab : tabs) {
            tab.setActive(tab.getPosition() == position);
        }
    }

    /**
     * Lays the tab views out again from the list of added tabs.
     */
    public void notifyDataSetChanged() {
        super.removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            MaterialTab tab = tabs.get(i);
            tab.attach(this, i);
            addTabView(tab);
        }
        if (selectedPosition >= tabs.size()) {
            selectedPosition = tabs.isEmpty() ? -1 : 0;
        }
        for (MaterialTab tab : tabs) {
            tab.setActive(tab.getPosition() == selectedPosition);
        }
    }

    /**
     * Drops the tabs as well as their views, so a rebuild starts from no tabs.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        tabs.clear();
        selectedPosition = -1;
    }

    void onTabClicked(MaterialTab tab) {
        MaterialTabListener listener = tab.getTabListener();
        if (tab.getPosition() == selectedPosition) {
            if (listener != null) {
                listener.onTabReselected(tab);
            }
            return;
        }
        MaterialTab previous = selectedPosition >= 0 && selectedPosition < tabs.size()
                ? tabs.get(selectedPosition) : null;
        setSelectedNavigationItem(tab.getPosition());
        if (previous != null && previous.getTabListener() != null) {
            previous.getTabListener().onTabUnselected(previous);
        }
        if (listener != null) {
            listener.onTabSelected(tab);
        }
    }

    private void addTabView(MaterialTab tab) {
        ViewGroup parent = (ViewGroup) tab.getView().getParent();
        if (parent != null) {
            parent.removeView(tab.getView());
        }
        super.addView(tab.getView(), new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    }
}
