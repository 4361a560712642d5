/*
 * Drives the installed-apps list screen through MainActivity_ under Robolectric, the way a user on
 * a phone would. Each test first registers fake packages with install(), which sets install and
 * update times, system flags, APK size and whether a data directory exists. It then starts the
 * activity with start() and reads the visible row labels with rows(). Menu items, row popups and a
 * pull-to-refresh gesture are played through helpers that idle the main looper after each step, so
 * that posted work has run before anything is asserted. The file named by SU_DENY is created only
 * in the no-root test and is deleted after every test.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.texts;
import static com.dorvorix.appmanager.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.LogcatFragment;
import com.dorvorix.appmanager.fragments.PackageFilesFragment;
import com.dorvorix.appmanager.gui.CustomListView;
import com.felixheller.sharedprefseditor.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first screen: the list of installed apps, driven from MainActivity_ as the phone would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp") // the size StartTest.texts lays the window out at
public class AppListTest {
    /**
     * Only these labels count as rows in rows(); Radio appears only after the swipe test installs
     * it.
     */
    private static final List<String> LABELS = Arrays.asList("Calendar", "Notes", "Weather", "Ghost", "Radio");
    /**
     * Path taken from the SU_DENY_FILE environment variable; the no-root test creates this file,
     * and allowRoot removes it again.
     */
    private static final File SU_DENY = new File(System.getenv("SU_DENY_FILE"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity_ activity;

    /**
     * Runs after every test, so a file left by the no-root test does not carry over into the next
     * one.
     */
    @After
    public void allowRoot() {
        SU_DENY.delete();
    }

    /** Notes: user app with a launcher; Weather: system app; Calendar: updated system app; Ghost: data dir missing. */
    private void installApps() throws Exception {
        // Arguments are flags, install time, update time, APK size in bytes and whether a data dir
        // exists; sizes 300/200/100 and the times set the orders checked in
        // eachSortItemOrdersTheRows.
        install("com.example.notes", "Notes", 0, 2000, 1000, 300, true);
        install("com.example.weather", "Weather", ApplicationInfo.FLAG_SYSTEM, 3000, 2000, 200, true);
        install("com.example.calendar", "Calendar",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 1000, 3000, 100, true);
        // Ghost's data directory is deleted, and the list tests expect it never to appear as a
        // row.
        install("com.example.ghost", "Ghost", 0, 4000, 4000, 400, false);
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the main activity together with a MAIN/LAUNCHER filter gives Notes a launch
        // intent, which the launch row action resolves to com.example.notes.Main.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void listShowsEveryAppWithDataOnceSortedByName() throws Exception {
        installApps();
        start();
        // Ghost is missing and each of the other labels appears once, in alphabetical order.
        assertEquals(Arrays.asList("Calendar", "Notes", "Weather"), rows());
        List<String> texts = texts(activity);
        // A row's subtitle joins the version and the package name.
        assertTrue(texts.toString(), texts.contains("v1.0 - com.example.weather"));
        assertFalse(texts.toString(), texts.contains("App Manager"));
        assertNotNull(((ImageView) rowView("Notes").findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void withoutAppsTheErrorToastShows() throws Exception {
        start();
        // The toast can be shown after loading ends, so the test polls for it instead of reading
        // it at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.tasks_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());
    }

    @Test
    public void swipeRefreshReloadsWithoutDuplicatesInTheChosenOrder() throws Exception {
        installApps();
        start();
        // Sorting by size before the refresh checks that the reload keeps the chosen order rather
        // than going back to sorting by name.
        select(R.id.action_sort_bySize);
        install("com.example.radio", "Radio", 0, 1, 1, 1, true);
        swipeDown(list());
        waitFor(() -> rows().contains("Radio"));
        // Radio is the smallest at 1 byte, so it comes last after 300, 200 and 100; comparing the
        // whole list also shows that no row was duplicated.
        assertEquals(Arrays.asList("Notes", "Weather", "Calendar", "Radio"), rows());
    }

    @Test
    public void submittedSearchKeepsMatchingRowsAndAnEmptyQueryShowsAll() throws Exception {
        installApps();
        start();
        SearchView search = (SearchView) menu().findItem(R.id.action_search).getActionView();
        search.setQuery("T", true);
        waitFor(() -> rows().size() == 2);
        // "T" matches the lowercase t in Notes and Weather, so the search ignores case; Calendar
        // has no t.
        assertEquals(Arrays.asList("Notes", "Weather"), rows());
        // SearchView submits no empty query; the list starts anew from the drawer with an empty one
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navShowApps, 0);
        waitFor(() -> rows().size() == 3);
        assertEquals(Arrays.asList("Calendar", "Notes", "Weather"), rows());
    }

    @Test
    public void eachSortItemOrdersTheRows() throws Exception {
        installApps();
        start();
        // sizes: Notes 300, Weather 200, Calendar 100; installed: Weather, Notes, Calendar (newest
        // first); updated: Calendar, Weather, Notes
        select(R.id.action_sort_bySize);
        assertEquals(Arrays.asList("Notes", "Weather", "Calendar"), rows());
        select(R.id.action_sort_byInstallTime);
        assertEquals(Arrays.asList("Weather", "Notes", "Calendar"), rows());
        select(R.id.action_sort_byLastUpdateTime);
        assertEquals(Arrays.asList("Calendar", "Weather", "Notes"), rows());
        // Choosing name again restores the same order as the first screen.
        select(R.id.action_sort_byName);
        assertEquals(Arrays.asList("Calendar", "Notes", "Weather"), rows());
    }

    @Test
    public void filterItemsHideAndShowUserAndSystemApps() throws Exception {
        installApps();
        start();
        select(R.id.action_filter_userApps);
        waitFor(() -> rows().size() == 2);
        // After the first toggle only Calendar and Weather remain, both of which carry
        // FLAG_SYSTEM; Calendar counts as a system app even though it is updated.
        assertEquals(Arrays.asList("Calendar", "Weather"), rows());
        select(R.id.action_filter_frozenApps);
        // Selecting the user-apps item a second time shows user apps again, so each select toggles
        // its filter.
        select(R.id.action_filter_userApps);
        select(R.id.action_filter_systemApps);
        waitFor(() -> rows().size() == 1);
        assertEquals(Arrays.asList("Notes"), rows());
        select(R.id.action_filter_systemApps);
        select(R.id.action_filter_frozenApps);
        // Once both filters are toggled back, all three apps with data return.
        waitFor(() -> rows().size() == 3);
    }

    @Test
    public void rowActionsStartIntentsAndOpenFilesAndLogs() throws Exception {
        installApps();
        start();
        rowAction("Notes", R.string.action_appDetails);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.notes", details.getDataString());
        rowAction("Notes", R.string.action_launchApp);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.notes.Main", launch.getComponent().getClassName());

        rowAction("Weather", R.string.action_showFiles);
        // Files and logs open in new fragments; going back has to rebuild the three-row list
        // before the next popup can be found.
        waitFor(() -> current() instanceof PackageFilesFragment);
        activity.onBackPressed();
        waitFor(() -> rows().size() == 3);
        rowAction("Weather", R.string.action_showLogs);
        waitFor(() -> current() instanceof LogcatFragment);
    }

    @Test
    public void withoutRootFilesAndLogsShowTheNoRootDialog() throws Exception {
        SU_DENY.createNewFile();
        // Closing the current shell makes the next root request start a new one, which must then
        // fail while the deny file exists.
        app.root.RootCommands.closeShell();
        MainActivity.rootAccess = false;
        installApps();
        start();
        for (int action : new int[]{R.string.action_showFiles, R.string.action_showLogs}) {
            // The previous dialog is captured so that the wait below only succeeds on a newly
            // shown dialog, including on the second pass.
            Dialog before = ShadowDialog.getLatestDialog();
            rowAction("Notes", action);
            waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(activity.getString(R.string.dialog_noRoot_title),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            // After the dialog is dismissed, the list fragment must still be the one shown.
            assertTrue(current() instanceof FilteredAppsFragment);
        }
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Loading is finished only once the list fragment exists and its refresh indicator has
        // stopped.
        waitFor(() -> current() instanceof FilteredAppsFragment && list() != null && !list().isRefreshing());
        // Runs the work that finishing the load posted to the main looper before the test starts
        // asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private CustomListView list() {
        return ((FilteredAppsFragment) current()).listView;
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    /** The app rows on screen, top to bottom. */
    private List<String> rows() {
        // Idling first lets posted adapter updates reach the views before their texts are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(activity).stream().filter(LABELS::contains).collect(Collectors.toList());
    }

    private View rowView(String label) {
        // Called for its layout of the window, so that the recycler view has bound children to
        // search through.
        texts(activity);
        RecyclerView recycler = list().getRecyclerView();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(label)) return row;
        }
        // Only rows currently laid out in the window are searched, so a row off screen also ends
        // up here.
        throw new AssertionError("no row " + label);
    }

    private void select(int itemId) {
        ((FilteredAppsFragment) current()).onOptionsItemSelected(menu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the row's popup menu and clicks the item with that title. */
    private void rowAction(String label, int title) {
        rowView(label).findViewById(R.id.btnActions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's adapter view sits somewhere inside the popup's content view, so listIn
        // searches for it.
        ListView popup = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (popup.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
                // Position and id are both i, and no item view is passed.
                popup.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no action " + activity.getString(title));
    }

    /** Drags the list down by 600 px, as a finger pulling to refresh. */
    private void swipeDown(CustomListView view) {
        long t = SystemClock.uptimeMillis();
        // A press at y=100, then twelve moves of 50 px up to y=700, then a release there, which
        // adds up to 600 px of drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 150; y <= 700; y += 50)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 200, 700, 0));
        frames();
        // Robolectric ends view animations without View.onAnimationEnd(), where the spinner of
        // SwipeRefreshLayout hands the refresh on; a phone calls it at the animation's last frame.
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            // The spinner is whichever of the first two children is not the recycler view.
            end.invoke(view.getChildAt(view.getChildAt(0) == view.getRecyclerView() ? 1 : 0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets one second of animation frames pass. */
    private void frames() {
        texts(activity);
        // The canvas uses the 480x1600 size from @Config, and drawing onto it advances animations
        // driven by drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms make up the one second of frames.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree contains
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView found = listIn(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void install(String pkg, String label, int flags, long installed, long updated, int size, boolean data)
            throws Exception {
        // Builds the package info in the temporary folder; the changes below are made before
        // StartTest.install registers it.
        PackageInfo info = StartTest.app(tmp, pkg, label);
        info.firstInstallTime = installed;
        info.lastUpdateTime = updated;
        info.applicationInfo.flags = flags;
        // Writing size zero bytes to the APK file makes size the value the size sort compares.
        Files.write(new File(info.applicationInfo.sourceDir).toPath(), new byte[size]);
        if (!data) new File(info.applicationInfo.dataDir).delete();
        StartTest.install(info);
    }
}
