/*
 * A dialog for renaming a recording file only, with typed or spoken input and no tags.
 * onCreateView reads the file from the arguments, keeps its folder, name and extension, and finds
 * or creates the Realm Record named by the full file name. OK or the keyboard's Done action runs
 * changeName, which renames the file first and the Record second, then reports old and new names
 * to the listener.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.FileUtils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the editor listener for the name field, so Done on the keyboard behaves like the OK
 * button.
 */
public class EditRecordingNameDialog extends DialogFragment implements OnEditorActionListener{
	
	private EditText mEditText;
	private ImageView mEditNameVoice;
	private ButtonFlat mOk, mCancel;
	
	private String mPathAbs;
	private String mFileName;
	private String mFileNameNoExt;
	private String mFileExt;
	private EditNameDialogListener mEditNameDialogListener;
	/**
	 * The only request code; onActivityResult ignores results with any other code.
	 */
	final private int REQ_CODE_SPEECH_INPUT_CHANGE_NAME = 100;

	
    public void setEditNameDialogListener(EditNameDialogListener editNameDialogListener)
    {
    	mEditNameDialogListener = editNameDialogListener;
    }
    
    public EditRecordingNameDialog() {

    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public void onStart() {
		super.onStart();
		Activity mActivity = getActivity();
		AnalyticsTracker.getInstance(mActivity).reportActivityStart(mActivity);
	}

	@Override
	public void onStop() {
		super.onStop();
		Activity mActivity = getActivity();
		AnalyticsTracker.getInstance(mActivity).reportActivityStop(mActivity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle mArgs = getArguments();
		// The arguments must hold a File under "extra_file"; its parent folder and name drive
		// every later path.
		File mFile = (File) mArgs.getSerializable("extra_file");
		
		mPathAbs = mFile.getParent();
		mFileName = mFile.getName();
		mFileExt = FileUtils.getExtension(mFileName);
		mFileNameNoExt = FileUtils.stripExtension(mFileName);
		
		
		
		View view = inflater.inflate(R.layout.fragment_edit_recording_name, container);
		mOk = (ButtonFlat) view.findViewById(R.id.dialog_edit_file_ok);
		mCancel = (ButtonFlat) view.findViewById(R.id.dialog_edit_file_cancel);
		mEditText = (EditText) view.findViewById(R.id.edittext_editfile);
		
		mEditNameVoice = (ImageView) view.findViewById(R.id.edit_file_name_voice_add);
		mEditNameVoice.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	promptSpeechInput(REQ_CODE_SPEECH_INPUT_CHANGE_NAME, getString(R.string.speech_prompt));
		    }
		});
		
		
		getDialog().setTitle(getActivity().getString(R.string.str_edit_file_name));
	
        Realm mRealm = DBHelper.getRealm(getActivity());
        
        // The Record is matched by the full file name, extension included; a new one is created
        // when none exists, so mRecord is never null after this.
        mRecord = mRealm.where(Record.class).equalTo("name", mFileName).findFirst();
        
        if (mRecord == null) {
        	mRealm.beginTransaction();
        	mRecord = mRealm.createObject(Record.class);
    		mRecord.setName(mFileName);
        	mRealm.commitTransaction();
        }

        mRealm.close();


		 
		// Only the base name is editable; changeName puts the stored extension back.
		mEditText.setText(mFileNameNoExt);
		mEditText.setOnEditorActionListener(this);
		
		mOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeName();
			}
		});
		
		
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any action other than Done returns false, so the default editor handling still applies.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			changeName();
			return true;
		}
		return false;
	}
	
	
	/**
	 * The typed text plus "." and the old extension forms the new name; for example "talk" with
	 * extension "m4a" gives "talk.m4a". The name is refused if another Record already uses it, and
	 * an invalid name shows an error. If the original file is missing, nothing happens and the
	 * dialog stays open.
	 */
	public void changeName() {
		String fileNewName = mEditText.getText().toString();
		String fileNewNameWithExt = fileNewName + "." + mFileExt;
		
		Realm mRealm = DBHelper.getRealm(getActivity());
		Record record = mRealm.where(Record.class).equalTo("name", fileNewNameWithExt).findFirst();

		// A change only in letter case skips both the duplicate check and the rename, but the
		// listener is still called and the dialog closes.
		boolean skipFileExist = mFileName.equalsIgnoreCase(fileNewNameWithExt);
		
		if (record != null && !skipFileExist) {
			mEditText.setError(getString(R.string.error_file_exist));
		} else {
			boolean nameCorrect = FileUtils.checkFileNameIsCorrect(fileNewNameWithExt);
			
			RecordFile file = new RecordFile(mPathAbs + "/" + mFileName);
	
			if (file.exists()) {
				if (nameCorrect) {
					if (!skipFileExist) {
						RecordFile renamedFile = new RecordFile(mPathAbs + "/" + fileNewNameWithExt);
						// A failed rename leaves file and record as they were and the dialog open.
						if (!file.renameTo(renamedFile)) {
							mEditText.setError(getString(R.string.error_rename_failed));
							mRealm.close();
							return;
						}
						// The Record is updated only after the file rename succeeded, keeping the
						// database name in step with the disk.
						mRealm.beginTransaction();
						mRecord.setName(fileNewNameWithExt);
						mRealm.commitTransaction();
						
						AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Change record name", null);
					}
						
					if (mEditNameDialogListener != null) {
						// Passes null for the tags, since this dialog never collects any.
						mEditNameDialogListener.onFinishEditDialog(mFileName, fileNewNameWithExt, mPathAbs, null);
					}
	
					EditRecordingNameDialog.this.dismiss();
	
				} else {
					mEditText.setError(getString(R.string.error_incorrect_name));
				}
				
			}
			
		}

		// Closes the Realm on every path except the failed rename, which closes it before its
		// early return.
		mRealm.close();
	}
	
	 /**
     * Showing google speech input dialog
     * */
    private void promptSpeechInput(int reqCodeSpeechInput, String hint) {
        // Free-form recognition in the default locale, passed as a language tag; a missing
        // recognizer leads to a short toast instead.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, hint);
        try {
            startActivityForResult(intent, reqCodeSpeechInput);
        } catch (ActivityNotFoundException e) {
        	Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Receiving speech input
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        
		case REQ_CODE_SPEECH_INPUT_CHANGE_NAME: {
			if (resultCode == Activity.RESULT_OK && null != data) {
	
				// Only the first recognition result is used, and it replaces the whole name field.
				ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				mEditText.setText(result.get(0));
			}
			break;
		}
        }
    }
	
	private Record mRecord;

	
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        Dialog dialog = super.onCreateDialog(savedInstanceState);
	        // Drops the window title bar; this has to happen before the dialog's content is set,
	        // which is why it runs in onCreateDialog.
	        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	 
	 @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }

	 
}
