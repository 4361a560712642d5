/*
 * Runs the file editor fragment under Robolectric against a real temporary file. Each test calls
 * open to write TEXT and wait for it to load, then acts through select. select inflates a fresh
 * options menu, hands the chosen item to the fragment and drains the main looper. Results are read
 * from the content view, a rebuilt menu, or the file's bytes on disk.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.texts;
import static com.dorvorix.appmanager.StartTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.dorvorix.appmanager.fragments.EditFileStateFragment;
import com.felixheller.sharedprefseditor.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The text file editor on a file read and written through su. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Blank lines and a trailing newline make the exact-equality checks fail if line breaks are
     * dropped or merged.
     */
    static final String TEXT = "# notes\n\nfirst entry\n\n\nlast line\n";

    MainActivity_ activity;
    EditFileStateFragment fragment;
    File file;

    @Test
    public void viewShowsTheTextReadOnlyUnderTheFileName() throws Exception {
        open();
        assertEquals(TEXT, content().getText().toString());
        // A null key listener is how these tests tell read-only from editable; edit mode is
        // expected to set one.
        assertNull(content().getKeyListener());
        assertEquals(file.getName(), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void editMakesTheTextEditableAndTypingMarksItEdited() throws Exception {
        open();
        select(R.id.action_edit);
        assertNotNull(content().getKeyListener());
        // Save starts disabled on entering edit mode and turns enabled only once the text changes.
        assertFalse(menu().findItem(R.id.action_save).isEnabled());
        content().getText().append("more");
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_save).isVisible() && menu.findItem(R.id.action_save).isEnabled());
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
    }

    @Test
    public void wrapLinesTogglesWrappingAndTheMenuItem() throws Exception {
        open();
        assertEquals(activity.getString(R.string.editFile_action_dontWrapLines), menu().findItem(R.id.action_toggleWrapLines).getTitle());
        select(R.id.action_toggleWrapLines);
        texts(activity);
        idle();
        // The menu first offers "don't wrap", so wrapping starts on; one toggle turns it off and
        // leaves the width unbounded, and a second toggle restores a finite width.
        assertEquals(Integer.MAX_VALUE, content().getMaxWidth());
        MenuItem item = menu().findItem(R.id.action_toggleWrapLines);
        assertEquals(activity.getString(R.string.editFile_action_wrapLines), item.getTitle());
        assertEquals(R.drawable.ic_wrap, shadowOf(item.getIcon()).getCreatedFromResId());
        select(R.id.action_toggleWrapLines);
        texts(activity);
        idle();
        assertTrue(content().getMaxWidth() < Integer.MAX_VALUE);
    }

    @Test
    public void saveWritesExactlyTheEditedTextAndEndsEditMode() throws Exception {
        open();
        select(R.id.action_edit);
        // Quotes and a doubled trailing newline must survive the save byte for byte.
        String edited = "first 'quoted' line\n\nmiddle\n\n\nlast line\n\n";
        content().setText(edited);
        select(R.id.action_save);
        // The save finishes off the test thread, so this polls until edit mode ends before reading
        // the file.
        waitFor(() -> content().getKeyListener() == null);
        assertEquals(edited, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void backWithUnsavedChangesOffersSaveAndDontSave() throws Exception {
        open();
        select(R.id.action_edit);
        content().setText("scratch");
        activity.onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.action_save), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button discards the edit, so both the view and the file keep the original
        // TEXT.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(TEXT, content().getText().toString());
        assertEquals(TEXT, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private void open() throws Exception {
        // open can run only once per test, because newFolder fails when "files" already exists.
        file = new File(tmp.newFolder("files"), "notes.txt");
        Files.write(file.toPath(), TEXT.getBytes("UTF-8"));
        activity = StartTest.open(fragment = new EditFileStateFragment(), file);
        // Loading is asynchronous, so this waits until the view exists and holds text.
        waitFor(() -> content() != null && content().length() > 0);
    }

    private EditText content() {
        return activity.findViewById(R.id.contentView);
    }

    private Menu menu() {
        // A new menu on each call reflects the fragment's current state rather than a stale one.
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    private void select(int id) throws Exception {
        fragment.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    private static void idle() {
        // Runs queued main-thread tasks, so UI changes posted by a menu action apply before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
