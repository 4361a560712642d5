/*
 * Restores apps from backups made by ManageAppsTask in a folder under the external files dir. For
 * each AppBackup it queues shell lines to reinstall the saved apk, extract the tar archive and
 * hand the data folders back to the app's uid. When no apk was installed, it also queues a package
 * broadcast. The lines then run as one root command, and in the "trash" folder the backup is
 * deleted afterwards. An exception cancels the task, stopping the loop at the next app and leaving
 * only its message for onCanceled.
 */
package com.dorvorix.appmanager.tasks;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppInfo;
import com.dorvorix.appmanager.BackupManager;
import com.dorvorix.appmanager.LogBuilder;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RestoreAppsTask extends RootTask {
    private Set<AppInfo.AppBackup> apps;
    private String folder = "trash";

    public RestoreAppsTask(androidx.fragment.app.Fragment fragment, Set<AppInfo.AppBackup> apps) {
        super(fragment);
        this.apps = apps;
        setCancelable(false);
        setDestroyAfterComplete(true);
    }

    /**
     * Plain execute is blocked, so callers must go through startLoader.
     */
    @Override
    public void execute(LoggingCommand... commands) {
        throw new NoSuchMethodError("No such method - always use executeForceReload to make sure that the apps are really deleted.");
    }

    public RestoreAppsTask setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    @Override
    protected void onFinished(List<String> result) {
        Toast.makeText(getContext(), R.string.tasks_restoreApps_success, Toast.LENGTH_SHORT).show();
        super.onFinished(result);
    }

    @Override
    protected List<String> runCommands(LoggingCommand... commands) {
        // Ends with a slash; File(path, name) joins the backup file names onto it.
        String path = getContext().getExternalFilesDir(null) + "/" + folder + "/";

        int appCounter = 0;
        for(AppInfo.AppBackup app : apps) {
            if (isCanceled())
                return output;
            updateMessage(getContext().getString(R.string.tasks_restoreApps, app.label, ++appCounter, apps.size()));
            try {
                Set<String> arr = new LinkedHashSet<>();

                boolean reinstallApk = false;
                File backupApk;
                // Short-circuit means backupApk is assigned only when the type is not DATA and
                // includeData holds, that is, for user apps whose apk was copied.
                if(app.type != AppInfo.AppBackup.BackupType.DATA && app.includeData && (backupApk = new File(path, BackupManager.getApkFileName(app))).exists()) {
                    // Takes the installed apk path from the "package:<path>=<name>" output of pm
                    // list packages -f and recreates its folder when the app is still listed,
                    // before the install on the next line.
                    arr.add("apkPath=$(pm list packages -f " + shellQuote(app.packageName) + " | cut -d':' -f 2 | cut -d'=' -f 1); apkFolder=$(dirname $apkPath); if [ ! -z $apkPath ]; then { mkdir -p \"$apkFolder\"; } fi;");
                    // -r replaces an installed app, -d allows a lower version code, and -t allows
                    // test packages.
                    arr.add("pm install -rdt " + shellQuote(backupApk));
                    reinstallApk = true;
                }

                // System apps (includeData false) always take this branch, since their apk is
                // inside the archive; user apps skip it only for APP-type backups.
                if(app.type != AppInfo.AppBackup.BackupType.APP || !app.includeData) {
                    File backupTar = new File(path, BackupManager.getArchiveFileName(app));
                    if(backupTar.exists()) {
                        // Enable r/w access to system partition
                        if(!app.includeData)
                            arr.add("mount -o rw,remount /system");

                        // Extract archive
                        arr.add("tar -xzf " + shellQuote(backupTar));

                        // Fix permissions
                        arr.add("uid=; dumpsys package " + shellQuote(app.packageName) + " | while read line; do { if [ -z $uid ]; then { uid=$(echo $line | grep -Eo \"userId=[0-9]+\" | grep -Eo \"[0-9]+\"); } fi; dataDir=$(echo $line | grep \"dataDir=\" | cut -d'=' -f 2); if [ -z != $dataDir ]; then { chown -R $uid:$uid \"$dataDir\"; } fi; } done;");

                        // Disable r/w access to system partition
                        if(!app.includeData)
                            arr.add("mount -o ro,remount /system");

                        // With the apk reinstalled no broadcast is queued. Otherwise CHANGED is
                        // sent for DATA backups or user apps, and ADDED for system apps restored
                        // from the archive.
                        if(!reinstallApk) {
                            // Notify system
                            Intent i = new Intent();
                            i.setData(Uri.parse("package:" + app.packageName));
                            String action;
                            if(app.type == AppInfo.AppBackup.BackupType.DATA || app.includeData)
                                action = Intent.ACTION_PACKAGE_CHANGED;
                            else
                                action = Intent.ACTION_PACKAGE_ADDED;
                            arr.add("am broadcast -a \"" + action + "\" -d " + shellQuote(i.getData()) + " -f 0x4000010 --ei android.intent.extra.user_handle 0");
                        }
                    }
                }

                // When neither the apk nor the archive exists, nothing runs and no backup is
                // deleted; a queued batch gets a 60000 timeout.
                if(!arr.isEmpty()) {
                    String[] command = arr.toArray(new String[arr.size()]);
                    super.runCommands(new LoggingCommand[]{new LoggingCommand(60000, command)});
                    // Because the delete follows the command, a trash backup is kept when building
                    // its lines throws.
                    if(folder.equals("trash"))
                        BackupManager.deleteBackup(getContext(), folder, app);
                }
            } catch(Exception e) {
                LogBuilder builder = new LogBuilder("Error altering app");
                builder.setLevel(LogBuilder.LogLevel.ERROR);
                builder.setException(e);
                builder.print();
                // Exactly one entry lets onCanceled show this message instead of "UNKNOWN".
                output.clear();
                output.add(e.getMessage());
                cancel();
            }
        }
        return output;
    }

    private static String shellQuote(Object value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    protected void onCanceled(List<String> result) {
        Toast.makeText(getContext(), getContext().getString(R.string.tasks_error_, result != null && result.size() == 1 ? result.get(0) : "UNKNOWN"), Toast.LENGTH_LONG).show();
        super.onCanceled(result);
    }
}
