/*
 * Runs the restore task over the given backups and reports completion to the restore dialog's
 * callback. The callback is null-checked and called first, and then the base finish handling
 * receives the messages.
 */
package com.dorvorix.appmanager.gui.dialogs;

import androidx.fragment.app.DialogFragment;

import com.dorvorix.appmanager.tasks.RestoreAppsTask;

import java.util.List;
import java.util.Set;

class RestoreAppsDialogTask extends RestoreAppsTask {
	final RestoreAppsDialog.RestoreCallback callback;

	RestoreAppsDialogTask(RestoreAppsDialog dialog, DialogFragment fragment, Set apps, RestoreAppsDialog.RestoreCallback callback) {
		super(fragment, apps);
		this.callback = callback;
	}

	@Override
	protected void onFinished(List<String> messages) {
		if (callback != null)
			callback.onCompleted();
		super.onFinished(messages);
	}
}
