/*
 * Manages app backups stored as files in a directory below the app's external files dir. Each
 * backup has a JSON info file plus, depending on its type, a tar.gz archive and an APK shared per
 * version. File names derive from the package, the backup time and the version code. loadBackups
 * parses every info file, groups backups by package and deletes those whose files are missing.
 * deleteBackup in turn calls loadBackups to decide whether the APK and icon are still needed.
 */
package com.dorvorix.appmanager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class BackupManager {

	public static LinkedHashMap<String, List<AppInfo.AppBackup>> loadBackups(Context context, String backupPath) {
		File backupsDir = new File(context.getExternalFilesDir(null), backupPath);

		LinkedHashMap<String, List<AppInfo.AppBackup>> backups = new LinkedHashMap<>();

		Type tokenType = new TypeToken<AppInfo.AppBackup>() {
		}.getType();

		// A missing or empty directory yields an empty map.
		if (backupsDir.exists() && backupsDir.list().length != 0) {
			File[] files = backupsDir.listFiles();

			for (File f : files) {
				if (f.getName().endsWith(".info.txt")) {
					new LogBuilder(f.getName());
					// An empty or unreadable info file is skipped.
					try (JsonReader reader = new JsonReader(new FileReader(f))) {
						Gson gson = new Gson();

						AppInfo.AppBackup backup = gson.fromJson(reader, tokenType);
						if (backup == null) continue;

						// The package key is created before the file check, so a package whose
						// only backups are deleted here still maps to an empty list.
						List<AppInfo.AppBackup> appBackups = backups.get(backup.packageName);
						if (appBackups == null) {
							appBackups = new LinkedList<>();
							backups.put(backup.packageName, appBackups);
						}

						// deleteBackup removes the info file first, so its nested loadBackups call
						// does not see this backup again.
						if (!hasBackupFiles(context, backupPath, backup))
							deleteBackup(context, backupPath, backup);
						else
							appBackups.add(backup);
					} catch (IOException | JsonParseException ig) {
					}
				}
			}
		}

		return backups;
	}

	public static String getIconFileName(AppInfo.AppBackup info) {
		return info.packageName + ".png";
	}

	public static boolean hasBackupFiles(Context context, String backupPath, AppInfo.AppBackup info) {
		File backupsDir = new File(context.getExternalFilesDir(null), backupPath);

		// APP backups need no archive, except when includeData is unset: then the APK is archived.
		boolean hasArchive = (info.type == AppInfo.AppBackup.BackupType.APP && info.includeData)
				|| new File(backupsDir, getArchiveFileName(info)).exists();
		boolean hasApk = info.type == AppInfo.AppBackup.BackupType.DATA || !(info.includeData && hasArchive) || new File(backupsDir,
				getApkFileName(info)).exists();

		// Files required by case: APP_DATA or APP with includeData needs the APK, and APP_DATA
		// also needs the archive. DATA needs only the archive. With includeData false, any type
		// needs only the archive.
		return hasArchive && hasApk;
	}

	public static String getApkFileName(AppInfo.AppBackup info) {
		// Keyed by version code, so all backups of one package at one version share an APK, such
		// as p-v12.apk.
		return info.packageName + "-v" + info.versionCode + ".apk";
	}

	public static String getArchiveFileName(AppInfo.AppBackup info) {
		// Archive and info names share the package and the backup time, such as p-1000.tar.gz and
		// p-1000.info.txt.
		return info.packageName + "-" + info.backupTime + ".tar.gz";
	}

	public static String getInfoFileName(AppInfo.AppBackup info) {
		return info.packageName + "-" + info.backupTime + ".info.txt";
	}

	public static String formatBackupSize(Context context, String backupPath, AppInfo.AppBackup backup) {
		File backupsDir = new File(context.getExternalFilesDir(null), backupPath);

		long size = 0;

		if (backup.type != AppInfo.AppBackup.BackupType.APP) size += new File(backupsDir, getArchiveFileName(backup)).length();
		if (backup.type != AppInfo.AppBackup.BackupType.DATA) size += new File(backupsDir, getApkFileName(backup)).length();

		DecimalFormat sizeFormatter = new DecimalFormat("0.00");

		// Converts bytes to MiB with two decimals in the default locale, so 1572864 bytes gives
		// 1.50. A missing file counts as 0 bytes.
		return sizeFormatter.format(size / (1024f * 1024f));
	}

	public static boolean deleteBackup(Context context, String backupPath, AppInfo.AppBackup backup) {
		File backupsDir = new File(context.getExternalFilesDir(null), backupPath);

		File infoFile = new File(backupsDir, getInfoFileName(backup));
		boolean infoDeleted = infoFile.delete();
		boolean archiveDeleted = new File(backupsDir, getArchiveFileName(backup)).delete();

		boolean deleteApk = true;
		boolean deleteIcon;

		// Loaded after the info file is gone, so the list holds only this package's remaining
		// backups.
		List<AppInfo.AppBackup> backups = loadBackups(context, backupPath).get(backup.packageName);
		if (backups == null || backups.isEmpty()) deleteIcon = true;
		else {
			// the APK stays while another backup of the same version still uses it
			for (AppInfo.AppBackup otherBackup : backups) {
				// Any remaining APP or APP_DATA backup with the same version code still needs the
				// shared APK.
				if (otherBackup.type != AppInfo.AppBackup.BackupType.DATA && otherBackup.versionCode == backup.versionCode) {
					deleteApk = false;
					break;
				}
			}
			deleteIcon = false;
		}

		boolean apkDeleted = deleteApk && new File(backupsDir, getApkFileName(backup)).delete();

		boolean iconDeleted = deleteIcon && new File(backupsDir, getIconFileName(backup)).delete();

		// True only when all four files were removed in this call; a kept APK or icon makes the
		// result false.
		return infoDeleted && archiveDeleted && apkDeleted && iconDeleted;
	}

	public static boolean saveInfoFile(Context context, String backupPath, AppInfo.AppBackup info) {

		File backupsDir = new File(context.getExternalFilesDir(null), backupPath);

		File infoFile = new File(backupsDir, getInfoFileName(info));
		// Overwrites any existing info file for the same package and backup time. Any exception is
		// logged and reported as false.
		try {
			FileWriter writer = new FileWriter(infoFile);
			Gson gson = new Gson();
			writer.append(gson.toJson(info));
			writer.flush();
			writer.close();
			return true;
		} catch (Exception e) {
			LogBuilder log = new LogBuilder("error creating backup entry");
			log.setException(e);
			log.print();
			return false;
		}
	}
}
