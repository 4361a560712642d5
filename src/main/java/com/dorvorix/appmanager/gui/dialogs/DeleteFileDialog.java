/*
 * Asks the user to confirm deleting one file, naming only the file's last path component in the
 * message. show(...) stores the full path and installs the delete and cancel buttons. Pressing
 * delete runs a DeleteFileDialogTask on that path, with whatever callback was last set.
 */
package com.dorvorix.appmanager.gui.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;

import java.io.File;

public class DeleteFileDialog extends AlertDialogFragment {
	/**
	 * The full path; it is read when delete is pressed.
	 */
	String filePath;

	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		throw new NoSuchMethodError();
	}

	public DeleteFileDialog show(FragmentActivity parent, final String filePath) {
		super.setActivity(parent);
		this.filePath = filePath;
		setTitleRes(R.string.dialog_deleteFile_title);
		// Only the last path component appears in the message: "/a/b/prefs.xml" is shown as
		// "prefs.xml".
		setMessage(parent.getString(R.string.dialog_deleteFile_message, new File(filePath).getName()));
		// Installs the delete button with no callback, so the button exists even if the caller
		// never calls setOnDeletedCallback.
		setOnDeletedCallback(null);
		setNegativeButtonRes(R.string.action_cancel, null);
		return this;
	}

	public DeleteFileDialog setOnDeletedCallback(final DeleteFileDialog.DeleteFileCallback callback) {
		setPositiveButtonRes(R.string.action_delete,
				(fragment, which) -> new DeleteFileDialogTask(this, fragment, filePath, callback).startLoader()
		);
		return this;
	}

	public interface DeleteFileCallback {
		void onCompleted();
	}
}
