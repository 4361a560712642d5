/*
 * Shows a confirmation dialog for backing up a set of installed packages, with checkboxes for the
 * app itself and its data. show(...) must be used instead of setActivity, and it installs the
 * title, the cancel button, the checkboxes and a default backup button. Pressing backup turns the
 * checked boxes into a backup type and starts a BackupAppsTask into the "backups" folder.
 */
package com.dorvorix.appmanager.gui.dialogs;

import android.util.SparseBooleanArray;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppInfo.AppBackup;

import java.util.Set;

public class BackupAppsDialog extends AlertDialogFragment {
	/**
	 * Stored by show and read only when the backup button is pressed.
	 */
	Set<String> packageNames;

	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		// Plain attachment is refused, because the dialog needs its package set; callers go
		// through show.
		throw new NoSuchMethodError();
	}

	public BackupAppsDialog show(final FragmentActivity parent, Set<String> packageNames) {
		super.setActivity(parent);
		this.packageNames = packageNames;
		setTitleRes(R.string.dialog_backupApps_title);
		setNegativeButtonRes(R.string.action_cancel, null);
		// Item 0 is the app and starts unchecked; item 1 is the data and starts checked, so by
		// default only data is backed up.
		setMultiChoiceItems(
				new String[] {parent.getString(R.string.dialog_backupApps_component_app), parent.getString(R.string.dialog_backupApps_component_data)},
				new boolean[] {false, true},
				null
		);
		// Puts a backup button in place even when the caller never supplies a callback; a later
		// setCallback replaces it.
		setCallback(null);
		return this;
	}
	public BackupAppsDialog setCallback(final BackupCallback callback) {
		setPositiveButtonRes(R.string.action_backup,
				(fragment, which) -> {
					SparseBooleanArray checkedItems = ((AlertDialog) fragment.getDialog()).getListView().getCheckedItemPositions();
					boolean backupApk = checkedItems.get(0, false);
					boolean backupData = checkedItems.get(1, false);
					// Both boxes give APP_DATA and only the app box gives APP. Every other case
					// gives DATA, including the case where no box is checked.
					AppBackup.BackupType type = backupApk && backupData ? AppBackup.BackupType.APP_DATA : backupApk ? AppBackup.BackupType.APP : AppBackup.BackupType.DATA;
					// The callback reaches the task, which may call it when the backup finishes.
					BackupAppsTask task = new BackupAppsTask(this, fragment, packageNames, callback);
					task.setFolder("backups");
					task.setDataMode(type);
					task.startLoader();
				}
		);
		return this;
	}

	public interface BackupCallback {
		void onCompleted();
	}
}
