/*
 * Static helpers that build and show the record editing dialogs. Fragment dialogs receive the file
 * under "extra_file" together with the EditNameDialogListener and are shown through the activity's
 * FragmentManager under a fixed tag; MaterialDialog ones are built and shown at once. Each helper
 * returns the dialog it showed, except createAlertDialog, which returns an unshown themed builder.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zensatia.wear.service.R;

import java.io.File;

public class DialogUtils {
    public static EditRecordDialog createEditNameAndTagsDialog(Activity activity, File file, EditNameDialogListener editNameListener, boolean autostartVoiceRecognition) {
        FragmentManager fm = activity.getFragmentManager();
        EditRecordDialog editRecordDialog = new EditRecordDialog();
        Bundle args = new Bundle();
        args.putSerializable("extra_file", file);
        // Stored under "extra_autostart_voice" for the dialog to read alongside the file.
        args.putBoolean("extra_autostart_voice", autostartVoiceRecognition);
        editRecordDialog.setArguments(args);
        editRecordDialog.setEditNameDialogListener(editNameListener);
        editRecordDialog.show(fm, "EditRecordDialog");
        return editRecordDialog;
    }

    /**
     * The field starts with the given description and accepts several lines; the InputCallback
     * does nothing, so button presses reach the caller only through callback.
     */
    public static MaterialDialog createEditDescriptionDialog(Activity activity, String description, MaterialDialog.ButtonCallback callback) {
		MaterialDialog dialog =
		new MaterialDialog.Builder(activity)
			.titleColor(Color.BLACK)
			.title(R.string.str_description_title)
			.callback(callback)
			.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
			.input(activity.getString(R.string.str_description_hint), description, new MaterialDialog.InputCallback() {
				@Override
				public void onInput(MaterialDialog dialog, CharSequence input) {
		
				}
			}).show();
        return dialog;
    }

    public static EditRecordingNameDialog createEditNameDialog(Activity activity, File file, EditNameDialogListener editNameListener) {
        FragmentManager fm = activity.getFragmentManager();
        EditRecordingNameDialog dialog = new EditRecordingNameDialog();
        Bundle args = new Bundle();
        args.putSerializable("extra_file", file);
        dialog.setArguments(args);
        dialog.setEditNameDialogListener(editNameListener);
        dialog.show(fm, "EditRecordingNameDialog");
        return dialog;
    }

    public static EditRecordingTagsDialog createEditTagsDialog(Activity activity, File file, EditNameDialogListener editNameListener) {
        FragmentManager fm = activity.getFragmentManager();
        EditRecordingTagsDialog dialog = new EditRecordingTagsDialog();
        Bundle args = new Bundle();
        args.putSerializable("extra_file", file);
        dialog.setArguments(args);
        dialog.setEditNameDialogListener(editNameListener);
        // Shown under the tag "EditTagsDialog", not the class name, which matters for any lookup
        // by tag.
        dialog.show(fm, "EditTagsDialog");
        return dialog;
    }

	/**
	 * OK and Cancel presses both go to callback.
	 */
	public static MaterialDialog createImproveTranslationDialog(Activity activity, MaterialDialog.ButtonCallback callback) {
		MaterialDialog dialog =
		new MaterialDialog.Builder(activity)
			.titleColor(Color.BLACK)
			.title(R.string.str_do_translate_better)
			.content(R.string.str_do_translate_better_description)
			.positiveText(android.R.string.ok)
			.negativeText(android.R.string.cancel)
			.callback(callback)
			.show();
		return dialog;	
	}

    public static AlertDialog.Builder createAlertDialog(Context context) {
        // ContextThemeWrapper applies the light device-default dialog theme whatever the context's
        // own theme is.
        return new AlertDialog.Builder(
                new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
    }
}
