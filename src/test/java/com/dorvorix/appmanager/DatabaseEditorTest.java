/*
 * Exercises the table browser on a real SQLite file built by open(). The tests cover the table
 * overview, paging through table notes 30 rows at a time, editing and deleting cells, and writing
 * changes back. Edits go to a work copy at the app data directory's "tmp" path, which query()
 * reads directly, while a save copies it onto dbFile and ends with a "File saved." toast. rows()
 * reads the on-screen TableLayout as strings, dialog() finds a dialog by its positive button text,
 * and navigation(i) returns the pager buttons: 0 first, 1 previous, 2 the page label that opens
 * go-to-page, 3 next, 4 last.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.TableBrowseFragment;
import com.felixheller.sharedprefseditor.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The database editor on a real SQLite file, copied in and out through the root shell (stand-in su). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open(), together with editor and dbFile.
     */
    private MainActivity_ activity;
    private TableBrowseFragment editor;
    private File dbFile;

    /** Opens the editor, as the file list does, on notes.db: table notes has 65 rows (3 pages of 30)
     *  with title NULL in row 2, table tags 2 rows (Android adds android_metadata). */
    private void open() throws Exception {
        dbFile = new File(tmp.newFolder("databases"), "notes.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE notes (id INTEGER, title TEXT)");
        for (int i = 1; i <= 65; i++) {
            // Bound arguments insert ids 1 to 65. Row 2 gets a NULL title, which later shows as an
            // empty cell.
            db.execSQL("INSERT INTO notes VALUES (?, ?)", new Object[] {i, i == 2 ? null : "note " + i});
        }
        db.execSQL("CREATE TABLE tags (name TEXT, count INTEGER)");
        db.execSQL("INSERT INTO tags VALUES ('home', 3), ('work', 5)");
        db.close();

        activity = StartTest.open(editor = new TableBrowseFragment(), dbFile);
        // Four rows means the header plus the three tables android_metadata, notes and tags.
        waitFor(() -> rows().size() == 4);
    }

    private TableLayout table() {
        return activity.findViewById(R.id.tableView);
    }

    /** The cells of every row on screen, header first. */
    private List<List<String>> rows() {
        List<List<String>> out = new ArrayList<>();
        TableLayout table = table();
        // A missing table yields an empty list, so waitFor conditions can poll before the view
        // exists.
        for (int r = 0; table != null && r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) cells.add(((TextView) row.getChildAt(c)).getText().toString());
            out.add(cells);
        }
        return out;
    }

    /**
     * Row 0 is the header. Column 0 holds "#" in the overview and the rowid on table pages.
     */
    private TextView cell(int row, int column) {
        return (TextView) ((TableRow) table().getChildAt(row)).getChildAt(column);
    }

    /** Waits for the shown dialog whose positive button reads {@code button}. */
    private AlertDialog dialog(String button) throws Exception {
        // A one-element array, so the lambda can store its result.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            // A later match overwrites an earlier one, so the last shown matching dialog is
            // returned.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
                        && button.equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void answer(String button, String text) throws Exception {
        AlertDialog d = dialog(button);
        // With null text the button is pressed as is, keeping the dialog's prefilled value.
        if (text != null) ((EditText) d.findViewById(R.id.dialog_editText_editTextView)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the row of table "notes" in the overview and waits for its first page. */
    private void openNotes() throws Exception {
        // Overview row 2 is notes, since row 1 is android_metadata, and column 1 holds the table
        // name.
        cell(2, 1).performClick();
        waitForPage("1/3", "1");
    }

    private void waitForPage(String label, String firstId) throws Exception {
        // Headers read type:name, with the rowid added as the first column. The label is
        // page/total, and 65 rows at 30 per page give 3 pages.
        waitFor(() -> rows().get(0).equals(List.of("int:rowid", "int:id", "string:title"))
                && rows().get(1).get(1).equals(firstId) && navigation(2).getText().toString().equals(label));
    }

    private Button navigation(int child) {
        return (Button) ((LinearLayout) activity.findViewById(R.id.navigationView)).getChildAt(child);
    }

    private String query(String path, String sql) {
        // A separate read-only connection, so the check does not write to the file it inspects.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            // Returns null both when no row matches and when the first column is NULL.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Runs a save and waits for its "File saved." toast: the copy onto the original is then complete. */
    private void saved(ThrowingRunnable save) throws Throwable {
        // Clears earlier toasts, so an old "File saved." cannot satisfy the wait.
        ShadowToast.reset();
        save.run();
        waitFor(() -> ShadowToast.showedToast("File saved."));
    }

    private String workCopy() {
        return activity.getApplicationInfo().dataDir + "/tmp";
    }

    @Test
    public void overviewListsEachTable() throws Exception {
        open();
        assertEquals(List.of("#", "Table", "Rows", "Columns"), rows().get(0));
        // Android's own android_metadata table holds 1 row, with column locale.
        assertEquals(List.of("0", "android_metadata", "1", "locale"), rows().get(1));
        assertEquals(List.of("1", "notes", "65", "id, title"), rows().get(2));
        assertEquals(List.of("2", "tags", "2", "name, count"), rows().get(3));
    }

    @Test
    public void tappingATableShowsItsFirstPage() throws Exception {
        open();
        openNotes();
        // 31 rows are the header plus 30 data rows.
        assertEquals(31, rows().size());
        assertEquals(List.of("2", "2", ""), rows().get(2));
        assertEquals(List.of("30", "30", "note 30"), rows().get(30));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationView).getVisibility());
    }

    @Test
    public void navigationButtonsAndGoToPageShowTheirRows() throws Exception {
        open();
        openNotes();
        navigation(3).performClick();
        waitForPage("2/3", "31");
        navigation(4).performClick();
        waitForPage("3/3", "61");
        // Page 3 holds ids 61 to 65, so there are 5 data rows plus the header.
        assertEquals(6, rows().size());
        navigation(1).performClick();
        waitForPage("2/3", "31");
        navigation(0).performClick();
        waitForPage("1/3", "1");

        navigation(2).performClick();
        EditText page = dialog("Go").findViewById(R.id.dialog_editText_editTextView);
        page.setText("");
        // Only digits are accepted, so X and minus are dropped and just "3" remains.
        for (int key : new int[] {KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_MINUS}) {
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals("3", page.getText().toString());
        answer("Go", null);
        waitForPage("3/3", "61");
    }

    @Test
    public void editingACellWritesTheWorkCopy() throws Exception {
        open();
        openNotes();
        cell(2, 2).performClick();
        answer("Save", "filled");
        // The edit reaches the work copy. The original file only changes on save.
        waitFor(() -> "filled".equals(query(workCopy(), "SELECT title FROM notes WHERE id = 2")));
        assertEquals("filled", cell(2, 2).getText().toString());
        cell(2, 2).performClick();
        // Reopening the cell prefills the value just saved.
        assertEquals("filled", ((EditText) dialog("Save").findViewById(R.id.dialog_editText_editTextView)).getText().toString());
        dialog("Save").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // a NULL in the page's first row leaves its column untyped; an edit there is written as text
        SQLiteDatabase db = SQLiteDatabase.openDatabase(workCopy(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE notes SET title = NULL WHERE id = 1");
        db.close();
        navigation(2).performClick();
        answer("Go", "1");
        // The title header loses its type and reads ":title".
        waitFor(() -> rows().get(0).get(2).equals(":title"));
        cell(1, 2).performClick();
        answer("Save", "typed");
        waitFor(() -> "typed".equals(query(workCopy(), "SELECT title FROM notes WHERE id = 1")));

        // The id column is typed int, so "4-2" is rejected with a toast and the value stays 3 both
        // in the file and on screen.
        cell(3, 1).performClick();
        answer("Save", "4-2");
        waitFor(() -> ShadowToast.showedToast("A number is expected here."));
        assertEquals("3", query(workCopy(), "SELECT id FROM notes WHERE rowid = 3"));
        assertEquals("3", cell(3, 1).getText().toString());
    }

    @Test
    public void longPressDeletesTheRowAndASecondDeleteOnThePageItsOwn() throws Exception {
        open();
        openNotes();
        long time = SystemClock.uptimeMillis();
        // A down event followed by an up event 1000 ms later at the same spot, with the looper
        // advanced a second in between, counts as a long press. The check below confirms that no
        // edit dialog opened.
        cell(1, 2).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cell(1, 2).dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.dialog_editText_editTextView) != null));
        // The delete dialog's title names the rowid of the pressed row.
        assertEquals("Delete rowid=1?", ((TextView) dialog("Delete").findViewById(R.id.alertTitle)).getText().toString());
        answer("Delete", null);
        waitFor(() -> "2".equals(rows().get(1).get(1)));
        // 65 minus one deleted row leaves 64.
        assertEquals("64", query(workCopy(), "SELECT COUNT(*) FROM notes"));
        assertEquals(null, query(workCopy(), "SELECT id FROM notes WHERE id = 1"));
        cell(9, 2).performLongClick(); // id 10, one row up since the first delete
        answer("Delete", null);
        // After the second delete, row 9 shows id 11 while row 8 still shows 9, so only id 10 was
        // removed.
        waitFor(() -> "63".equals(query(workCopy(), "SELECT COUNT(*) FROM notes")));
        waitFor(() -> "11".equals(rows().get(9).get(1)));
        assertEquals("9", rows().get(8).get(1));
    }

    @Test
    public void saveWritesTheOriginalAndBackWithUnsavedEditsOffersToSave() throws Throwable {
        open();
        openNotes();
        cell(1, 2).performClick();
        answer("Save", "first");
        waitFor(() -> "first".equals(query(workCopy(), "SELECT title FROM notes WHERE id = 1")));
        // Save is enabled only while the work copy holds unsaved edits, and it turns off again
        // after saving.
        waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_save).isEnabled());
        saved(() -> editor.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_save)));
        assertEquals("first", query(dbFile.getPath(), "SELECT title FROM notes WHERE id = 1"));
        waitFor(() -> !shadowOf(activity).getOptionsMenu().findItem(R.id.action_save).isEnabled());

        cell(2, 2).performClick();
        answer("Save", "second");
        waitFor(() -> "second".equals(query(workCopy(), "SELECT title FROM notes WHERE id = 2")));
        // The first back press returns to the overview without asking. The second, with edits
        // still unsaved, asks "Save changes?".
        activity.onBackPressed();
        waitFor(() -> rows().size() == 4);
        activity.onBackPressed();
        assertEquals("Save changes?", ((TextView) dialog("Save").findViewById(R.id.alertTitle)).getText().toString());
        saved(() -> dialog("Save").getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals("second", query(dbFile.getPath(), "SELECT title FROM notes WHERE id = 2"));
    }

    @Test
    public void goToPageClampsToTheRangeAndTheEndButtonsAreDisabled() throws Exception {
        open();
        openNotes();
        // On page 1, first and previous are disabled while next and last are enabled.
        assertEquals(List.of(false, false, true, true), List.of(navigation(0).isEnabled(),
                navigation(1).isEnabled(), navigation(3).isEnabled(), navigation(4).isEnabled()));
        navigation(2).performClick();
        // 99 is above the 3 pages, so it lands on the last page.
        answer("Go", "99");
        waitForPage("3/3", "61");
        assertEquals(List.of(true, true, false, false), List.of(navigation(0).isEnabled(),
                navigation(1).isEnabled(), navigation(3).isEnabled(), navigation(4).isEnabled()));
        navigation(2).performClick();
        // 0 lands on the first page.
        answer("Go", "0");
        waitForPage("1/3", "1");
        navigation(2).performClick();
        // A value beyond the int range still lands on the last page.
        answer("Go", "99999999999");
        waitForPage("3/3", "61");
        // Empty input rebuilds the current page, giving a new row view, and stays on 3/3.
        View shown = table().getChildAt(1);
        navigation(2).performClick();
        answer("Go", "");
        waitFor(() -> table().getChildAt(1) != shown);
        waitForPage("3/3", "61");
    }

    @Test
    public void aOnePageTableHasNoNavigationAndBackWithoutEditsLeaves() throws Exception {
        open();
        // Overview row 3 is tags. Its 2 rows fit on one page, so the pager is GONE.
        cell(3, 1).performClick();
        waitFor(() -> rows().size() == 3 && rows().get(1).equals(List.of("1", "home", "3")));
        assertEquals(View.GONE, activity.findViewById(R.id.navigationView).getVisibility());
        // With no edits, back goes to the overview and then to the app list without showing any
        // dialog.
        activity.onBackPressed();
        waitFor(() -> rows().size() == 4);
        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                instanceof FilteredAppsFragment);
    }
}
