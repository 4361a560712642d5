/*
 * Runs the manage-apps task for the given package names and, once it finishes, tells the backup
 * callback (when one is given) before the base class handles the list of denied packages.
 */
package com.dorvorix.appmanager.gui.dialogs;

import com.dorvorix.appmanager.tasks.ManageAppsTask;

import java.util.List;
import java.util.Set;

class BackupAppsTask extends ManageAppsTask {
    final BackupAppsDialog.BackupCallback callback;

    BackupAppsTask(BackupAppsDialog backupAppsDialog, androidx.fragment.app.Fragment fragment, Set packageNames, BackupAppsDialog.BackupCallback callback) {
        super(fragment, packageNames);
        this.callback = callback;
    }

    @Override
    protected void onFinished(List<String> denied) {
        if (callback != null)
            callback.onCompleted();
        super.onFinished(denied);
    }
}
