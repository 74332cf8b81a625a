/*
 * Lets the user attach tags to one recording file and reports the result to a listener. When the
 * view is built it reads the file from the arguments and looks up the Realm Record named after
 * that file, creating it if absent. It then hands the Record and the shared newTags set to a
 * SetTagsAdapter. Typed tags go through addTag, which links an existing or new Tag to the Record
 * inside a Realm transaction and refreshes the adapter. Spoken tags come back from the speech
 * recognizer in onActivityResult and are handed to the adapter. The OK button calls changeTags,
 * which passes the file name, folder and newTags to the listener and dismisses the dialog.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.dictaphone.adapters.SetTagsAdapter;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.FileUtils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class EditRecordingTagsDialog extends DialogFragment implements TextView.OnEditorActionListener {

	private RecyclerView mRecyclerView;
	private SetTagsAdapter mAdapter;
	private ButtonFlat mOk;
	private String mFileName;
	private String mFileNameNoExt;
	private String mPathAbs;
	private String mFileExt;
	private LinearLayoutManager mLayoutManager;
	private EditNameDialogListener mEditNameDialogListener;
	/**
	 * Request code sent with the speech intent; onActivityResult acts only on results that carry
	 * this code.
	 */
	private final int REQ_CODE_SPEECH_INPUT_ADD_TAG = 101;
	private Record mRecord;
	/**
	 * Names of tags linked to the record while this dialog is open. As a set, a name added twice
	 * is reported once. The same instance is shared with the adapter and passed to the listener.
	 */
	private HashSet<String> newTags = new HashSet<String>();
	private boolean mAutostartVoice;


	public EditRecordingTagsDialog() {
		// Empty constructor required for DialogFragment
	}

	public void setEditNameDialogListener(EditNameDialogListener editNameDialogListener) {
		this.mEditNameDialogListener = editNameDialogListener;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = this.getActivity();
		AnalyticsTracker.getInstance(activity).reportActivityStart(activity);
	}

	@Override
	public void onStop(){
		super.onStop();

		Activity activity = this.getActivity();
		AnalyticsTracker.getInstance(activity).reportActivityStop(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Requires arguments holding a File under "extra_file"; with no arguments bundle this line
		// throws NullPointerException.
		File file = (File) args.getSerializable("extra_file");
		mAutostartVoice = args.getBoolean("extra_autostart_voice", false);
		// For a file /sdcard/rec/a.3gp, mPathAbs becomes /sdcard/rec and mFileName becomes a.3gp.
		mPathAbs = file.getParent();
		mFileName = file.getName();
		mFileExt = FileUtils.getExtension(mFileName);
		mFileNameNoExt = FileUtils.stripExtension(mFileName);
		
		View view = inflater.inflate(R.layout.fragment_tags, container);
		mOk = (ButtonFlat) view.findViewById(R.id.button_ok);
		getDialog().setTitle(getActivity().getString(R.string.str_edit_file_name));


		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(inflater.getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// The Record is matched on the bare file name, not the full path. If none exists, one is
		// created in its own transaction, so mRecord is non-null from here on.
		Realm mRealm = DBHelper.getRealm(getActivity());
		mRecord = mRealm.where(Record.class)
						.equalTo("name", mFileName)
						.findFirst();
		if (mRecord == null){
			mRealm.beginTransaction();
			mRecord = mRealm.createObject(Record.class);
			mRecord.setName(mFileName);
			mRealm.commitTransaction();
		}
		mRealm.close();
		mAdapter = new SetTagsAdapter(getActivity(), mRecord, newTags);
		View.OnClickListener voiceClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Add tag voice from record", null);
				promptSpeechInput(REQ_CODE_SPEECH_INPUT_ADD_TAG, getString(R.string.str_add_tag));
			}
		};

		mAdapter.setAddTagVoiceClickListener(voiceClickListener);
		TextView.OnEditorActionListener tagTextListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				final Activity activity = getActivity();
				if (activity != null) {
					// Accepts the Search or Done IME action, or an Enter key-down. The event is
					// null when the IME action fires, hence the null check before reading it.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE
							|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						EditText etv = (EditText) v;
						String name=etv.getText().toString();
						addTag(name);
						// Clearing the field after addTag lets the next tag be typed straight
						// away.
						etv.setText("");
						AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Add tag text from record", null);

						// Runs 50 ms later and uses the activity captured above. It hides the soft
						// keyboard through the RecyclerView's window token and drops focus from
						// the list.
						etv.postDelayed(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager)activity.getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(mRecyclerView.getWindowToken(), 0);
								mRecyclerView.clearFocus();
							}
						}, 50);

						// After each typed tag, PhoneRecorderService is started with the
						// ACTION_SET_WEAR_SETTINGS action.
						Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS", null, getActivity(), PhoneRecorderService.class);
						getActivity().getApplicationContext().startService(intent);
						handled = true;
					}
				}
				return handled;
			}
		};

		mAdapter.setAddTagTextListener(tagTextListener);
		mRecyclerView.setAdapter(mAdapter);

		mOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeTags();
			}
		});
		
		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// Return input text to activity
			changeTags();
			return true;
		}
		return false;
	}

	/**
	 * Does nothing, and leaves the dialog open, if the file no longer exists at
	 * mPathAbs/mFileName. Otherwise it passes mFileName as both the old and the new name, and
	 * notifies the listener only if one was set.
	 */
	public void changeTags() {
		String newNameWithExt = mFileName;
		File old = new File(mPathAbs + "/" + mFileName);
		if (!old.exists())
			return;

		if (mEditNameDialogListener != null)
			mEditNameDialogListener.onFinishEditDialog(mFileName, newNameWithExt, mPathAbs, newTags);
		dismiss();
	}


	/**
	 * Asks for free-form recognition in the default locale's language tag, for example "en-US". If
	 * no activity can handle the intent, a short toast is shown instead.
	 */
	private void promptSpeechInput(int reqCode, String promptText) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, promptText);
		try {
			startActivityForResult(intent, reqCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.speech_not_supported),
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
			case REQ_CODE_SPEECH_INPUT_ADD_TAG: {
				if (resultCode == Activity.RESULT_OK && null != data) {

					ArrayList<String> result = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// Takes the first recognition candidate and gives it to the adapter; no tag is
					// added to the record at this point.
					String name = result.get(0);
					mAdapter.setName(getActivity(), name);

				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Runs in one transaction. If a Tag with this name exists anywhere, it is linked only when the
	 * record lacks it. For example, "work" already on the record changes nothing, while "work"
	 * found only elsewhere is linked and added to newTags. An unknown name creates a new Tag and
	 * links it. The adapter is reinitialised after the commit.
	 */
	public void addTag(final String name) {
		Realm realm = DBHelper.getRealm(getActivity());
		realm.beginTransaction();
		Tag existing = realm.where(Tag.class)
				.equalTo("name", name)
				.findFirst();
		if (existing != null){
			Tag tag = mRecord.getTags()
					.where()
					.equalTo("name", name)
					.findFirst();
			if (tag == null) {
				mRecord.getTags()
						.add(existing);
				newTags.add(existing.getName());
			}
		} else{
			Tag tag = realm.createObject(Tag.class);
			tag.setName(name);
			mRecord.getTags()
					.add(tag);
			newTags.add(name);
		}
		realm.commitTransaction();
		realm.close();
		mAdapter.reinit();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must run before content is added to the window, which is why it is called
		// here, before onCreateView fills the dialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
