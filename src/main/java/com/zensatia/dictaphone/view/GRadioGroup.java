/*
 * Makes radio buttons that may sit in different parents act as one exclusive choice. The
 * constructor finds each button by id, skips any that are missing, and gives every found button
 * the same click listener. A click clears the other RadioGroup parents, checks only the clicked
 * button among the rest, and notifies an optional listener. check and checkUndo set the choice
 * from code, and getCheckedId reads it back.
 */
package com.zensatia.dictaphone.view;

import android.view.View;
import android.view.ViewParent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

public class GRadioGroup {
	/**
	 * Buttons in the order their ids were given, with missing ids left out; setEnable indexes into
	 * this list.
	 */
	List<RadioButton> radios = new ArrayList<RadioButton>();
	public GRadioGroup(View parentLayout, int... radiosIDs) {
		for (int radioButtonID : radiosIDs) {
			RadioButton rb = (RadioButton) parentLayout.findViewById(radioButtonID);
			if (rb != null){
				radios.add(rb);
				// onClick is already set here because field initializers run before the
				// constructor body, even though the field is declared below.
				rb.setOnClickListener(onClick);
			}
		}
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			for (RadioButton rb : radios) {
				ViewParent p = rb.getParent();
				// Only an exact RadioGroup parent matches, not a subclass. Another group is cleared
				// here; the clicked button's own group is set button by button below.
				if(p.getClass().equals(RadioGroup.class) && p != v.getParent()){
					RadioGroup rg = (RadioGroup) p;
					rg.clearCheck();
					continue;
				}
				if (rb.getId() != v.getId()) {
					rb.setChecked(false);
				} else {
					rb.setChecked(true);
					if(onCheckedChangeListener!=null){
						// The listener receives null as the group, so it can rely only on the
						// checked id.
						onCheckedChangeListener.onCheckedChanged(null, rb.getId());
					}
				}
				
			}
			
		}
	};
	
	/**
	 * pos counts found buttons only: with ids a, b, c and b missing, position 1 is c.
	 */
	public void setEnable(int pos, boolean enable){
		radios.get(pos).setEnabled(enable);
	}
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener;
	public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener){
		this.onCheckedChangeListener = onCheckedChangeListener;
	}
	/**
	 * Returns -1 when nothing is checked. The first RadioGroup with a checked button ends the scan
	 * with that group's checked id.
	 */
	public int getCheckedId() {
		int selected = -1;
		for (RadioButton rb : radios) {
			ViewParent p = rb.getParent();
			if(p.getClass().equals(RadioGroup.class) && ((RadioGroup) p).getCheckedRadioButtonId() != -1){
				RadioGroup rg = (RadioGroup) p;
				selected = rg.getCheckedRadioButtonId();
				break;
			}
			if (rb.isChecked()) {
				selected = rb.getId();
				break;
			}
		}
		return selected;
	}

	/**
	 * Buttons whose parent is exactly RadioGroup are handed to that group's check; the others are
	 * checked or unchecked directly.
	 */
	public void check(int radioId) {
		for (RadioButton rb : radios) {
			ViewParent p = rb.getParent();
			if(p.getClass().equals(RadioGroup.class)){
				RadioGroup rg = (RadioGroup) p;
				rg.check(radioId);
				continue;
			}
			if (rb.getId() != radioId) {
				rb.setChecked(false);
			} else {
				rb.setChecked(true);
				// Only a button outside a RadioGroup records its id for checkUndo.
				previousCheckedId = radioId;
			}
			
		}
	}
	/**
	 * Stays -1 until check matches such a button, and checkUndo does nothing while it is -1.
	 */
	private int previousCheckedId = -1;

	public void checkUndo() {
		if(previousCheckedId!=-1)
			check(previousCheckedId);
	}
}
