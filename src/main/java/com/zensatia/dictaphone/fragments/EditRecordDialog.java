/*
 * A dialog for renaming a recording file and attaching tags to its database Record, by typing or
 * by speech recognition. onCreateView reads the file from the arguments, splits its name into
 * folder, base name and extension, and finds or creates the Realm Record named by the full file
 * name. That Record, held in mRecord, is shared by the tag adapter, addTag and changeName. Tags
 * attached while the dialog is open are collected in newTags and handed to the listener together
 * with the old and new names once changeName succeeds. Speech results return through
 * onActivityResult, and the request code decides whether they fill the name field or go to the
 * adapter.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.dictaphone.adapters.SetTagsAdapter;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.FileUtils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implements OnEditorActionListener only for the name field; the tag field in the list gets its
 * own anonymous listener.
 */
public class EditRecordDialog extends DialogFragment implements OnEditorActionListener{
	
	private EditText mEditText;
	private ImageView mEditNameVoice;
	private ButtonFlat mOk, mCancel;
	
	private String mPathAbs;
	private String mFileName;
	private String mFileNameNoExt;
	private String mFileExt;
	private EditNameDialogListener mEditNameDialogListener;
	/**
	 * The two request codes tell onActivityResult which field a speech result belongs to; they
	 * must stay distinct.
	 */
	final private int REQ_CODE_SPEECH_INPUT_CHANGE_NAME = 100;
	final private int REQ_CODE_SPEECH_INPUT_ADD_TAG = 101;
	
	private boolean mAutostartVoice;
	
	private SetTagsAdapter mAdapter;
	private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    
    
    /**
     * Names of tags attached during this dialog, given to the adapter's constructor and reported
     * to the listener in changeName.
     */
    private HashSet<String> newTags = new HashSet<String>();

	
    public void setEditNameDialogListener(EditNameDialogListener editNameDialogListener)
    {
    	mEditNameDialogListener = editNameDialogListener;
    }
    
