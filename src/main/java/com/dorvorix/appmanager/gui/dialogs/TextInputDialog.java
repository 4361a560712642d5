/*
 * Shows a dialog with a single text field that is built in code. The optional initial text, raw
 * input type and allowed characters are stored in the arguments before show. onCreateDialog
 * applies them to a fresh EditText. getInputText finds that field through its fixed id, so it
 * works only after the dialog has been created.
 */
package com.dorvorix.appmanager.gui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.utils.DialogUtils;

public class TextInputDialog extends AlertDialogFragment {
	/**
	 * Replaced each time onCreateDialog runs.
	 */
	EditText editText;

	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		return attachWithDefaults(activity);
	}
	public TextInputDialog setAcceptedKeys(String acceptedKeys) {
		// Restricts typing to the given characters through a DigitsKeyListener, applied after the
		// raw input type.
		args.putString("acceptedKeys", acceptedKeys);
		return this;
	}
	public TextInputDialog setText(CharSequence text) {
		args.putCharSequence("text", text);
		return this;
	}
	public TextInputDialog setRawInputType(int inputType) {
		args.putInt("rawInputType", inputType);
		return this;
	}
	public String getInputText() {
		// Looks the field up in the live dialog instead of using the field reference, so it works
		// on the currently shown view.
		return ((EditText) getDialog().findViewById(
				R.id.dialog_editText_editTextView)
		).getText().toString();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		editText = new AppCompatEditText(getContext());
		editText.setLayoutParams(layoutParams);
		// The fixed id lets getInputText find the field.
		editText.setId(R.id.dialog_editText_editTextView);
		if (args.containsKey("text"))
			editText.setText(getArguments().getCharSequence("text"));
		if (args.containsKey("rawInputType"))
			editText.setRawInputType(getArguments().getInt("rawInputType"));
		if (args.containsKey("acceptedKeys"))
			editText.setKeyListener(DigitsKeyListener.getInstance(getArguments().getString("acceptedKeys")));
		final LinearLayout linearLayout= new LinearLayout(getActivity());
		linearLayout.setLayoutParams(layoutParams);
		// Adds 8 dp of padding on the left and right so the field does not touch the dialog edges;
		// 8 dp is converted to pixels for the current screen density.
		linearLayout.setPadding(
				DialogUtils.dpToPx(getActivity(), 8),
				0,
				DialogUtils.dpToPx(getActivity(), 8),
				0
		);
		linearLayout.addView(editText);
		builder.setView(linearLayout);
		configureBuilder(builder);
		return builder.create();
	}

	public TextInputDialog attachWithDefaults(FragmentActivity activity) {
		super.setActivity(activity);
		return this;
	}
}
