/*
 * Static entry point for root shell work. The getShell overloads fill in defaults and delegate to
 * ShellManager. Process checks go through a RootHelper supplied by setHelper. log writes to the
 * Android log only while debugEnabled is set.
 */
package app.root;

import android.util.Log;

import app.root.shell.ShellManager;
import app.root.shell.exceptions.ShellException;
import app.root.shell.execution.Shell;
import app.root.tools.constants.RootHelper;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public final class RootCommands {
    public static boolean debugEnabled;
    private static RootHelper helper;

    public static Shell getShell(boolean useRoot, int timeout, Shell.Mode mode, int retry) throws IOException, TimeoutException, ShellException {
        return ShellManager.getShell(useRoot, timeout, mode, retry);
    }

    public static Shell getShell(boolean useRoot, int timeout) throws IOException, TimeoutException, ShellException {
        return getShell(useRoot, timeout, Shell.DEFAULT_MODE, 3);
    }

    public static Shell getShell(boolean useRoot) throws IOException, TimeoutException, ShellException {
        // A timeout of 0 is passed through, and the two-argument getShell adds DEFAULT_MODE and 3 retries.
        return getShell(useRoot, 0);
    }

    public static boolean hasRootAccess() {
        return ShellManager.hasAccess(0, 3);
    }

    public static void closeShell() throws IOException {
        ShellManager.closeAllShells();
    }

    /**
     * Returns whatever setHelper last stored; initialize() is invoked only while that is still
     * null.
     */
    private static final RootHelper getHelper() {
        if (helper == null) {
            RootHelper.initialize();
        }
        return helper;
    }

    public static boolean isProcessRunning(String processName) {
        // Both process calls resolve the helper through getHelper each time instead of keeping
        // their own reference.
        return getHelper().isProcessRunning(processName);
    }

    public static boolean killProcess(String processName) {
        return getHelper().killProcess(processName);
    }

    public static void setHelper(RootHelper helper) {
        RootCommands.helper = helper;
    }

    // logType: 1 = verbose, 2 = error, 3 = debug
    public static void log(String tag, String msg, int logType, Exception e) {
        // Null or empty messages are dropped before debugEnabled is even checked.
        if (msg == null || "".equals(msg)) {
            return;
        }

        if (debugEnabled) {
            if (tag == null) {
                // A null tag falls back to a fixed default tag.
                tag = "RootTools v5.0";
            }

            // Any logType other than 1, 2 or 3 logs nothing, and only the error case passes e on.
            switch (logType) {
                case 3:
                    Log.d(tag, msg);
                    break;
                case 2:
                    Log.e(tag, msg, e);
                    break;
                case 1:
                    Log.v(tag, msg);
                    break;
            }
        }
    }

    public static void logDebugWithTag(String customTag, String msg) {
        // Both helpers log at debug level, so they stay silent unless debugEnabled is true and the
        // message is non-empty.
        log(customTag, msg, 3, null);
    }

    public static void logDebug(String msg) {
        log(null, msg, 3, null);
    }
}
