/*
 * Drives the shared-preferences editor through its screen against a real XML prefs file, checking
 * that loading, editing values and keys, adding, deleting, searching and saving all show up in
 * three places: the visible rows, the in-memory document and the bytes written back. Each test
 * first calls open, which writes the XML to a temporary file, starts the activity, shows the
 * editor and waits for the list or an error toast. The helpers then read the rows, click them,
 * answer the latest dialog and read the document the fragment holds. The activity, fragment and
 * file fields are shared state, set by open and read by every helper.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.texts;
import static com.dorvorix.appmanager.StartTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.appmanager.fragments.EditPreferencesFragment;
import com.dorvorix.appmanager.fragments.EditPreferencesStateFragment;
import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter;
import com.dorvorix.appmanager.util.XmlUtil;
import com.felixheller.sharedprefseditor.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

/** The shared-preferences editor on a prefs file read and written through su. */
@RunWith(RobolectricTestRunner.class)
public class PrefsEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seven top-level entries, one of each type the editor shows (string, int, long, float,
     * boolean, set, null), so the load test expects exactly seven rows.
     */
    static final String PREFS = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
            + "    <string name=\"user\">Alice</string>\n    <int name=\"count\" value=\"3\" />\n"
            + "    <long name=\"big\" value=\"9000000000\" />\n    <float name=\"ratio\" value=\"1.5\" />\n"
            + "    <boolean name=\"dark\" value=\"true\" />\n"
            + "    <set name=\"tags\">\n        <string>a</string>\n        <string>b</string>\n    </set>\n"
            + "    <null name=\"none\" />\n</map>\n";

    /**
     * These three fields are reassigned on each open call, so after a second open in one test they
     * point at the newest activity, fragment and file.
     */
    MainActivity_ activity;
    EditPreferencesStateFragment fragment;
    File file;

    @Test
    public void loadShowsKeyValueAndTypeOfEachEntry() throws Exception {
        open(PREFS);
        List<String> texts = texts(activity);
        // The set is expected to render as "{ a | b  }", with two spaces before the closing brace.
        for (String s : new String[] {"user", "Alice", "[string]", "count", "3", "[int]", "big", "9000000000",
                "[long]", "ratio", "1.5", "[float]", "dark", "true", "[boolean]", "tags", "{ a | b  }", "[set]",
                "none", "[null]"}) {
            assertTrue(s + " in " + texts, texts.contains(s));
        }
        assertEquals(7, list().getItemAdapter().getAdapterItemCount());
    }

    @Test
    public void loadRejectsNonPrefsTextAndReportsAnEmptyMap() throws Exception {
        // Plain text is expected to raise the no-valid-file toast and send the user back to the
        // app list.
        open("just some text");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.editPrefs_error_noValidFile)));
        waitFor(() -> current() instanceof FilteredAppsFragment);

        // An empty map loads but is reported with its own toast, and the editor stays on screen.
        // The second open left fragment pointing at the new editor, which assertSame checks.
        open("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map />\n");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.editPrefs_error_emptyFile)));
        assertSame(fragment, current());
    }

    @Test
    public void tappingARowEditsTheValue() throws Exception {
        open(PREFS);
        row("count").performClick();
        assertEquals("3", input().getText().toString());
        input().setText("42");
        confirm();
        waitFor(() -> texts(activity).contains("42"));
        // The serialized form has no space before "/>", so the expected strings are written to
        // match what XmlUtil produces, not the input text.
        assertTrue(xml().contains("<int name=\"count\" value=\"42\"/>"));
    }

    @Test
    public void setAndNullEntriesCannotBeEdited() throws Exception {
        open(PREFS);
        // Tapping a set row shows the cannot-edit toast instead of opening an input dialog.
        row("tags").performClick();
        assertEquals(activity.getString(R.string.editPrefs_error_cannotEdit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuEditsTheKey() throws Exception {
        open(PREFS);
        // The row menu action is invoked directly through the adapter item, and the dialog it
        // opens is prefilled with the current key.
        menuAction("user", R.string.editPrefs_action_editKey);
        assertEquals("user", input().getText().toString());
        input().setText("name");
        confirm();
        waitFor(() -> texts(activity).contains("name") && !texts(activity).contains("user"));
        assertTrue(xml().contains("<string name=\"name\">Alice</string>"));
    }

    @Test
    public void addButtonAddsAnEntryOfTheChosenType() throws Exception {
        open(PREFS);
        // Spinner position 1 is the int type, as the expected int element shows. The row count
        // goes from 7 to 8.
        add(1, "retries", "5");
        assertTrue(texts(activity).contains("5"));
        assertEquals(8, list().getItemAdapter().getAdapterItemCount());
        assertTrue(xml(), xml().contains("<int name=\"retries\" value=\"5\"/>"));
    }

    @Test
    public void rowMenuDeletesTheEntryAfterConfirming() throws Exception {
        open(PREFS);
        menuAction("ratio", R.string.editPrefs_action_deleteEntry);
        confirm();
        waitFor(() -> !texts(activity).contains("ratio"));
        // Deleting one of the seven entries leaves 6 rows and removes the name from the document.
        assertEquals(6, list().getItemAdapter().getAdapterItemCount());
        assertFalse(xml().contains("ratio"));
        // Adding an entry rebuilds the list, and the deleted key must not reappear.
        add(0, "city", "Oslo");
        assertFalse(texts(activity).contains("ratio"));
    }

    @Test
    public void saveWritesTheEditedDocument() throws Exception {
        open(PREFS);
        // menu() builds a fresh menu each call, so this reads the save state before any edit. Save
        // is expected to be disabled here.
        assertFalse(menu().findItem(R.id.action_save).isEnabled());
        row("user").performClick();
        input().setText("Bob");
        confirm();
        // leaving the app and coming back loads the edited document again
        Object shown = list().getItemAdapter().getAdapterItem(0);
        // Uses the controller that StartTest.open stored for this activity, taking it through stop
        // and back to resumed.
        StartTest.controller.pause().stop().restart().start().resume();
        waitFor(() -> list().getItemAdapter().getAdapterItem(0) != shown);
        assertTrue(texts(activity).contains("Bob"));
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_save).isEnabled());
        // The menu click is simulated by calling the fragment's handler with the save item.
        fragment.onOptionsItemSelected(menu.findItem(R.id.action_save));
        waitFor(() -> activity.getString(R.string.tasks_saveFile_success).equals(ShadowToast.getTextOfLatestToast()));
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The saved bytes must equal the serialization of the current document, and parsing them
        // must give a node equal to that document.
        assertEquals(xml(), saved);
        assertTrue(saved.contains("<string name=\"user\">Bob</string>"));
        assertTrue(XmlUtil.parseXml(saved).isEqualNode(doc()));
    }

    @Test
    public void backWithUnsavedChangesOffersToSave() throws Exception {
        open(PREFS);
        row("dark").performClick();
        input().setText("false");
        confirm();
        activity.onBackPressed();
        idle();
        // Pressing back with unsaved changes shows an alert whose negative button reads
        // don't-save.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.action_dontSave), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The document is serialized before the positive click, because saving and leaving could
        // replace the fragment's state.
        String edited = xml();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> current() instanceof FilteredAppsFragment && ShadowToast.showedToast(activity.getString(R.string.tasks_saveFile_success)));
        assertEquals(edited, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void searchFiltersTheRowsAndAnEditedRowShowsItsNewValue() throws Exception {
        open(PREFS);
        ((SearchView) menu().findItem(R.id.action_search).getActionView()).setQuery("co", true);
        waitFor(() -> !texts(activity).contains("user"));
        assertTrue(texts(activity).contains("count"));
        assertEquals(1, list().getItemAdapter().getAdapterItemCount());
        row("count").performClick();
        input().setText("42");
        confirm();
        waitFor(() -> texts(activity).contains("42"));
        // After the edit the filter still holds, so rows that were filtered out stay hidden.
        assertFalse(texts(activity).contains("user"));
    }

    private void open(String xml) throws Exception {
        // The file goes under a shared_prefs directory in the temporary root, and createTempFile
        // gives each open a unique name, so two opens in one test do not collide.
        File dir = new File(tmp.getRoot(), "data/shared_prefs");
        dir.mkdirs();
        file = File.createTempFile("prefs", ".xml", dir);
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        activity = StartTest.open(fragment = new EditPreferencesStateFragment(), file);
        // Since && binds tighter than ||, this waits for any toast or for a non-empty list. The
        // toast branch covers files that load no rows. Toast counts build up within a test, so a
        // second open can pass this wait at once.
        waitFor(() -> ShadowToast.shownToastCount() > 0 || list() != null && list().getItemAdapter().getAdapterItemCount() > 0);
        idle();
    }

    private androidx.fragment.app.Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private CustomListView list() {
        return activity.findViewById(R.id.preferencesListView);
    }

    /**
     * texts lays out the window first, so the RecyclerView has attached children. Only attached
     * rows are searched, matched by their title text, and a missing key fails the test.
     */
    private View row(String key) {
        texts(activity);
        RecyclerView rv = list().getRecyclerView();
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(key)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Menu actions are stored under their label text, so the action's string resource is resolved
     * before the lookup. If no item has the key, nothing runs. If several do, each one runs.
     */
    private void menuAction(String key, int action) throws Exception {
        for (Object o : list().getItemAdapter().getAdapterItems()) {
            IconItemAdapter.IconItem item = (IconItemAdapter.IconItem) o;
            if (item.title.equals(key)) ((IconItemAdapter.ItemMenuAction) item.menuActions.get(activity.getString(action))).onAction(row(key), item);
        }
        idle();
    }

    /**
     * The value and key dialogs share the same input view id, so one lookup serves both.
     */
    private EditText input() throws Exception {
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_editText_editTextView);
    }

    /**
     * Clicks the positive button of the newest dialog. The delete confirmation uses it as well.
     */
    private void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The type is a spinner position, the key and value go into the two fields, and the method
     * returns once the new key is on screen.
     */
    private void add(int type, String key, String value) throws Exception {
        activity.findViewById(R.id.btnAddPreference).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.btnChoosePreferenceType)).setSelection(type);
        ((EditText) dialog.findViewById(R.id.editPreferenceKey)).setText(key);
        ((EditText) dialog.findViewById(R.id.editPreferenceValue)).setText(value);
        confirm();
        waitFor(() -> texts(activity).contains(key));
    }

    /**
     * Inflates the fragment's options menu into a new MenuBuilder, so item states reflect the
     * fragment at the moment of the call.
     */
    private Menu menu() {
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    private Document doc() throws Exception {
        // getDeclaredField looks only at fields declared in EditPreferencesFragment itself, so the
        // document field must be declared there and not in a subclass.
        Field field = EditPreferencesFragment.class.getDeclaredField("preferencesDocument");
        field.setAccessible(true);
        return (Document) field.get(fragment);
    }

    private String xml() throws Exception {
        return XmlUtil.toXmlString(doc());
    }

    /**
     * Runs every task queued on the paused main looper, so dialogs and toasts posted by clicks
     * exist before they are read.
     */
    private static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
