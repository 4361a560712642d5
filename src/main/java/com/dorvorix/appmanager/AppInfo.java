/*
 * Plain data holders that describe an installed app by label, package and version, plus whether
 * its data is included. SizeInfo adds install time, update time and APK size. AppBackup adds a
 * backup time and a BackupType, which BackupManager uses to name, size and check backup files.
 */
package com.dorvorix.appmanager;

public class AppInfo {
    public String label;
    public String packageName;
    public boolean includeData;

    public int versionCode;
    public String versionName;

    public AppInfo(String label, String packageName, int versionCode, String versionName, boolean includeData) {
        this.label = label;
        this.packageName = packageName;
        this.includeData = includeData;

        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public static class SizeInfo extends AppInfo {
        public long firstInstallTime, lastUpdateTime, apkSize;


        public SizeInfo(String label, String packageName, int versionCode, String versionName, long firstInstallTime, long lastUpdateTime, long apkSize, boolean includeData) {
            super(label, packageName, versionCode, versionName, includeData);

            this.firstInstallTime = firstInstallTime;
            this.lastUpdateTime = lastUpdateTime;
            this.apkSize = apkSize;
        }
    }

    public static class AppBackup extends AppInfo {
        public long backupTime;
        public BackupType type;


        public AppBackup(String label, String packageName, int versionCode, String versionName, long backupTime,
                         boolean includeData, BackupType type) {
            super(label, packageName, versionCode, versionName, includeData);

            this.backupTime = backupTime;
            this.type = type;
        }

        /**
         * Copy constructor
         *
         * @param info The object to copy
         */
        public AppBackup(AppBackup info) {
            // Copies every field through the main constructor; reference fields are shared with
            // the source object rather than duplicated.
            this(info.label, info.packageName, info.versionCode, info.versionName, info.backupTime, info.includeData,
                    info.type);
        }

        /**
         * In BackupManager's size count, APP counts only the APK, DATA counts only the archive,
         * and APP_DATA counts both.
         */
        public enum BackupType {
            APP, DATA, APP_DATA
        }
    }
}
