/*
 * Dialog that lets the user type or dictate a tag name and then either creates a new Tag in Realm
 * or renames an existing one. The mode depends on whether an "extra_tag_name" argument was passed.
 * The Done key, the OK button and a speech result that the user then confirms all lead to
 * changeName, which calls addTag inside one Realm transaction. On success it clears the field,
 * passes the name to the listener, hides the keyboard shortly after, starts PhoneRecorderService
 * with the wear-settings action and dismisses. The listener must be set through
 * setEditTagsDialogListener before a name is confirmed.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;

public class AddTagDialog extends DialogFragment implements TextView.OnEditorActionListener {
    private ButtonFlat mCancel;
    private ButtonFlat mOk;
    /**
     * Request code that onActivityResult uses to recognise the speech recognizer's answer.
     */
    private final int REQ_CODE_SPEECH_INPUT_ADD_TAG = 101;

    private EditText mAddTag;
    private ImageView mAddTagVoice;
    /**
     * Name of the tag being edited, read from the arguments; empty means the dialog creates a new
     * tag instead of renaming one.
     */
    private String mEditName;



    public AddTagDialog() {
        // Empty constructor required for DialogFragment
    }

    private AddTagDialog.SetTagsDialogListener mSetTagsDialogListener;

    public void setEditTagsDialogListener(AddTagDialog.SetTagsDialogListener listener) {
        this.mSetTagsDialogListener = listener;
    }

    /**
     * Called with the confirmed name only after addTag succeeded, just before the dialog
     * dismisses.
     */
    public static interface SetTagsDialogListener {
        void onFinishSetTagDialog(String name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Reports the host activity to analytics while this dialog is visible, paired with the
        // stop report in onStop.
        super.onStart();
        Activity activity = getActivity();
        AnalyticsTracker.getInstance(activity).reportActivityStart(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        AnalyticsTracker.getInstance(activity).reportActivityStop(activity);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects arguments set by the caller. An absent or empty name selects add mode; any other
        // name selects edit mode and prefills the field.
        mEditName = getArguments().getString("extra_tag_name", "");
        View view = inflater.inflate(R.layout.dialog_record_tag_add, container);
        // get field from view
        mOk = (ButtonFlat) view.findViewById(R.id.dialog_btn_ok);
        mCancel = (ButtonFlat) view.findViewById(R.id.dialog_btn_cancel);
        TextView mTitle = (TextView)view.findViewById(R.id.dialog_title);
        if(TextUtils.isEmpty(mEditName)) {
            mTitle.setText(getActivity().getString(R.string.str_add_tag));
        } else {
            mTitle.setText(getActivity().getString(R.string.str_edit_tag));
        }
        mAddTag = (EditText) view.findViewById(R.id.dialog_add_tag_name);
        mAddTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    changeName();
                    handled = true;
                }
                return handled;
            }
        });
        mAddTagVoice = (ImageView) view.findViewById(R.id.dialog_btn_record);
        mAddTagVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSpeechInput(REQ_CODE_SPEECH_INPUT_ADD_TAG);
            }
        });



        // Show soft keyboard automatically
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Prefills the field (empty in add mode) and selects all of it, so typing replaces the old
        // name.
        setName(mEditName);

        // Replaces the listener set above, since a TextView holds one editor action listener; from
        // here only the Done action confirms, and it also logs an analytics event.
        mAddTag.setOnEditorActionListener(this);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeName();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddTagDialog.this.dismiss();
            }
        });

        return view;
    }

    public void setName(String name) {
        mAddTag.setText(name);
        mAddTag.requestFocus();
        // Selects the whole text, e.g. range 0 to 4 for "work", so the next keystroke overwrites
        // it; name must not be null.
        mAddTag.setSelection(0, name.length());

        Activity activity = getActivity();

        // The fragment may be detached, for instance when a speech result arrives late, so the
        // keyboard is only shown with an activity.
        if(activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mAddTag, 0);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Add tag text", null);
            changeName();
            handled = true;
        }
        return handled;
    }

    public void changeName() {
        final Activity activity = getActivity();
        // Without an activity there is no context for Realm or the service, so the dialog just
        // closes.
        if(activity == null) {
            dismiss();
            return;
        }
        String name = mAddTag.getText().toString();

        boolean result = addTag(name);
        // addTag returns false for an empty name, a duplicate, an unchanged name in edit mode or a
        // missing old tag; the dialog then stays open.
        if(result) {
            mAddTag.setText("");
            mSetTagsDialogListener.onFinishSetTagDialog(name);
            // Hides the keyboard and drops focus 50 ms later through the field's queue, using the
            // activity captured before dismissal.
            mAddTag.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mAddTag.getWindowToken(), 0);
                    mAddTag.clearFocus();
                }
            }, 50);
            // Starts PhoneRecorderService with the ACTION_SET_WEAR_SETTINGS action after each
            // successful add or rename.
            Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS",
                    null, getActivity(), PhoneRecorderService.class);
            getActivity().getApplicationContext().startService(intent);
            dismiss();
        }
    }

    private void promptSpeechInput(int requestCode) {
        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for recognition in the device's default locale, given as a language tag such as
        // "en-US".
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        AnalyticsTracker.getInstance(getActivity()).sendEvent("Tags", "Add tag voice", null);
        // Devices with no speech recognizer get a short toast instead of a crash.
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT_ADD_TAG: {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Takes the first candidate and only puts it into the field, selected; the
                    // user still has to confirm it to save.
                    String tagName = result.get(0);
                    setName(tagName);
                }
                break;
            }

        }
    }
    /**
     * Works in one Realm transaction that is committed even when nothing changed. Add mode creates
     * a Tag only if none has that exact name. Edit mode renames the tag found by mEditName only if
     * the new name differs and no other tag uses it; e.g. renaming "home" to "work" sets an error
     * on the field when "work" already exists.
     */
    public boolean addTag(String name) {

        Activity activity = getActivity();

        if(activity == null || TextUtils.isEmpty(name)) {
            return false;
        }

        Realm realm = DBHelper.getRealm(activity);
        Tag tag;
        boolean rc = false;
        realm.beginTransaction();
        AnalyticsTracker.getInstance(activity).sendEvent("Tags", "Added tag", null);
        if(TextUtils.isEmpty(mEditName)) {
            tag = realm.where(Tag.class).equalTo("name", name).findFirst();
            if (tag == null) {
                tag = realm.createObject(Tag.class);
                tag.setName(name);
                rc = true;
            } else {
                mAddTag.setError(getString(R.string.error_tag_exist));
            }
        } else {

            // Same name as before: nothing is changed, rc stays false and no error is shown.
            if(!mEditName.equals(name)) {
                tag = realm.where(Tag.class).equalTo("name", name).findFirst();
                if(tag == null) {
                    tag = realm.where(Tag.class).equalTo("name", mEditName).findFirst();
                    if (tag != null) {
                        tag.setName(name);
                        rc = true;
                    }
                } else {
                    mAddTag.setError(getString(R.string.error_tag_exist));
                }

            }


        }
        realm.commitTransaction();
        realm.close();
        return rc;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the system title bar; a window feature must be requested before content is set, so
        // it happens here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
