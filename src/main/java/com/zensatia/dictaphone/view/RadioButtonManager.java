package com.zensatia.dictaphone.view;

import android.view.View;
import android.view.ViewParent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps RadioButtons from different layouts checked one at a time.
 */
public class RadioButtonManager {

    List<RadioButton> buttons = new ArrayList<>();
    View.OnClickListener clickListener;
    private int checkedId;
    private RadioGroup.OnCheckedChangeListener checkedChangeListener;

    public RadioButtonManager(View parentLayout, int... ids) {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (RadioButton b : buttons) {
                    ViewParent pv = b.getParent();
                    // Matches the exact class, so a RadioGroup subclass falls to the manual
                    // branch. Another plain RadioGroup is cleared; the tapped button's own group
                    // is set button by button like the others.
                    if (pv.getClass().equals(RadioGroup.class) && pv != v.getParent()) {
                        ((RadioGroup) pv).clearCheck();
                    } else {
                        if (b.getId() != v.getId()) {
                            b.setChecked(false);
                        } else {
                            b.setChecked(true);
                            if (checkedChangeListener != null)
                                checkedChangeListener.onCheckedChanged(null, b.getId());
                        }
                    }
                }
            }
        };
        // -1 means nothing is saved, and restoreChecked does nothing until check records an id.
        checkedId = -1;
        for (int id : ids) {
            RadioButton btn = (RadioButton) parentLayout.findViewById(id);
            // Ids not found are skipped, so setButtonEnabled indices count only the found buttons,
            // in id order.
            if (btn != null) {
                buttons.add(btn);
                btn.setOnClickListener(clickListener);
            }
        }
    }

    public int getCheckedId() {
        for (RadioButton b : buttons) {
            ViewParent pv = b.getParent();
            if (pv.getClass().equals(RadioGroup.class) && ((RadioGroup) pv).getCheckedRadioButtonId() != -1) {
                // The first RadioGroup with a checked button decides the result; a cleared group
                // leaves the scan to the buttons after it.
                return ((RadioGroup) pv).getCheckedRadioButtonId();
            } else {
                if (b.isChecked()) {
                    return b.getId();
                }
            }
        }
        return -1;
    }

    public void check(int id) {
        for (RadioButton b : buttons) {
            ViewParent pv = b.getParent();
            if (pv.getClass().equals(RadioGroup.class)) {
                ((RadioGroup) pv).check(id);
            } else {
                if (b.getId() != id) {
                    b.setChecked(false);
                } else {
                    b.setChecked(true);
                    // Only buttons outside a RadioGroup record the id for restoreChecked.
                    checkedId = id;
                }
            }
        }
    }

    public void setButtonEnabled(int index, boolean enabled) {
        // An index past the found buttons throws IndexOutOfBoundsException.
        buttons.get(index).setEnabled(enabled);
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public void restoreChecked() {
        if (checkedId != -1)
            check(checkedId);
    }
}
