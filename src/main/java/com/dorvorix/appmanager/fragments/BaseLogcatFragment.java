/*
 * Shows a live, pausable log of one app's process as a list. startLogcat empties the list, wires
 * up the scroll-down button and queues a root shell command. Each output line arrives in onLine,
 * and addLogLine parses it into a LogcatItem and appends it to the adapter. The running flag is
 * toggled from the menu and kept across onPause/onResume through wasRunning; it decides whether
 * lines are shown at once or held in pendingLines until playback resumes. appPackage, logcatView
 * and scrollDownButton must be set before startLogcat runs, and onDestroyView closes the command
 * and the root shell.
 */
package com.dorvorix.appmanager.fragments;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppComparator;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter.ExpandableItem;
import com.dorvorix.appmanager.gui.IconItemAdapter.ExpandableItem.ExpandableItemViewHolder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import lib.root.shell.execution.Command;
import app.root.RootCommands;
import app.root.shell.execution.Shell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseLogcatFragment extends NavigationListFragment {
    /**
     * Package whose process is followed; getToolbarTitle also uses it to look up the app label.
     */
    String appPackage;

    /**
     * True while new lines are displayed; false holds them in pendingLines. It starts true, so
     * output shows as soon as the command runs.
     */
    boolean running = true;
    /**
     * Keeps the user's choice across a pause, so onResume brings back a manual pause instead of
     * forcing playback.
     */
    boolean wasRunning = true;

    CustomListView logcatView;
    FloatingActionButton scrollDownButton;

    /**
     * Kept in a field so onDestroyView can close the long-running command.
     */
    Command logcatCommand;
    Shell commandRunner;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Null when the view is torn down before startLogcat created the command.
        if (logcatCommand != null) {
            logcatCommand.close();
        }

        // Closes the shared root shell as well; a failure here is only printed.
        try {
            RootCommands.closeShell();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Save before clearing; reversing these two lines would make onResume always restore
        // false.
        wasRunning = running;
        running = false;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        running = wasRunning;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_logcat, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The menu offers the action that changes the current state: play while paused, pause
        // while running.
        if (!running) {
            menu.findItem(R.id.action_play).setVisible(true);
            menu.findItem(R.id.action_pause).setVisible(false);
        } else {
            menu.findItem(R.id.action_play).setVisible(false);
            menu.findItem(R.id.action_pause).setVisible(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getPrimaryColor() {
        return ContextCompat.getColor(getContext(), R.color.logcat_primary);
    }

    @Override
    protected String getToolbarTitle() {
        // Stays empty when the package is not installed, because the NameNotFoundException is
        // swallowed.
        String toolbarTitle = "";
        try {
            ApplicationInfo info = getActivity().getPackageManager().getPackageInfo(appPackage, 0).applicationInfo;

            toolbarTitle = info.loadLabel(getContext().getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) { }

        return toolbarTitle;
    }

    void startLogcat() {
        // Starts from an empty list; the refreshing indicator stays on until onLine handles its
        // first line.
        logcatView.setItemsSorted(new ArrayList<>(), new AppComparator.ParentSizeComparator());
        logcatView.setRefreshing(true);
        SimpleItemAnimator animator = (SimpleItemAnimator) logcatView.getRecyclerView().getItemAnimator();
        // With change animations off, notifyAdapterItemChanged from the click listener rebinds the
        // row in place instead of cross-fading it.
        animator.setSupportsChangeAnimations(false);

        scrollDownButton.setBackgroundTintList(ColorStateList.valueOf(getPrimaryColor()));
        scrollDownButton.setRippleColor(ContextCompat.getColor(getContext(), R.color.accent));
        // Jumps to the newest line and hides the button, which turns auto-follow in onLine back
        // on.
        scrollDownButton.setOnClickListener((v) -> {
            logcatView.scrollToEnd(true);
            scrollDownButton.setVisibility(View.GONE);
        });
        logcatView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up (negative dy) shows the button; onLine only auto-scrolls while the
                // button is gone, so reading older lines stops the list from jumping away.
                if (dy < 0) {
                    scrollDownButton.setVisibility(View.VISIBLE);
                } else {
                    super.onScrolled(recyclerView, dx, dy);
                }
            }
        });

        // polls the log of the app's process once per second, only fetching lines newer than the last poll
        logcatCommand = new Command(hashCode(), -1, new String[]{"date=\"\"; pid=`ps | grep " + appPackage + " | cut -c10-15`; if [ -n \"$pid\" ]; then { while sleep 1; do { eval \"logcat -d -v threadtime $date\" | grep -E \"^.{16}.?.?.?.?.?$pid\" | tail -250; date=\"-t '$(date +\"%m-%d %T\")${EPOCHREALTIME:10:4}'\"; } done; } else { echo \"-1\"; } fi"}) {
            // The script takes characters 10-15 of the matching ps line as the pid and prints "-1"
            // when there is none. Otherwise, every second it dumps the log in threadtime format
            // and keeps lines whose pid starts 16 to 21 characters in. It passes at most 250 lines
            // per batch, then sets date to a "-t" start time so the next dump begins there.
            // lineCounter numbers the parsed items.
            AtomicInteger lineCounter = new AtomicInteger(0);
            // Lines that arrived while paused, in arrival order.
            List<String> pendingLines = new ArrayList<>();
            // Time of the last auto-scroll; onLine compares against it to choose between an
            // animated and an instant scroll.
            long lastUpdate = System.currentTimeMillis();

            private void addLogLine(String line) {
                // Threadtime layout: time at characters 6-17, level letter at 31, tag from 33 up
                // to the first ": ". Lines of 33 characters or fewer are logged and dropped, for
                // example a "-1" buffered while paused. The fixed offsets rely on fixed-width pid
                // and tid columns.
                if (line.length() <= 33) {
                    new LogBuilder("got a strange line: " + line).print();
                    return;
                }
                String loglevel = line.substring(31, 32);
                String name = line.substring(33, line.indexOf(": "));
                String time = line.substring(6, 18);
                // The text runs from after the first ": " to the end of the line.
                String text = line.substring(line.indexOf(": ") + 2);
                LogcatItem logItem = new LogcatItem(name, text, loglevel, time);
                // The counter is never reset, not even by Clear, so identifiers do not repeat
                // while this command lives.
                logItem.withIdentifier(lineCounter.getAndIncrement());
                ExpandableItem item = logItem;

                // A click flips the item's expanded flag and rebinds only that row; bindView then
                // lifts or restores the two-line limit.
                item.withOnItemClickListener((v, adapter, clickedItem, pos) -> {
                    if (clickedItem instanceof LogcatItem) {
                        ((LogcatItem) clickedItem).expanded = !((LogcatItem) clickedItem).expanded;
                        adapter.getFastAdapter().notifyAdapterItemChanged(pos);
                    }
                    return false;
                });
                logcatView.getItemAdapter().add(item);
            }

            @Override
            public void onExit(int id, int exitCode) {
                super.onExit(id, exitCode);
                new LogBuilder("Command completed, exitcode = " + exitCode).print();
            }

            @Override
            public void onTerminated(int id, String reason) {
                super.onTerminated(id, reason);

                new LogBuilder("Command terminated, id = " + id + ", reason = " + reason).print();
            }

            @Override
            public void onLine(int id, String line) {
                new LogBuilder(line).print();

                // Once the command has finished, further lines are only logged.
                if (isFinished()) {
                    return;
                }
                super.onLine(id, line);
                // While paused, a line is buffered and the method returns. The first line after
                // resuming flushes the buffer in order before handling itself: three lines held
                // while paused, then a fourth, gives rows 1, 2, 3, 4. Held lines stay unseen until
                // another line arrives.
                if (!running) {
                    pendingLines.add(line);
                    return;
                } else if (pendingLines.size() > 0) {
                    for (String pendingLine : pendingLines) {
                        addLogLine(pendingLine);
                    }
                    pendingLines.clear();
                }

                // The first handled line ends the loading indicator.
                logcatView.setRefreshing(false);
                // "-1" is the script's signal that no process matched the package.
                if (line.equals("-1")) {
                    Toast.makeText(getContext(), R.string.logcat_error_appNotRunning, Toast.LENGTH_LONG).show();
                } else {
                    long thisUpdate = System.currentTimeMillis();
                    addLogLine(line);
                    // Follows the end only while the user has not scrolled up.
                    if (scrollDownButton.getVisibility() == View.GONE) {
                        logcatView.post(() -> {
                            logcatView.scrollToEnd(thisUpdate - lastUpdate > 500);
                            lastUpdate = System.currentTimeMillis();
                        });
                    }
                }
            }
        };

        try {
            commandRunner = RootCommands.getShell(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
            // Queues the command on the root shell; any exception while getting the shell or
            // adding the command is logged and shown as a toast.
            commandRunner.add(logcatCommand);

            new LogBuilder("running command with appPackage = " + appPackage + ". " + commandRunner.describe(logcatCommand)).print();

        } catch (Exception e) {
            LogBuilder b = new LogBuilder("Error loading log of app with appPackage = " + appPackage);
            b.setException(e);
            b.print();

            Toast.makeText(getContext(), getString(R.string.tasks_error_, e.getMessage()), Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                // Only empties the list; the command keeps running, and the switch then falls
                // through to super.
                logcatView.getItemAdapter().clear();
                logcatView.getItemAdapter().getFastAdapter().notifyAdapterDataSetChanged();
                break;
            case R.id.action_play:
            case R.id.action_pause:
                // Both items toggle the same flag; invalidateOptionsMenu makes onCreateOptionsMenu
                // run again and swap which item is visible.
                running = !running;
                getActivity().invalidateOptionsMenu();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Row for one log line: the tag is the title and the message is the description, plus the
     * level letter, the time and an expansion flag flipped by the click listener.
     */
    static class LogcatItem extends ExpandableItem<Void> {
        boolean expanded = false;
        String level;
        String time;

        public LogcatItem(String name, String text, String level, String time) {
            super(name, text, null);
            this.level = level;
            this.time = time;
        }

        @Override
        public LogcatItemViewHolder getViewHolder(View v) {
            return new LogcatItemViewHolder(v);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.log_cat_list_item;
        }

        static class LogcatItemViewHolder extends ExpandableItemViewHolder<LogcatItem> {
            TextView levelView;
            RelativeLayout levelContainer;
            TextView timeView;

            public LogcatItemViewHolder(View view) {
                super(view);
                levelView = view.findViewById(R.id.logLevel);
                // The level view's parent must be a RelativeLayout, because its background carries
                // the level colour.
                levelContainer = (RelativeLayout) levelView.getParent();
                timeView = view.findViewById(R.id.time);
            }

            @Override
            public void bindView(LogcatItem item, List<Object> payloads) {
                super.bindView(item, payloads);

                levelView.setText(item.level);
                timeView.setText(item.time);

                // Collapsed rows show at most two lines of the message.
                if (item.expanded) {
                    descriptionView.setMaxLines(Integer.MAX_VALUE);
                } else {
                    descriptionView.setMaxLines(2);
                }
                // D, I, W, E and F each get their own colour; any other letter, such as V, gets
                // the verbose colour.
                int color = ContextCompat.getColor(levelContainer.getContext(), item.level.equals("D") ? R.color.logcat_loglevel_debug :
                        item.level.equals("I") ? R.color.logcat_loglevel_info :
                                item.level.equals("W") ? R.color.logcat_loglevel_warn :
                                        item.level.equals("E") ? R.color.logcat_loglevel_error :
                                                item.level.equals("F") ? R.color.logcat_loglevel_fatal :
                                                        R.color.logcat_loglevel_verbose);
                levelContainer.setBackgroundColor(color);
            }

            @Override
            public void unbindView(LogcatItem item) {
                super.unbindView(item);

                // Resets to collapsed, uncoloured defaults so a recycled holder carries nothing
                // over from its previous item.
                descriptionView.setMaxLines(2);
                levelContainer.setBackgroundColor(Color.TRANSPARENT);
                levelView.setText(null);
                timeView.setText(null);
            }
        }
    }
}
