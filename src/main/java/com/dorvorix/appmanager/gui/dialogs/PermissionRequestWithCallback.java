package com.dorvorix.appmanager.gui.dialogs;

import com.dorvorix.appmanager.tasks.ManageAppsTask;

import java.util.List;
import java.util.Set;

class PermissionRequestWithCallback extends ManageAppsTask {
    final BackupAppsDialog.BackupCallback callback;

    PermissionRequestWithCallback(BackupAppsDialog backupAppsDialog, androidx.fragment.app.Fragment fragment, Set set, BackupAppsDialog.BackupCallback callback) {
        super(fragment, set);
        this.callback = callback;
    }

    @Override
    protected void onFinished(List<String> denied) {
        if (callback != null)
            callback.onCompleted();
        super.onFinished(denied);
    }
}
