package com.dorvorix.appmanager.gui.dialogs;

import androidx.fragment.app.DialogFragment;

import com.dorvorix.appmanager.tasks.DeleteFileTask;

import java.util.List;

class DeleteFileDialogTask extends DeleteFileTask {
	final DeleteFileDialog.DeleteFileCallback callback;

	DeleteFileDialogTask(DeleteFileDialog dialog, DialogFragment fragment, String path, DeleteFileDialog.DeleteFileCallback callback) {
		super(fragment, path);
		this.callback = callback;
	}

	@Override
	protected void onFinished(List<String> messages) {
		// The callback fires only when canExecute() returns true, and before the base onFinished
		// runs.
		if (canExecute() && callback != null)
			callback.onCompleted();
        super.onFinished(messages);
	}
}
