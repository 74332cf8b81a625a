/*
 * A dialog asks the user for a folder name, starting with "New folder", and returns it along with
 * the directory path it was opened for. getInstance stores the path in the arguments bundle, and
 * onCreateView reads it back and wires the OK button and the keyboard's Done action to changeName.
 * changeName hands the typed text and the path to the listener set through
 * setEditNameDialogListener, if there is one, and then closes the dialog. Cancel only closes it.
 */
package net.rdrei.android.dirchooser;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditFolderNameDialog extends DialogFragment implements
		TextView.OnEditorActionListener {
	private EditText mEditText;

	private String mPathAbs;

	private Button mOk;
	private Button mCancel;

	/**
	 * When this is null, confirming still closes the dialog, but the name goes nowhere.
	 */
	private EditNameDialogListener mEditNameDialogListener;

	public void setEditNameDialogListener(
			EditNameDialogListener editNameDialogListener) {
		mEditNameDialogListener = editNameDialogListener;
	}

	public interface EditNameDialogListener {
		void onFinishEditDialog(String folderName, String path);
	}

	/**
	 * The path travels under the key "path", which must match the key onCreateView reads.
	 */
	public static EditFolderNameDialog getInstance(String path) {
		EditFolderNameDialog dialogFragment = new EditFolderNameDialog();
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_create_folder, container);
		mOk = (Button) rootView.findViewById(R.id.dialog_btn_ok);
		mCancel = (Button) rootView.findViewById(R.id.dialog_btn_cancel);
		mEditText = (EditText) rootView.findViewById(R.id.et_edit_name);
		// 设置标题
		getDialog().setTitle(getActivity().getString(R.string.create_folder_label));
		Bundle bundle = getArguments();
		mPathAbs = bundle.getString("path");

		mEditText.setText("New folder");
		// 此处应该使光标在EditText上而不是Dialog
		mEditText.requestFocus();
		// 软键盘在对话框出现时就弹出
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// 使按下actionDone键变得有效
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

		return rootView;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		// Only IME_ACTION_DONE is consumed. Returning false for other actions leaves them to the
		// default editor handling.
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:

			changeName();
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * The text is passed exactly as typed, with no trimming or validation.
	 */
	public void changeName() {

		// 返回新名字
		if (mEditNameDialogListener != null)
			mEditNameDialogListener.onFinishEditDialog(mEditText.getText()
					.toString(), mPathAbs);
		// 当用户按enter 后 交给Activity处理后，关闭Dialog
		dismiss();
	}
}
