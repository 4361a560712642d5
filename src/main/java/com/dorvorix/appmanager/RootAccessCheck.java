/*
 * Finds out whether root is available and records the answer in the static
 * MainActivity.rootAccess, then reports back to the bound activity through onRootCheckComplete. If
 * RootCommands already reports root, it completes at once. Otherwise it echoes a marker through a
 * root shell and treats the echoed line as proof. The checkInProgress flag makes a call made while
 * a check is running return without starting another.
 */
package com.dorvorix.appmanager;

import android.os.Bundle;

import app.root.RootCommands;
import lib.root.shell.execution.Command;

public class RootAccessCheck {

    boolean checkInProgress = false;
    MainActivity activity;

    /**
     * Blocks the calling thread for 2500 ms on the non-immediate paths, so callers should not run
     * it on a thread that must stay responsive.
     */
    void checkRoot(final Bundle savedInstanceState) {
        if (this.checkInProgress) {
            return;
        }
        this.checkInProgress = true;
        new LogBuilder("Checking for Root Access...").print();

        try {
            // When hasRootAccess() is true, root is recorded at once with no delay.
            if (RootCommands.hasRootAccess()) {
                MainActivity.rootAccess = true;
                onRootCheckComplete(savedInstanceState);
                return;
            } else {
                // Nothing here sets rootAccess back to false, so a later failed check leaves an
                // earlier true in place.
                RootCommands.getShell(true).add(
                        new Command(1337, new String[]{"echo test1337"}) {

                            @Override
                            public void onLine(int id, String line) {
                                // Only an exact match of the echoed text counts as proof of root.
                                if (line.equals("test1337")) {
                                    MainActivity.rootAccess = true;
                                }
                                super.onLine(id, line);
                            }

                            @Override
                            public void onTerminated(int id,
                                          String reason) {
                                // Both terminal callbacks wait 2500 ms before completing, and an
                                // interrupt only cuts that wait short.
                                super.onTerminated(id, reason);
                                try {
                                    Thread.sleep(2500);
                                } catch (InterruptedException e) {
                                }
                                onRootCheckComplete(savedInstanceState);
                            }

                            @Override
                            public void onExit(int id, int exitCode) {
                                super.onExit(id, exitCode);
                                try {
                                    Thread.sleep(2500);
                                } catch (InterruptedException e) {
                                }
                                onRootCheckComplete(savedInstanceState);
                            }

                        });
            }
        } catch (Exception e) {
            // Any exception while setting up the shell still completes the check after the same
            // wait, leaving rootAccess unchanged, so the activity does not stay waiting on the
            // progress dialog.
            try {
                Thread.sleep(2500);
            } catch (InterruptedException in) {
            }
            onRootCheckComplete(savedInstanceState);
        }
    }

    void onRootCheckComplete(Bundle savedInstanceState) {
        // Cleared before the callback, so a later check can begin anew.
        this.checkInProgress = false;
        // onCreate reads this flag to decide whether to run the check again.
        activity.checkedForRoot = true;
        activity.onRootCheckFinished(savedInstanceState);
    }
}
