/*
 * Tests for the app log viewer, which reads the phone's ps and logcat files under PHONE_DIR
 * through the root shell and polls again after each sleep 1. open writes ps with APP as pid 1234,
 * appends an "opened" line, starts MainActivity_ and shows LogcatFragment for the package. log
 * appends threadtime lines; once an activity exists it first waits for the viewer's shell to
 * sleep, so each line lands between two polls. The logcat file is deleted before each test and the
 * root shell closed after each.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.texts;
import static com.dorvorix.appmanager.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.LogcatFragment;
import com.dorvorix.appmanager.gui.CustomListView;
import com.felixheller.sharedprefseditor.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app log viewer: the phone's ps and logcat (stubs/bin) polled through the root shell. */
@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {
    static final String APP = "com.example.notes";
    /**
     * Directory holding the phone's ps and logcat; PHONE_DIR must be set in the environment.
     */
    final File phone = new File(System.getenv("PHONE_DIR"));
    MainActivity_ activity;

    @Test
    public void showsTheAppsLinesWithLevelColourAndNewOnesOnTheNextPoll() throws Exception {
        // Pid 1234 is APP in ps, so only this line shows; pid 999 belongs to another app and is
        // filtered out.
        String time = log(-60, 1234, 'E', "Notes", "saved note");
        log(-60, 999, 'I', "Other", "not mine");
        open(APP);
        List<String> texts = texts(activity);
        // The time cell drops the leading "MM-dd " (six characters), and the tag keeps its padding
        // to eight characters from log.
        assertTrue(texts.toString(), texts.containsAll(List.of("E", "Notes   ", time.substring(6), "saved note")));
        assertFalse(texts.contains("not mine"));
        View level = (View) row("saved note").findViewById(R.id.logLevel).getParent();
        // An E line gets the error colour as the background of its level cell's parent.
        assertEquals(activity.getColor(R.color.logcat_loglevel_error), ((ColorDrawable) level.getBackground()).getColor());

        log(0, 1234, 'W', "Notes", "synced");
        waitFor(() -> texts(activity).contains("synced"));
        // Three rows: opened, saved note and synced; the other app's line is not counted.
        assertEquals(3, list().getItemAdapter().getAdapterItemCount());
    }

    @Test
    public void appNotRunningShowsToast() throws Exception {
        // The package is absent from ps, so the viewer shows a toast and lists nothing.
        open("com.example.gone");
        waitFor(() -> activity.getString(R.string.logcat_error_appNotRunning).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list().getItemAdapter().getAdapterItemCount());
    }

    @Test
    public void pausedLinesWaitAndFollowInOrderOnPlay() throws Exception {
        open(APP);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_pause).isVisible());
        fragment().onOptionsItemSelected(menu.findItem(R.id.action_pause));
        log(0, 1234, 'I', "Notes", "first");
        log(0, 1234, 'I', "Notes", "second");
        // 2.5 s of wall time covers more than two 1 s polls, so the lines would have shown if
        // polling had not paused.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(texts(activity).contains("first"));

        assertTrue(menu.findItem(R.id.action_play).isVisible());
        fragment().onOptionsItemSelected(menu.findItem(R.id.action_play));
        log(0, 1234, 'I', "Notes", "third");
        waitFor(() -> texts(activity).contains("third"));
        List<String> texts = texts(activity);
        // Resumed lines follow the earlier ones in log order.
        assertTrue(texts.toString(), texts.indexOf("opened") < texts.indexOf("first")
                && texts.indexOf("first") < texts.indexOf("second") && texts.indexOf("second") < texts.indexOf("third"));
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        open(APP);
        fragment().onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_clear));
        // Gives the clear a second on the main looper before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list().getItemAdapter().getAdapterItemCount());
        assertFalse(texts(activity).contains("opened"));
    }

    @Test
    public void scrollDownButtonShowsAfterScrollingUpAndReturnsToTheEnd() throws Exception {
        for (int i = 0; i < 60; i++) log(-60, 1234, 'I', "Notes", "line " + i);
        open(APP);
        RecyclerView recycler = list().getRecyclerView();
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        View button = activity.findViewById(R.id.btnScrollDown);
        // 60 lines plus "opened" make 61 rows, so the last one sits at position 60 when scrolled
        // to the end.
        waitFor(() -> texts(activity).contains("opened") && layout.findLastVisibleItemPosition() == 60);
        assertEquals(View.GONE, button.getVisibility());

        // Scrolling up from the end shows the button; tapping it scrolls back and hides it again.
        recycler.scrollBy(0, -400);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        texts(activity);
        assertEquals(60, layout.findLastVisibleItemPosition());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void leavingTheScreenEndsThePolling() throws Exception {
        open(APP);
        // The shell is the parent of the sleeping process; going back must end it.
        ProcessHandle shell = sleeping().parent().get();
        activity.onBackPressed();
        waitFor(() -> !shell.isAlive());
        assertTrue(fragment() instanceof FilteredAppsFragment);
    }

    @Before
    public void emptyLog() {
        phone.mkdirs();
        new File(phone, "logcat").delete();
    }

    @After
    public void closeShells() throws Exception {
        app.root.RootCommands.closeShell();
    }

    /** Opens the viewer for pkg as the app list's "show logs" does; the phone runs APP as pid 1234. */
    void open(String pkg) throws Exception {
        // The ps listing always has APP at pid 1234 and another app at pid 999, whichever package
        // is opened.
        Files.write(new File(phone, "ps").toPath(), ("USER      PID   PPID  VSIZE  RSS   WCHAN            PC  NAME\n"
                + "u0_a46     999  321   1000   200   ffffffff  00000000 S com.example.other\n"
                + "u0_a45    1234  321   1000   200   ffffffff  00000000 S " + APP + "\n").getBytes(StandardCharsets.UTF_8));
        log(-60, 1234, 'D', "Notes", "opened");
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> fragment() instanceof FilteredAppsFragment);
        activity.showFragment(LogcatFragment.builder().withAppPackage(pkg).build());
        // Only APP has log lines, so the wait applies to it alone.
        if (pkg.equals(APP)) waitFor(() -> texts(activity).contains("opened"));
    }

    Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    CustomListView list() {
        return activity.findViewById(R.id.logcatView);
    }

    View row(String text) {
        RecyclerView recycler = list().getRecyclerView();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (text.equals(String.valueOf(((android.widget.TextView) row.findViewById(R.id.description)).getText()))) return row;
        }
        // Fails at once instead of returning null.
        throw new AssertionError("no row " + text);
    }

    /** Appends a threadtime line to the phone's log, stamped seconds from now, between two polls. */
    String log(int seconds, int pid, char level, String tag, String text) throws Exception {
        // Before the first open there is no viewer shell, so the line is written at once.
        if (activity != null) sleeping();
        String time = LocalDateTime.now().plusSeconds(seconds).format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS"));
        // Thread id repeats the pid; for example pid 1234, level W, tag Notes gives " 1234  1234 W
        // Notes   : synced" after the time.
        Files.write(new File(phone, "logcat").toPath(), String.format("%s %5d %5d %c %-8s: %s%n", time, pid, pid, level, tag, text)
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return time;
    }

    /** The viewer's shell sleeping between two polls (the log is read and the next -t set). */
    static ProcessHandle sleeping() throws InterruptedException {
        ProcessHandle[] found = new ProcessHandle[1];
        // Searches all descendants of the test process for a command line ending in "sleep 1".
        waitFor(() -> (found[0] = ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").endsWith("sleep 1")).findAny().orElse(null)) != null);
        return found[0];
    }
}
