package com.dorvorix.appmanager;

import android.os.Bundle;

import app.root.a_2;

/**
 * Runs one root check at a time. activity must be set before completion, because
 * onRootCheckComplete writes to it directly.
 */
public class RootAccessCheck {

    boolean checkInProgress = false;
    MainActivity activity;

    void checkRoot(final Bundle savedInstanceState) {
        // checkInProgress is cleared only in onRootCheckComplete, so every path below must end
        // there or later checks are ignored.
        if (this.checkInProgress) {
            return;
        }
        this.checkInProgress = true;
        new DebugLog("Checking for Root Access...").print();

        try {
            // When a_2.c() is true, root is recorded at once with no delay.
            if (a_2.c()) {
                MainActivity.rootAccess = true;
                onRootCheckComplete(savedInstanceState);
                return;
            } else {
                a_2.a(true).a(
                        new b.d.a.c.a_2(1337, new String[]{"echo test1337"}) {

                            @Override
                            public void a(int id, String line) {
                                if (line.equals("echo test1337")) {
                                    // rootAccess is only ever set to true here, never reset to
                                    // false.
                                    MainActivity.rootAccess = true;
                                }
                                super.a(id, line);
                            }

                            @Override
                            public void b(int cmdCode,
                                          String terminated) {
                                super.b(cmdCode, terminated);
                                try {
                                    // Pauses for 2500 ms before completing. The sleep blocks the
                                    // calling thread, and an interrupt only cuts it short.
                                    Thread.sleep(2500);
                                } catch (InterruptedException e) {
                                }
                                onRootCheckComplete(savedInstanceState);
                            }

                            @Override
                            public void a(int id, int exitCode) {
                                super.a(id, exitCode);
                                try {
                                    Thread.sleep(2500);
                                } catch (InterruptedException e) {
                                }
                                onRootCheckComplete(savedInstanceState);
                            }

                        });
            }
        } catch (Exception e) {
            // Any exception still completes the check, so the flag resets and the activity goes
            // on, with rootAccess left as it was.
            try {
                Thread.sleep(2500);
            } catch (InterruptedException in) {
            }
            onRootCheckComplete(savedInstanceState);
        }
    }

    void onRootCheckComplete(Bundle savedInstanceState) {
        // Cleared before the callback, so a retry started from it can begin a new check.
        this.checkInProgress = false;
        activity.checkedForRoot = true;
        activity.retryRootCheck(savedInstanceState);
    }
}
