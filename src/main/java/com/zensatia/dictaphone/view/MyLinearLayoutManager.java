/*
 * Lets a linear RecyclerView size itself to its content by measuring every item in the adapter,
 * not just the visible ones. onMeasure walks each position and measures it through measureChild.
 * It adds up sizes along the scroll axis and takes the cross-axis size from the first item. An
 * EXACTLY spec then replaces either total.
 */
package com.zensatia.dictaphone.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class MyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch array reused by every measureChild call: index 0 holds the width and index 1 the
     * height, both including margins.
     */
    private int[] measuredSize = new int[2];

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
        // Gets a view for the position, measures it against the parent's specs less padding, then
        // hands it back to the recycler so measuring keeps no extra views.
        View child = recycler.getViewForPosition(position);
        if (child != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
            child.measure(childWidthSpec, childHeightSpec);
            measuredDimension[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            measuredDimension[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(child);
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);

        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int height_ = 0;
        int width_ = 0;

        // Example, vertical, with three items 40, 50 and 60 high and the first 100 wide: height_
        // ends at 150 and width_ at 100. With no items both stay 0 unless a spec is exact.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, widthSpec, heightSpec, measuredSize);


            if (getOrientation() == HORIZONTAL) {
                width_ = width_ + measuredSize[0];

                if (i == 0) {
                    height_ = measuredSize[1];
                }
            } else {
                height_ = height_ + measuredSize[1];
                if (i == 0) {
                    width_ = measuredSize[0];
                }
            }

        }

        // only an exact spec overrides the size measured from the children
        switch (widthMode) {

            case View.MeasureSpec.EXACTLY:
                width_ = widthSize;
                break;

            default:
                break;
        }

        switch (heightMode) {

            case View.MeasureSpec.EXACTLY:
                height_ = heightSize;
                break;

            default:
                break;
        }
        setMeasuredDimension(width_, height_);
    }
}
