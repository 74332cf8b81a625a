// Stand-in for com.gc.materialdesign.views.ButtonFlat (MaterialDesignLibrary, not served on Maven
// Central): a flat (borderless) button. Its label comes from android:text.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFlat extends Button {
    public ButtonFlat(Context context) {
        this(context, null);
    }

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }
}
