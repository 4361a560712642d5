/*
 * Backs up each given package with root shell commands built per package, and in the "trash"
 * folder also removes it. For every package it reads PackageInfo, builds an AppBackup record, and
 * collects shell lines for copying the apk, tarring app and data paths, and deleting or
 * uninstalling. It then writes the icon, runs the lines as one command through
 * RootTask.runCommands, and saves an info file. The folder name decides both the removal step and
 * which strings appear. An exception on any package leaves only its message in output and cancels
 * the task, which stops the loop before the next package.
 */
package com.dorvorix.appmanager.tasks;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppInfo;
import com.dorvorix.appmanager.BackupManager;
import com.dorvorix.appmanager.LogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ManageAppsTask extends RootTask {
    private Set<String> packages;
    /**
     * Also gates writing the info file after the commands run; nothing in the class changes it
     * from true.
     */
    private boolean saveIcons = true;
    /**
     * APP_DATA handles both the apk part (skipped only for DATA) and the data part (skipped only
     * for APP).
     */
    private AppInfo.AppBackup.BackupType dataMode = AppInfo.AppBackup.BackupType.APP_DATA;
    /**
     * "trash" adds the removal commands; any other name only archives, and "backups" also switches
     * the progress and success strings.
     */
    private String folder = "trash";

    public ManageAppsTask(androidx.fragment.app.Fragment fragment, Set<String> packages) {
        super(fragment);
        this.packages = packages;
        setCancelable(false);
        setDestroyAfterComplete(true);
    }

    @Override
    public void execute(LoggingCommand... commands) {
        throw new NoSuchMethodError("No such method - always use executeForceReload to make sure that the apps are really deleted.");
    }

    public ManageAppsTask setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public ManageAppsTask setDataMode(AppInfo.AppBackup.BackupType mode) {
        this.dataMode = mode;
        return this;
    }

    @Override
    protected void onFinished(List<String> result) {
        Toast.makeText(getContext(), folder.equals("backups") ? R.string.tasks_backupApps_success : R.string.tasks_deleteApps_success, Toast.LENGTH_SHORT).show();
        super.onFinished(result);
    }

    @Override
    protected List<String> runCommands(LoggingCommand... commands) {
        PackageManager pm = getContext().getPackageManager();
        // The result of mkdirs is not checked, so an existing folder is simply reused.
        File backupDir = new File(getContext().getExternalFilesDir(null) + "/" + folder);
        backupDir.mkdirs();
        AppInfo.AppBackup app;

        int appCounter = 0; // To determine current position

        for(String packageName : packages) {
            // A cancel, including the one set by the catch below, is seen here before the next
            // package, and output is returned as it stands.
            if (isCanceled())
                return output;
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                ApplicationInfo ai = pi.applicationInfo;
                String appName = ai.loadLabel(pm).toString();
                // The sixth argument is true only when neither FLAG_SYSTEM nor
                // FLAG_UPDATED_SYSTEM_APP is set. Read back below as app.includeData, it sends
                // user apps to apk copy plus pm uninstall, and system apps to path deletion on
                // /system.
                app = new AppInfo.AppBackup(appName, packageName, pi.versionCode, pi.versionName, System.currentTimeMillis(), (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0, dataMode);

                // Pre-increment gives a 1-based position, e.g. the second of five packages shows 2
                // and 5.
                updateMessage(getContext().getString(folder.equals("backups") ? R.string.tasks_backupApps : R.string.tasks_deleteApps, appName, ++appCounter, packages.size()));

                Set<String> arr = new LinkedHashSet<>();
                // Both sets keep insertion order and drop duplicates, so a sourceDir equal to
                // publicSourceDir is archived and deleted once.
                Set<String> paths = new LinkedHashSet<>();

                if(dataMode != AppInfo.AppBackup.BackupType.DATA) {
                    if(app.includeData) {
                        // Archive mode: Backup apk file
                        arr.add("cp -frp " + shellQuote(ai.sourceDir) + " " + shellQuote(backupDir + "/" + BackupManager.getApkFileName(app)));
                        if("trash".equals(folder) && !app.includeData) {
                            // 'Secure' mode: Delete only apk file (not libs)
                            if(ai.sourceDir.endsWith("/base.apk"))
                                arr.add("rm -rf " + shellQuote(ai.sourceDir.substring(0, ai.sourceDir.lastIndexOf("/base.apk"))));
                            else
                                arr.add("rm -rf " + shellQuote(ai.sourceDir));
                        } // Otherwise, uninstall after archiving
                    } else {
                        // Uninstall mode: Only backup paths, will be removed later
                        paths.add(ai.sourceDir);
                        paths.add(ai.nativeLibraryDir);
                        paths.add(ai.publicSourceDir);
                    }
                }

                if(dataMode != AppInfo.AppBackup.BackupType.APP) {
                    paths.add(ai.dataDir); // Backup and delete ALL data like app -.-
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        paths.add(ai.deviceProtectedDataDir);
                    // Cuts the backup path just before this app's own package name and appends the
                    // target's, e.g. ".../Android/data/<own>/files/trash" becomes
                    // ".../Android/data/<target>". If the own name is absent, indexOf gives -1,
                    // substring throws, and the catch cancels the task.
                    String externalDataPath = backupDir.toString().substring(0, backupDir.toString().indexOf(getContext().getPackageName())) + packageName;
                    if(new File(externalDataPath).exists())
                        paths.add(externalDataPath);
                }

                if(!paths.isEmpty()) {
                    // --exclude skips folders named cache, and -z gzips the archive named from the
                    // AppBackup record.
                    StringBuilder backupCmd = new StringBuilder("tar --exclude=\"*/cache\" -zcf " + shellQuote(backupDir + "/" + BackupManager.getArchiveFileName(app)));
                    for(String path : paths)
                        backupCmd.append(" ").append(shellQuote(path.endsWith("/base.apk") ? path.substring(0, path.lastIndexOf("/base.apk")) : path));
                    arr.add(backupCmd.toString());
                }
                // The tar line is already queued by now, so the paths are archived before the rm
                // lines below delete them.
                if("trash".equals(folder)) {
                    // 'Real' uninstall
                    if(!app.includeData) {
                        // 'Secure' mode: Set system partition to r/w
                        arr.add("mount -o rw,remount /system");
                        // Delete the backed up paths
                        for(String path : paths)
                            arr.add("rm -rf " + shellQuote(path));
                        // Reset system partition to read only
                        arr.add("mount -o ro,remount /system");
                        // Notify system
                        Intent i = new Intent();
                        i.setData(Uri.parse("package:" + packageName));
                        arr.add("am broadcast -a \"" + Intent.ACTION_PACKAGE_REMOVED + "\" -d " + shellQuote(i.getData()) + " -f 0x4000010 --ei android.intent.extra.user_handle 0");
                    } else
                        arr.add("pm uninstall " + shellQuote(app.packageName)); // For archive mode and data mode
                }

                if(saveIcons) {
                    // Save icon
                    Bitmap iconBitmap = ((BitmapDrawable) ai.loadIcon(pm)).getBitmap();
                    FileOutputStream fos = new FileOutputStream(backupDir + "/" + BackupManager.getIconFileName(app));
                    // PNG is lossless, so the quality value 80 does not change the output.
                    iconBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                    fos.flush();
                    fos.close();
                }

                arr.remove(null);
                String[] command = arr.toArray(new String[arr.size()]);
                // All lines for the package go out as one command with a 30000 timeout. The super
                // call clears output first, so after the loop output holds only the last package's
                // lines.
                super.runCommands(new LoggingCommand[]{new LoggingCommand(30000, command)});

                // The info file is written once the shell command returns, whatever its exit code
                // was.
                if(saveIcons)
                    BackupManager.saveInfoFile(getContext(), folder, app);
            } catch(Exception e) {
                LogBuilder builder = new LogBuilder("Error altering app");
                builder.setLevel(LogBuilder.LogLevel.ERROR);
                builder.setException(e);
                builder.print();
                // Leaving exactly one entry lets onCanceled show this message instead of
                // "UNKNOWN".
                output.clear();
                output.add(e.getMessage());
                cancel();
            }
        }
        return output;
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' so the shell reads it literally,
     * e.g. it's becomes 'it'\''s'. String.valueOf lets a Uri or File be passed and turns null into
     * 'null'.
     */
    private static String shellQuote(Object value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    protected void onCanceled(List<String> result) {
        Toast.makeText(getContext(), getContext().getString(R.string.tasks_error_, result != null && result.size() == 1 ? result.get(0) : "UNKNOWN"), Toast.LENGTH_LONG).show();
        super.onCanceled(result);
    }
}
