/*
 * Robolectric tests that drive the app's file screen for one installed app through its own UI.
 * Setup writes files into the app's data directory, installs it with the StartTest helpers, starts
 * MainActivity_, taps the app's row and waits for the file list. Tests find rows by title in the
 * RecyclerView under the fragment container, run row menu actions straight from the adapter item's
 * menuActions map, and answer dialogs found by title. Because dialog skips the dialog it last
 * returned, each test must ask for dialogs in the order the app shows them. The ps file under
 * PHONE_DIR is the phone's process list: one test writes it so the app looks running, and
 * noAppRuns deletes it after every test.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.texts;
import static com.dorvorix.appmanager.StartTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.appmanager.fragments.EditFileStateFragment;
import com.dorvorix.appmanager.fragments.EditPreferencesStateFragment;
import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.PackageFilesFragment;
import com.dorvorix.appmanager.fragments.TableBrowseFragment;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter.IconItem;
import com.felixheller.sharedprefseditor.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The files of an app, opened from the app list: list, open, export, import, delete, third-party edit. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A fresh folder per test; StartTest.app builds the app's PackageInfo inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The installed app's data directory; every relative path given to write, read and path
     * resolves against it.
     */
    File data;
    MainActivity_ activity;

    @Before
    public void openFilesFromAppList() throws Exception {
        // Only the directory is made here; ps itself is written by the running-app test alone, so
        // in every other test no app shows as running.
        ps.getParentFile().mkdirs();
        PackageInfo info = StartTest.app(tmp, "com.example.notes", "Notes");
        data = new File(info.applicationInfo.dataDir);
        write("shared_prefs/settings.xml", "<map />");
        write("shared_prefs/login.xml", "<map />");
        // An .db name inside shared_prefs; the list test expects it grouped and iconed as a
        // preference file, so the folder decides, not the extension.
        write("shared_prefs/odd.db", "<map />");
        // An empty .db under cache; the list test expects it counted under Databases with
        // notes.db, shown by its relative path, while thumb.txt is the one cache file.
        write("cache/offline.db", "");
        new File(data, "databases").mkdirs();
        // A real SQLite file, so opening notes.db can reach the table browser.
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path("databases/notes.db"), null).close();
        write("files/readme.txt", "hello");
        write("files/blob.bin", "01");
        write("cache/thumb.txt", "x");
        StartTest.install(info);
        // Storage starts mounted; the export test unmounts it to check the refusal toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> current() instanceof FilteredAppsFragment && texts(activity).contains("Notes"));
        row("Notes").performClick();
        // The list is ready once settings.xml shows, so its group is laid out expanded from the
        // start.
        waitFor(() -> current() instanceof PackageFilesFragment && texts(activity).contains("settings.xml"));
    }

    @Test
    public void listShowsFourGroupsWithCountsPathsAndIcons() throws Exception {
        List<String> texts = texts(activity);
        assertTrue(texts.contains("Notes"));
        // Indices of the group headers plus offline.db; any header missing gives -1.
        int[] at = {texts.indexOf("Shared preferences (3)"), texts.indexOf("Databases (2)"),
                texts.indexOf("cache/offline.db"), texts.indexOf("Other files (2)"), texts.indexOf("Cache files (1)")};
        // Each index must be non-negative and strictly larger than the one before, so the groups
        // come in this order and offline.db sits inside Databases, before Other files.
        for (int i = 1; i < at.length; i++) assertTrue(texts.toString(), at[i - 1] >= 0 && at[i - 1] < at[i]);
        // Below each file's title comes its path relative to the data directory.
        assertEquals("shared_prefs/login.xml", texts.get(texts.indexOf("login.xml") + 1));
        assertEquals(R.drawable.ic_settings, icon("odd.db"));
        assertEquals(R.drawable.ic_database, icon("offline.db"));
        // Other files starts collapsed; tapping its header lays out its rows.
        row("Other files (2)").performClick();
        waitFor(() -> row("readme.txt") != null);
        assertEquals(R.drawable.ic_text_file, icon("readme.txt"));
        assertEquals(R.drawable.ic_file, icon("blob.bin"));
    }

    @Test
    public void openPicksTheEditorOfTheFileType() throws Exception {
        open("Shared preferences (3)", "settings.xml", EditPreferencesStateFragment.class);
        open("Databases (2)", "notes.db", TableBrowseFragment.class);
        open("Other files (2)", "readme.txt", EditFileStateFragment.class);
        // blob.bin has no editor of its own, so tapping it asks "Open with"; item 0 leads to the
        // text editor with that file's full path.
        show("Other files (2)", "blob.bin").performClick();
        choose(dialog("Open with"), 0);
        waitFor(() -> current() instanceof EditFileStateFragment);
        assertEquals(path("files/blob.bin"), current().getArguments().getString("filePath"));
    }

    /**
     * Opens one file and returns: waits for the editor class, checks its filePath argument ends
     * with the file name, waits until no fragment tagged progressDialogFragment remains, goes
     * back, and waits for the group header so the next call can find its rows.
     */
    void open(String group, String name, Class<?> editor) throws Exception {
        show(group, name).performClick();
        waitFor(() -> editor.isInstance(current()));
        assertTrue(current().getArguments().getString("filePath").endsWith("/" + name));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("progressDialogFragment") == null);
        activity.onBackPressed();
        waitFor(() -> current() instanceof PackageFilesFragment && row(group) != null);
    }

    @Test
    public void exportCopiesToTheChosenFolderUnderTheChosenName() throws Exception {
        // With storage unmounted, export stops at a toast and shows no dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        action("settings.xml", R.string.showFiles_export);
        assertEquals("External storage is not available.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An existing subfolder, so the folder chooser has an entry to step into.
        File folder = new File(activity.getExternalFilesDir(null), "saved");
        folder.mkdirs();
        action("settings.xml", R.string.showFiles_export);
        AlertDialog export = dialog("Export file");
        export.findViewById(R.id.btnChooseFolder).performClick();
        // The folder chooser is titled with the folder it shows; item 1 steps into saved, whose
        // own dialog is then confirmed with its positive button.
        choose(dialog(activity.getExternalFilesDir(null).getPath()), 1);
        dialog(activity.getExternalFilesDir(null).getPath() + "/saved").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((TextView) export.findViewById(R.id.inpFileName)).setText("s.xml");
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "File exported.".equals(ShadowToast.getTextOfLatestToast()));
        // The exported copy must match the source byte for byte.
        assertEquals(read("shared_prefs/settings.xml"), read(folder + "/s.xml"));
    }

    @Test
    public void importCopiesThePickedFileOverTheOriginal() throws Exception {
        File picked = new File(activity.getExternalFilesDir(null), "picked.txt");
        Files.write(picked.toPath(), "new".getBytes());
        action("settings.xml", R.string.showFiles_import);
        // The file picker opens on the folder holding picked.txt; item 1 selects it.
        choose(dialog(picked.getParent()), 1);
        // The negative button cancels, so settings.xml keeps its content, checked below.
        dialog("Import file").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        action("login.xml", R.string.showFiles_import);
        choose(dialog(picked.getParent()), 1);
        // Confirming this time overwrites login.xml with the picked file's content.
        dialog("Import file").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "File imported.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("<map />", read("shared_prefs/settings.xml"));
        assertEquals("new", read("shared_prefs/login.xml"));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        action("login.xml", R.string.showFiles_delete);
        // Deletion needs confirmation; only the removed row goes, the other files stay listed.
        dialog("Delete file").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row("login.xml") == null);
        assertEquals("File deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(data, "shared_prefs/login.xml").exists());
        assertTrue(texts(activity).contains("settings.xml"));
    }

    @Test
    public void openInAnotherAppCopiesAndAdoptsOnlyAChangedCopy() throws Exception {
        // with no app for the type, the chooser gets the plain view intent and says so itself
        editInOtherApp("shared_prefs/login.xml");
        // No app is registered yet, so the chooser wraps a plain ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning without touching the copy ends this round with no dialog.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // Two apps, one handling only edit and one only view, so the chooser must offer each the
        // intent of its own action.
        app("com.example.editor", Intent.ACTION_EDIT);
        app("com.example.viewer", Intent.ACTION_VIEW);
        File copy = editInOtherApp("shared_prefs/settings.xml");
        assertEquals(Intent.ACTION_EDIT, intentOf("com.example.editor").getAction());
        assertEquals(Intent.ACTION_VIEW, intentOf("com.example.viewer").getAction());
        // Changing the copy is what makes the return ask to adopt it.
        Files.write(copy.toPath(), "<map><int name=\"n\" value=\"1\" /></map>".getBytes());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        dialog("Adopt changes?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Adoption goes through the same import confirmation; once confirmed, the changed copy
        // replaces settings.xml.
        dialog("Import file").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> read("shared_prefs/settings.xml").contains("value=\"1\""));
        // An unchanged copy is deleted on return and no dialog stays open.
        File unchanged = editInOtherApp("databases/notes.db");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor(() -> !unchanged.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // an app that saves its edit as a new file beside the copy: that file is offered, whichever lists first
        for (boolean copyFirst : new boolean[] {true, false}) {
            File kept = editInOtherApp("shared_prefs/login.xml");
            File saved = null;
            // Keeps writing saved<n>.xml beside the copy until the listing order matches
            // copyFirst; on a mismatch it deletes the saved file and rewrites the copy, since new
            // names and a recreated file change the order.
            for (int n = 0; saved == null || kept.getParentFile().list()[0].equals(kept.getName()) != copyFirst; n++) {
                if (saved != null && saved.delete()) { // new names, and a copy made anew, reorder the listing
                    byte[] bytes = Files.readAllBytes(kept.toPath());
                    kept.delete();
                    Files.write(kept.toPath(), bytes);
                }
                Files.write((saved = new File(kept.getParent(), "saved" + n + ".xml")).toPath(), "<map />\n".getBytes());
            }
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
            dialog("Adopt changes?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog confirm = dialog("Import file");
            // The import prompt names the newly saved file, not the copy.
            assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains(saved.getName()));
            // Declining leaves login.xml unchanged for the next round.
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
    }

    /**
     * The chooser intent captured by the latest editInOtherApp; intentOf and each receiveResult
     * act on it.
     */
    Intent chooser;

    /**
     * Registers an activity in the package that accepts the given action for any MIME type, so the
     * app's intent query finds it.
     */
    void app(String packageName, String action) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The chooser's intent for that app. */
    Intent intentOf(String packageName) {
        // Per-app intents are EXTRA_INITIAL_INTENTS plus the main EXTRA_INTENT; the first whose
        // component is in the package is returned, and get() throws if none is.
        List<android.os.Parcelable> all = new java.util.ArrayList<>(java.util.Arrays.asList(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
        all.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return (Intent) all.stream().filter(i -> packageName.equals(((Intent) i).getComponent().getPackageName())).findFirst().get();
    }

    /** Opens the file in the other app; returns the copy that app gets. */
    File editInOtherApp(String file) throws Exception {
        // The row is found by file name alone, so the name must be unique among laid-out rows.
        action(new File(file).getName(), R.string.showFiles_openWith);
        // The test relies on item 3 of "Open with" and item 0 of "Open as" leading to the chooser.
        choose(dialog("Open with"), 3);
        choose(dialog("Open as"), 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Taking the started intent consumes it, so the next call waits for a new one.
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File copy = new File(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
        // The other app gets a copy in the external cache directory, with the original's content,
        // never the data file itself.
        assertEquals(activity.getExternalCacheDir(), copy.getParentFile());
        assertEquals(read(file), read(copy.getPath()));
        return copy;
    }

    @Test
    public void viewExportedFilesOpensTheExportFolderOrSaysItIsEmpty() throws Exception {
        File folder = activity.getExternalFilesDir(null);
        current().onOptionsItemSelected(new RoboMenuItem(R.id.action_viewExportedFiles));
        // With no exported files the menu action only shows this toast.
        assertEquals("An error occurred: No files have been exported yet.", ShadowToast.getTextOfLatestToast());
        Files.write(new File(folder, "a.xml").toPath(), "a".getBytes());
        Files.write(new File(folder, "b.db").toPath(), "b".getBytes());
        // A browser that views folders via the resource/folder type with the default category, so
        // a view intent of that type resolves.
        ComponentName explorer = new ComponentName("com.example.files", "com.example.files.Browse");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(explorer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("resource/folder");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(explorer, filter);
        current().onOptionsItemSelected(new RoboMenuItem(R.id.action_viewExportedFiles));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The started intent points at the export folder itself and carries that folder type.
        assertEquals(Uri.fromFile(folder), view.getData());
        assertEquals("resource/folder", view.getType());
    }

    @Test
    public void openingWhileTheAppRunsAsksAndKillsItOnContinue() throws Exception {
        // A real process whose pid is written into ps, so the test can see whether the app ends
        // it.
        Process proc = new ProcessBuilder("sleep", "60").start();
        try {
            // One ps line that gives the notes app this process's pid, in the column layout of the
            // header.
            Files.write(ps.toPath(), String.format("USER      PID   PPID  VSIZE  RSS   WCHAN            PC  NAME%n"
                    + "%-9s%6d %5d %6d %5d %-16s %8s S %s%n", "u0_a42", proc.pid(), 1, 1000, 100, "SyS_epoll_wait", "00000000",
                    "com.example.notes").getBytes());
            row("settings.xml").performClick();
            // Declining leaves the process alive; the positive answer below must end it and open
            // the editor.
            dialog("App is running").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(proc.isAlive());
            row("login.xml").performClick();
            dialog("App is running").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> current() instanceof EditPreferencesStateFragment);
            assertEquals(path("shared_prefs/login.xml"), current().getArguments().getString("filePath"));
            // The process has to exit within 10 seconds of continuing.
            assertTrue(proc.waitFor(10, TimeUnit.SECONDS));
        } finally {
            // Destroyed in every case, so a failed test leaves no sleeping process behind.
            proc.destroy();
        }
    }

    /**
     * The phone's ps listing; PHONE_DIR must be set in the environment.
     */
    final File ps = new File(System.getenv("PHONE_DIR"), "ps");

    @After
    public void noAppRuns() {
        ps.delete();
    }

    // ---- helpers
    void write(String file, String content) throws Exception {
        File f = new File(data, file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }

    /**
     * A path is taken as absolute or relative to data; I/O errors become AssertionError so waitFor
     * lambdas can call it without a checked exception.
     */
    String read(String file) {
        try {
            File f = new File(file).isAbsolute() ? new File(file) : new File(data, file);
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    String path(String file) {
        return new File(data, file).getPath();
    }

    Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    int icon(String name) {
        // Gives the resource id the row's icon drawable was made from; throws if no row has that
        // title.
        return shadowOf(((ImageView) row(name).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /** The file's row, its group expanded first when needed. */
    View show(String group, String name) throws Exception {
        // Expands the group only when the file's row is not already laid out, since tapping an
        // open header would close it.
        if (row(name) == null) row(group).performClick();
        waitFor(() -> row(name) != null);
        return row(name);
    }

    /** The laid-out list row titled so, or null. */
    View row(String title) {
        // Called only for its side effect before reading the children; the returned texts are
        // unused.
        texts(activity);
        // Only children currently attached count, so a row scrolled off screen or in a collapsed
        // group gives null.
        RecyclerView rv = find(activity.findViewById(R.id.fragmentContainer));
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) return rv.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first search returning the first RecyclerView at or below v, or null.
     */
    static RecyclerView find(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (!(v instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    /** Runs a row's menu action, as its popup menu item does. */
    void action(String name, int titleRes) {
        View row = row(name);
        // The row's parent is the RecyclerView and its parent the CustomListView, whose adapter
        // maps the row's position to its item.
        RecyclerView rv = (RecyclerView) row.getParent();
        IconItem<?> item = (IconItem<?>) ((CustomListView) rv.getParent()).getFastAdapter().getItem(rv.getChildAdapterPosition(row));
        // Actions are keyed by their displayed title, so titleRes must match the menu text
        // exactly.
        item.menuActions.get(activity.getString(titleRes)).onAction(row, item);
    }

    /**
     * The dialog most recently returned by dialog, kept so a later call waits for a newer one.
     */
    Dialog last;

    /** Waits for a new dialog titled so. */
    AlertDialog dialog(String title) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog counts only if it is the latest, still showing, not the one last returned,
            // and its title matches.
            TextView t = d == null || d == last || !d.isShowing() ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
            return t != null && title.equals(t.getText().toString());
        });
        return (AlertDialog) (last = ShadowDialog.getLatestDialog());
    }

    void choose(AlertDialog d, int which) {
        ListView lv = d.getListView();
        // Clicks the entry at position which, passing the position as its id too.
        lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, which);
    }
}