    public EditRecordDialog() {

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
		// The dialog must be created with arguments holding a File under "extra_file"; the
		// autostart flag is optional and defaults to false.
		File mFile = (File) mArgs.getSerializable("extra_file");
		mAutostartVoice =  mArgs.getBoolean("extra_autostart_voice", false);
		
		mPathAbs = mFile.getParent();
		mFileName = mFile.getName();
		mFileExt = FileUtils.getExtension(mFileName);
		mFileNameNoExt = FileUtils.stripExtension(mFileName);
		
		View view = inflater.inflate(R.layout.fragment_set_tags, container);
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
		
		mRecyclerView = (RecyclerView) view.findViewById(R.id.lv_tags_2);
		// use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
         
        // use a linear layout manager
         
        mLayoutManager = new LinearLayoutManager(inflater.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        
        Realm mRealm = DBHelper.getRealm(getActivity());
        
        // The lookup uses the full file name with extension, and a Record is created when none
        // matches, so mRecord is non-null from here on.
        mRecord = mRealm.where(Record.class).equalTo("name", mFileName).findFirst();
        
        if (mRecord == null) {
        	mRealm.beginTransaction();
        	mRecord = mRealm.createObject(Record.class);
    		mRecord.setName(mFileName);
        	mRealm.commitTransaction();
        }
        
        mRealm.close();
        
		// create an adapter for the record's tags
		mAdapter = new SetTagsAdapter(getActivity(), mRecord, newTags);

		// voice input for a new tag
		mAdapter.setAddTagVoiceClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Add tag voice from record", null);
		    	promptSpeechInput(REQ_CODE_SPEECH_INPUT_ADD_TAG, getString(R.string.str_add_tag));
			}
		});
		
		// Submitting text in the adapter's tag field adds the tag, clears the field and hides the
		// keyboard.
		mAdapter.setAddTagTextListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				
				boolean handled = false;
				
				final Activity activity = getActivity();
	
		        // Search, done, or an Enter key-down all count as submitting the tag. When
		        // actionId already matches, event is not read; other keyboard actions come with none.
		        if (activity != null && (actionId == EditorInfo.IME_ACTION_SEARCH
		                || actionId == EditorInfo.IME_ACTION_DONE
		                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
					   && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
		        	
					EditText editText = (EditText) v;
		        	
					addTag(editText.getText().toString());
					editText.setText("");
					
					AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Add tag text from record", null);
					
							
					// After 50 ms, hides the soft keyboard through the name field's window token
					// and clears that field's focus.
					editText.postDelayed(
		                                new Runnable() {
		                                    @Override
		                                    public void run() {
		                                        InputMethodManager imm = (InputMethodManager) 
		                                                activity
		                                                .getSystemService(Context.INPUT_METHOD_SERVICE);

		                                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		                                        
		                                        mEditText.clearFocus();
		                                    }
		                                }, 50);
					
					// After each tag typed in, PhoneRecorderService is started with the
					// ACTION_SET_WEAR_SETTINGS action.
					Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS", null, getActivity(), PhoneRecorderService.class);
					getActivity().getApplicationContext().startService(intent);
		        	handled = true;
		        }
				// Returns false for any other action, so the editor's default handling still runs.
				return handled;
			}
		});
		
		
        // set the adapter object to the Recyclerview
        mRecyclerView.setAdapter(mAdapter);
		 
		mEditText.setText(mFileNameNoExt);
		mEditText.setOnEditorActionListener(this);
		
		// With the autostart flag set, the speech prompt opens as soon as the view is built,
		// before the user touches anything.
		if (mAutostartVoice)
			promptSpeechInput(REQ_CODE_SPEECH_INPUT_CHANGE_NAME, getString(R.string.speech_prompt));
		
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
		// Only the Done action renames; any other action returns false and is left to the default
		// handling.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			changeName();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Rejects the name if another Record already holds it, then renames the file on disk, and only
	 * then the Record. For example, typed "meeting" with extension "3gp" gives "meeting.3gp". If
	 * the original file is missing, nothing is shown and the dialog stays open.
	 */
	public void changeName() {
		String fileNewName = mEditText.getText().toString();
		String fileNewNameWithExt = fileNewName + "." + mFileExt;
		
		Realm mRealm = DBHelper.getRealm(getActivity());
		Record record = mRealm.where(Record.class).equalTo("name", fileNewNameWithExt).findFirst();

		// A name that differs from the current one only in letter case counts as unchanged:
		// "Memo.3gp" to "memo.3gp" skips the duplicate check and the rename, but still notifies
		// the listener and closes the dialog.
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
						// The Record is renamed only after the file rename succeeded, so its name
						// keeps matching the file on disk.
						mRealm.beginTransaction();
						mRecord.setName(fileNewNameWithExt);
						mRealm.commitTransaction();
						
						AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Change record name", null);
					}
						
					if (mEditNameDialogListener != null) {
						// The listener is also called when the name did not change, so tags added
						// in this dialog are still reported.
						mEditNameDialogListener.onFinishEditDialog(mFileName, fileNewNameWithExt, mPathAbs, newTags);
					}
	
					EditRecordDialog.this.dismiss();
	
				} else {
					mEditText.setError(getString(R.string.error_incorrect_name));
				}
				
			}
			
		}
		// Closes the Realm on every path except the failed rename, which closes it before
		// returning.
		mRealm.close();
	}
	
	 /**
     * Showing google speech input dialog
     * */
    private void promptSpeechInput(int reqCodeSpeechInput, String hint) {
        // Requests free-form recognition in the device's default locale, given as a language tag;
        // the hint is shown as the prompt.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, hint);
        try {
            startActivityForResult(intent, reqCodeSpeechInput);
        } catch (ActivityNotFoundException e) {
        	// With no activity able to handle speech recognition, only a short toast appears and
        	// no result comes back.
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
        String text;
        
        // In both cases only the first recognition result is used; a cancelled or empty result
        // leaves the fields untouched.
        switch (requestCode) {
        
		case REQ_CODE_SPEECH_INPUT_CHANGE_NAME: {
			if (resultCode == Activity.RESULT_OK && null != data) {
	
				ArrayList<String> result = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				mEditText.setText(result.get(0));
			}
			break;
		}
		
		case REQ_CODE_SPEECH_INPUT_ADD_TAG: {
			if (resultCode == Activity.RESULT_OK && null != data) {
	
				ArrayList<String> result = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				text = result.get(0);
				
				// A spoken tag goes to the adapter's setName rather than to addTag.
				mAdapter.setName(getActivity(), text);
			}
			break;
		}
        }
    }
	
	/**
	 * Set in onCreateView and used afterwards by the adapter, addTag and changeName.
	 */
	private Record mRecord;
	/**
	 * In one transaction, reuses a stored Tag with the same name or creates one, then attaches it
	 * to mRecord. A tag already on the record is neither added again nor put in newTags. The
	 * adapter is reinitialised only after the commit, so it sees the new tag.
	 */
	public void addTag(String name) {
		
		Realm realm = DBHelper.getRealm(getActivity());
		realm.beginTransaction();
		
		Tag storedTag = realm.where(Tag.class).equalTo("name", name).findFirst();
		
		if (storedTag != null) {
			Tag tag = mRecord.getTags().where().equalTo("name", name).findFirst();
			
			if (tag == null) {
				mRecord.getTags().add(storedTag);
				newTags.add(storedTag.getName());
			}
			
		} else {
			storedTag = realm.createObject(Tag.class);
			storedTag.setName(name);
			mRecord.getTags().add(storedTag);
			newTags.add(name);
		}
		
		realm.commitTransaction();
		realm.close();
		
		mAdapter.reinit();
	}
	
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        Dialog dialog = super.onCreateDialog(savedInstanceState);
	        // Removes the window title bar; requestFeature has to run before the dialog's content
	        // is added, so it is called here rather than in onCreateView.
	        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }
	 
	 @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }

	 
}
