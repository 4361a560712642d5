package com.dorvorix.appmanager.gui.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppInfo.AppBackup;

import java.util.Set;

public class RestoreAppsDialog extends AlertDialogFragment {
	Set<AppBackup> apps;
	/**
	 * Folder the restore task restores from. It stays "trash" unless setFolder changes it.
	 */
	String folder = "trash";

	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		throw new NoSuchMethodError();
	}

	public RestoreAppsDialog setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	/**
	 * Set it up through this method, because setActivity always throws. The message shows the
	 * number of backups.
	 */
	public RestoreAppsDialog show(FragmentActivity activity, final Set<AppBackup> apps) {
		super.setActivity(activity);
		this.apps = apps;
		setTitleRes(R.string.dialog_restoreApps_title);
		setMessage(activity.getString(R.string.dialog_restoreApps_message, apps.size()));
		setNegativeButtonRes(R.string.action_cancel, null);
		setOnDoneListener(null);
		return this;
	}
	public RestoreAppsDialog setOnDoneListener(final RestoreCallback callback) {
		setPositiveButtonRes(R.string.action_restore,
					(fragment, which) -> {
						RestoreAppsDialogTask task = new RestoreAppsDialogTask(this, fragment, apps, callback);
						// folder is read when the button is pressed, so setFolder may be
						// called after show.
						task.setFolder(folder);
						task.startLoader();
					}
		);
		return this;
	}

	public interface RestoreCallback {
		void onCompleted();
	}
}
