/*
 * Asks the user to confirm deleting a set of packages, showing how many there are. show(...) is
 * the only way to attach it; it stores the set and installs the title, the message, cancel and
 * delete. Pressing delete runs a DeleteAppsTask over the stored set. The task notifies the
 * optional callback when it finishes.
 */
package com.dorvorix.appmanager.gui.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;

import java.util.Set;

public class DeleteAppsDialog extends AlertDialogFragment {
	Set<String> packageNames;

	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		// Refused, because the package set is required; callers use show.
		throw new NoSuchMethodError();
	}

	public DeleteAppsDialog show(FragmentActivity activity, final Set<String> packageNames) {
		super.setActivity(activity);
		this.packageNames = packageNames;
		setTitleRes(R.string.dialog_deleteApps_title);
		// The message is formatted with the number of packages, for example 3 for a three-element
		// set.
		setMessage(activity.getString(R.string.dialog_deleteApps_message, packageNames.size()));
		setNegativeButtonRes(R.string.action_cancel, null);
		// Adds the delete button without a callback. A later setOnDeletedCallback sets the button again
		// with its callback.
		setOnDeletedCallback(null);
		return this;
	}
	public DeleteAppsDialog setOnDeletedCallback(final DeleteCallback callback) {
		setPositiveButtonRes(R.string.action_delete,
				(fragment, which) -> new DeleteAppsTask(this, fragment, packageNames, callback).startLoader()
		);
		return this;
	}

	public interface DeleteCallback {
		void onCompleted();
	}
}
