/*
 * Drives the app's backup, delete and restore flows in Robolectric and checks the files they leave
 * behind. Each test first seeds state: install() registers a package with a prefs file and an
 * icon, and saveBackup() writes an APK, a gzipped tar archive and an info file under the "backups"
 * or "trash" folder. start() then launches MainActivity_ and waits for the app list, and open()
 * swaps in the backups or recycle bin screen. Dialog steps go through confirm() or shown(), which
 * wait for the dialog before pressing its positive button. Results are read back through
 * BackupManager, the system tar command and the "pm" file under the PHONE_DIR environment
 * directory.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.texts;
import static com.dorvorix.appmanager.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.NavigationListFragment;
import com.dorvorix.appmanager.fragments.RestoreAppsFragment;
import com.dorvorix.appmanager.fragments.ShowAppsFragment;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter.ExpandableItem;
import com.dorvorix.appmanager.gui.dialogs.AlertDialogFragment;
import com.dorvorix.appmanager.gui.dialogs.BackupAppsDialog;
import com.felixheller.sharedprefseditor.R;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Backup, delete and restore of apps, and the backups / recycle bin lists. The selection actions
 * and drawer entries sit behind the licence check, so the tests open the dialogs and screens the
 * way ShowAppsFragment and MainDrawerNavigation do.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupsTest {
    /**
     * Gives each test fresh folders for package data and for the source directories that
     * saveBackup archives.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by start(). The screen helpers (open, row, click, rowTitles) all read views from it, so
     * start() must run before any of them.
     */
    MainActivity_ activity;
    /**
     * Base folder of the "backups" and "trash" folders that the tests seed and assert on.
     */
    final File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    /**
     * Holds the pm commands the app issued. deleteAppArchivesItToTrashAndUninstalls deletes it
     * before starting, so the equality check there sees only that test's uninstall.
     */
    final File pmLog = new File(System.getenv("PHONE_DIR"), "pm");

    @Test
    public void backUpAppAndData() throws Exception {
        install("com.example.notes", "Notes");
        start();
        // shown() waits until the dialog is showing, so its list view and buttons exist before
        // they are used.
        AlertDialog dialog = shown(new BackupAppsDialog().show(activity, Collections.singleton("com.example.notes")));
        dialog.getListView().performItemClick(null, 0, 0); // the app too, besides its data
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The success toast marks the end of the task, so the file checks below only run once it
        // appears.
        waitFor(() -> activity.getString(R.string.tasks_backupApps_success).equals(ShadowToast.getTextOfLatestToast()));
        // loadBackups groups entries by package name. Exactly one APP_DATA entry shows the list
        // click added the app to the data backup.
        List<AppInfo.AppBackup> backups = BackupManager.loadBackups(activity, "backups").get("com.example.notes");
        assertEquals(1, backups.size());
        assertEquals(AppInfo.AppBackup.BackupType.APP_DATA, backups.get(0).type);
        File dir = new File(files, "backups");
        // The APK lands under the package name plus "-v3", and it holds the "apk" bytes from the
        // installed package.
        assertEquals("apk", read(new File(dir, "com.example.notes-v3.apk")));
        assertTrue(new File(dir, "com.example.notes.png").length() > 0);
        // The listing must contain the prefs.xml that install() wrote, under the package's folder.
        assertTrue(tarList(new File(dir, BackupManager.getArchiveFileName(backups.get(0)))).contains("com.example.notes/shared_prefs/prefs.xml"));
    }

    @Test
    public void backupOfAMissingPackageReportsTheErrorAndSavesNothing() throws Exception {
        start();
        // This package was never installed, so the backup task has nothing to read.
        AlertDialog dialog = shown(new BackupAppsDialog().show(activity, Collections.singleton("com.example.gone")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits on the generic error prefix first, then checks that the full message names the
        // missing package.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("An error occurred: "));
        assertEquals(activity.getString(R.string.tasks_error_, "com.example.gone"), ShadowToast.getTextOfLatestToast());
        // A failed backup leaves no entry in the backups folder.
        assertTrue(BackupManager.loadBackups(activity, "backups").isEmpty());
    }

    @Test
    public void deleteAppArchivesItToTrashAndUninstalls() throws Exception {
        install("com.example.notes", "Notes");
        install("com.example.weather", "Weather");
        pmLog.delete();
        start();
        // The adapter items are read below, so the Notes row must have loaded first.
        waitFor(() -> texts(activity).contains("Notes"));
        ShowAppsFragment fragment = (ShowAppsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        Set<ExpandableItem> rows = new HashSet<>();
        // Collects the Notes adapter item. showDeleteDialog takes the chosen rows and their
        // package names as two separate sets.
        for (Object row : fragment.listView.getItemAdapter().getAdapterItems())
            if (((ExpandableItem) row).title.equals("Notes")) rows.add((ExpandableItem) row);
        // showDeleteDialog is private, so reflection opens it to be called directly.
        Method show = ShowAppsFragment.class.getDeclaredMethod("showDeleteDialog", Set.class, Set.class);
        show.setAccessible(true);
        confirm(() -> show.invoke(fragment, rows, Collections.singleton("com.example.notes")));

        waitFor(() -> activity.getString(R.string.tasks_deleteApps_success).equals(ShadowToast.getTextOfLatestToast()));
        // The deleted app's data goes into an archive in "trash", described by an entry just like
        // a backup.
        AppInfo.AppBackup entry = BackupManager.loadBackups(activity, "trash").get("com.example.notes").get(0);
        assertTrue(tarList(new File(files, "trash/" + BackupManager.getArchiveFileName(entry))).contains("com.example.notes/shared_prefs/prefs.xml"));
        assertEquals("pm uninstall com.example.notes\n", read(pmLog));
        // Once uninstalled, Notes drops out of the app list while Weather stays.
        waitFor(() -> !texts(activity).contains("Notes"));
        assertTrue(texts(activity).contains("Weather"));
    }

    @Test
    public void backupsListGroupsBackupsPerAppAndPrunesIncompleteOnes() throws Exception {
        // Three Notes backups at times 1000, 2000 and 3000. The third loses its archive, so the
        // list prunes it and shows "2 backup(s)".
        saveBackup("backups", "Notes", 1000L);
        saveBackup("backups", "Notes", 2000L);
        File noArchive = saveBackup("backups", "Notes", 3000L);
        noArchive.delete();
        saveBackup("backups", "Weather", 1500L);
        // Radio's only backup loses its archive, so Radio disappears from the list entirely.
        saveBackup("backups", "Radio", 1200L).delete();
        // an app-only backup of a system app keeps its APK in the archive, which is missing here
        AppInfo.AppBackup system = new AppInfo.AppBackup("Clock", "com.example.clock", 3, "1.0", 1300L, false, AppInfo.AppBackup.BackupType.APP);
        // Only an info file is written for it, with no archive. The list then removes that info
        // file, as asserted below.
        BackupManager.saveInfoFile(RuntimeEnvironment.getApplication(), "backups", system);
        // info files cut short are passed over
        Files.write(new File(files, "backups/empty.info.txt").toPath(), new byte[0]);
        Files.write(new File(files, "backups/cut.info.txt").toPath(), "{\"packageName\":\"com.exa".getBytes());
        start();
        open("backups");

        // The pruned backup's info file name comes from its archive path, with ".tar.gz" swapped
        // for ".info.txt".
        assertFalse(new File(noArchive.getPath().replace(".tar.gz", ".info.txt")).exists());
        assertFalse(new File(files, "backups/" + BackupManager.getInfoFileName(system)).exists());
        assertTrue(texts(activity).contains("com.example.notes, 2 backup(s)"));
        assertTrue(texts(activity).contains("com.example.weather, 1 backup(s)"));
        assertFalse(texts(activity).toString(), texts(activity).stream().anyMatch(t -> t.contains("com.example.radio")));
        // Clicking the group row expands it into one row per remaining backup, here 2.
        row("Notes").performClick();
        waitFor(() -> texts(activity).stream().filter(t -> t.startsWith("Backup from ")).count() == 2);
        // The backups made by saveBackup are APP_DATA, and their type shows as A+D.
        assertTrue(texts(activity).contains("A+D"));
        // The version comes from saveBackup, followed by 0.00. Either decimal mark is accepted
        // because it depends on the locale.
        assertTrue(texts(activity).toString(), texts(activity).stream().anyMatch(t -> t.matches("Version 1\\.0, 0[.,]00")));
    }

    @Test
    public void recycleBinShowsOneRowPerApp() throws Exception {
        saveBackup("trash", "Notes", 1000L);
        saveBackup("trash", "Notes", 1500L);
        saveBackup("trash", "Weather", 2000L);
        start();
        NavigationListFragment list = open("trash");

        List<String> texts = texts(activity);
        // Notes has two entries in the trash but gets one "Deleted " row, so two apps give exactly
        // two such rows.
        assertTrue(texts.toString(), texts.stream().filter(t -> t.startsWith("Deleted ")).count() == 2);
        assertTrue(texts.contains("Weather"));
        // its rows are flat: each stands for one app, so sorting by backup count keeps their order
        list.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort_byBackupCount));
        assertEquals(Arrays.asList("Notes", "Weather"), rowTitles(list));
    }

    @Test
    public void sortsBackupsByNameTimeAndCount() throws Exception {
        // Alpha has 1 backup at 9000, Beta has 2 (latest 2000) and Gamma has 3 (latest 5000).
        // Sorting by time puts the newest first (Alpha, Gamma, Beta), and sorting by count puts
        // the most first (Gamma, Beta, Alpha).
        saveBackup("backups", "Alpha", 9000L);
        saveBackup("backups", "Beta", 1000L);
        saveBackup("backups", "Beta", 2000L);
        for (long time : new long[] {3000L, 4000L, 5000L}) saveBackup("backups", "Gamma", time);
        start();
        NavigationListFragment list = open("backups");

        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rowTitles(list));
        list.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort_byBackupTime));
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), rowTitles(list));
        list.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort_byBackupCount));
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), rowTitles(list));
        list.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort_byName));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rowTitles(list));
    }

    @Test
    public void restoreFromTrashPutsDataBackAndEmptiesTheBin() throws Exception {
        // install() runs before saveBackup, so the archived package folder already holds
        // prefs.xml.
        File data = install("com.example.notes", "Notes");
        saveBackup("trash", "Notes", 1000L);
        // Deleting the prefs after archiving means their return can only come from the restore.
        new File(data, "shared_prefs/prefs.xml").delete();
        start();
        open("trash");
        // The long press shows the row's actions, and the Restore entry is then clicked inside
        // confirm().
        row("Notes").performLongClick();
        confirm(() -> click("Restore"));

        waitFor(() -> activity.getString(R.string.tasks_restoreApps_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("<map />", read(new File(data, "shared_prefs/prefs.xml")));
        // A restore from the trash removes its entry, so the bin ends up empty and the row is
        // gone.
        assertTrue(BackupManager.loadBackups(activity, "trash").isEmpty());
        assertFalse(texts(activity).contains("Notes"));
    }

    @Test
    public void deleteBackupRemovesItsFilesAndReloads() throws Exception {
        // Both backups share one APK file name because the package and version code match.
        File first = saveBackup("backups", "Notes", 1000L);
        File second = saveBackup("backups", "Notes", 2000L);
        start();
        open("backups");
        row("Notes").performClick();
        waitFor(() -> texts(activity).stream().anyMatch(t -> t.startsWith("Backup from ")));
        // Which backup row comes first depends on the sort order, so the checks below only require
        // exactly one archive to be gone.
        row(texts(activity).stream().filter(t -> t.startsWith("Backup from ")).findFirst().get()).performLongClick();
        confirm(() -> click("Delete"));

        waitFor(() -> texts(activity).contains("com.example.notes, 1 backup(s)"));
        assertTrue(first.exists() != second.exists());
        // The remaining backup still needs the shared APK file.
        assertTrue(new File(files, "backups/com.example.notes-v3.apk").exists()); // the other backup still uses it
        // One info file is left, for the surviving backup.
        assertEquals(1, new File(files, "backups").listFiles((d, name) -> name.endsWith(".info.txt")).length);
    }

    private void start() throws Exception {
        // setup() takes the activity through create, start and resume. The wait then covers the
        // app list fragment being attached.
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FilteredAppsFragment);
    }

    /** Opens the backups list or the recycle bin as MainDrawerNavigation does. */
    private NavigationListFragment open(String from) throws Exception {
        activity.openFragment(RestoreAppsFragment.newBuilder().withRestoreFrom(from).build(), false);
        // Waiting for non-empty texts as well ensures the list has loaded, not just that the
        // fragment is in place.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof RestoreAppsFragment
                && !texts(activity).isEmpty());
        return (NavigationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Lets lambdas throw checked exceptions, such as those from a reflective invoke.
     */
    interface Action {
        void run() throws Exception;
    }

    /** Runs the action, then presses the positive button of the dialog it shows. */
    private static void confirm(Action action) throws Exception {
        // Remembers the current latest dialog, so the wait below ignores any dialog shown before
        // the action.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Shows the fragment and returns its dialog once showing, so its buttons and list view are
     * usable.
     */
    private static AlertDialog shown(AlertDialogFragment fragment) throws Exception {
        fragment.show();
        waitFor(() -> fragment.getDialog() != null && fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    private List<String> rowTitles(NavigationListFragment list) {
        texts(activity);
        List<String> titles = new ArrayList<>();
        // Only the RecyclerView's current child views are read, so the titles come out in
        // on-screen order.
        RecyclerView recycler = ((CustomListView) list.getView()).getRecyclerView();
        for (int i = 0; i < recycler.getChildCount(); i++)
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** The list row that shows the text. */
    private View row(String text) {
        // find returns the first visible TextView with exactly this text. Climbing parents up to
        // the RecyclerView's direct child yields the whole row, which is what takes clicks. If the
        // text is absent, find returns null and the loop throws NullPointerException.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private void click(String text) throws Exception {
        // Runs pending main-thread work, such as showing an action list, before the view tree is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        texts(activity);
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    private static View find(View view, String text) {
        // Views that are not VISIBLE, and everything under them, are skipped, so hidden text never
        // matches.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        // The search is depth-first in child order, and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Writes a backup of the app's data directory the way ManageAppsTask lays it out; returns its archive. */
    private File saveBackup(String folder, String label, long time) throws Exception {
        // The label "Notes" gives com.example.notes, the same package install() uses. Every backup
        // gets version code 3 and version name "1.0".
        String packageName = "com.example." + label.toLowerCase();
        AppInfo.AppBackup backup = new AppInfo.AppBackup(label, packageName, 3, "1.0", time, true, AppInfo.AppBackup.BackupType.APP_DATA);
        File dir = new File(files, folder);
        dir.mkdirs();
        // The APK name depends only on the package and version, so several backups of one app
        // write the same file.
        Files.write(new File(dir, BackupManager.getApkFileName(backup)).toPath(), "apk".getBytes());
        // This is the same folder install() fills, so it holds shared_prefs/prefs.xml when the app
        // was installed first, and is empty otherwise.
        File data = new File(tmp.getRoot(), packageName);
        data.mkdirs();
        File archive = new File(dir, BackupManager.getArchiveFileName(backup));
        // A real tar process builds the gzipped archive, and a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder("tar", "-zcf", archive.getPath(), data.getPath()).start().waitFor());
        // The info file is written last, after both files it refers to exist.
        BackupManager.saveInfoFile(RuntimeEnvironment.getApplication(), folder, backup);
        return archive;
    }

    private File install(String packageName, String label) throws Exception {
        PackageInfo info = StartTest.app(tmp, packageName, label);
        // The device-protected data directory gets its own folder under user_de.
        info.applicationInfo.deviceProtectedDataDir = tmp.newFolder("user_de", packageName).getPath();
        // Writes "<map />" as the prefs file that the backup, trash and restore tests look for.
        Files.write(tmp.newFolder(packageName, "shared_prefs").toPath().resolve("prefs.xml"), "<map />".getBytes());
        StartTest.install(info);
        // Gives the package an 8x8 icon, which is what lets the backup write the PNG checked in
        // backUpAppAndData.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setUnbadgedApplicationIcon(packageName, new BitmapDrawable(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        return new File(info.applicationInfo.dataDir);
    }

    private static String read(File file) throws Exception {
        // Decodes the file with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static String tarList(File archive) throws Exception {
        // -t lists entries and -z reads gzip. The output has one entry per line, and tar's exit
        // status is not checked.
        Process tar = new ProcessBuilder("tar", "-tzf", archive.getPath()).start();
        return new String(tar.getInputStream().readAllBytes());
    }
}
