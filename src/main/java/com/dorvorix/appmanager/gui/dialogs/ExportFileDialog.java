/*
 * Lets the user copy one file to a chosen folder under a generated or edited name. show(...) and
 * setPackageName only put values into the arguments. onCreateDialog reads them back, so the dialog
 * can be rebuilt from the arguments alone. The destination field opens a FilePickerDialog in
 * folder mode, and the picked folder is written back into the field. Export starts a SaveFileTask
 * from the source path to the destination folder joined with the file name.
 */
package com.dorvorix.appmanager.gui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.tasks.SaveFileTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExportFileDialog extends AlertDialogFragment {
	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		// Refused; callers must use show, which supplies the file to export.
		throw new NoSuchMethodError();
	}

	public ExportFileDialog show(final FragmentActivity parent, String file) {
		super.setActivity(parent);
		args.putString("fileToExport", file);
		return this;
	}
	public ExportFileDialog setPackageName(String packageName) {
		// Optional. When it is set, the package name becomes the first part of the suggested file
		// name.
		args.putString("appPackageName", packageName);
		return this;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String sourcePath = getArguments().getString("fileToExport");
		final File initialDir = getContext().getExternalFilesDir(null);
		// Suggested name is the optional package prefix plus "_", then the current time as
		// dd-MM-yyyy_HH-mm-ss in the US locale, then "_" and the text after the last "/". A source
		// of "/x/prefs.xml" with package "p" gives "p_<time>_prefs.xml". A source with no "/" is
		// used whole, because -1 + 1 is 0.
		String inputFileName = (getArguments().containsKey("appPackageName") ? getArguments().getString("appPackageName") + "_" : "") + new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US).format(new Date()) + "_" + sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		ViewGroup alertDialogView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_export_file, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(alertDialogView);
		builder.setTitle(R.string.dialog_exportFile_title);
		((TextView) alertDialogView.findViewById(R.id.description)).setText(Html.fromHtml(getString(R.string.dialog_exportFile_message, new File(sourcePath).getName())));
		final EditText destinationPath = (EditText) alertDialogView.findViewById(R.id.btnChooseFolder);
		// Without a key listener, typing cannot edit the path; it changes only through the folder
		// picker below.
		destinationPath.setOnKeyListener(null);
		destinationPath.setText(initialDir.getAbsolutePath());
		destinationPath.setOnClickListener(v -> {
			FilePickerDialog filePicker = new FilePickerDialog();
			// The picker opens at the app's external files directory each time, not at the path
			// currently shown in the field.
			filePicker.attachWithDefaults((FragmentActivity) getContext());
			filePicker.setInitialPath(initialDir);
			filePicker.setPickDirectory(true);
			filePicker.setDirectoryPickedCallback(f -> destinationPath.setText(f.getAbsolutePath()));
			filePicker.show();
		});
		final EditText fileName = (EditText) alertDialogView.findViewById(R.id.inpFileName);
		fileName.setHint(R.string.dialog_exportFile_fileName);
		fileName.setText(inputFileName);
		builder.setPositiveButton(R.string.action_export, (dialog, which) -> {
			// The path is the field's folder, a platform separator, then the typed name. Both are
			// read when the button is pressed, so edits made up to that moment count.
			SaveFileTask task = new SaveFileTask(this, sourcePath, destinationPath.getText() + File.separator + fileName.getText());
			task.setMessageResource(R.string.tasks_exportFile_success);
			task.startLoader();
		});
		return builder.create();
	}
}
