/*
 * Runs the package-management task over the given package set and reports completion to the delete
 * dialog's callback. The callback is null-checked and called first, and then the base finish
 * handling receives the messages.
 */
package com.dorvorix.appmanager.gui.dialogs;

import androidx.fragment.app.DialogFragment;

import com.dorvorix.appmanager.tasks.ManageAppsTask;

import java.util.List;
import java.util.Set;

class DeleteAppsTask extends ManageAppsTask {
	final DeleteAppsDialog.DeleteCallback callback;

	DeleteAppsTask(DeleteAppsDialog dialog, DialogFragment fragment, Set packageNames, DeleteAppsDialog.DeleteCallback callback) {
		super(fragment, packageNames);
		this.callback = callback;
	}

	@Override
	protected void onFinished(List<String> messages) {
		if (callback != null)
			callback.onCompleted();
		super.onFinished(messages);
	}
}
