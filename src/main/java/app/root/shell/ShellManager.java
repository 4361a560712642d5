package app.root.shell;

import app.root.shell.exceptions.ShellException;
import app.root.shell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Keeps one root and one normal shell open and hands them out.
 */
public final class ShellManager {
    /**
     * Logs what the shells run and what they print on stderr.
     */
    public static boolean debugMode = false;
    /**
     * Used when a timeout of 0 or less is asked for, in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 25000;
    private static Shell rootShell;
    private static Shell normalShell;

    private ShellManager() {
    }

    /**
     * Returns the open shell of that kind, or starts one: a start that fails or times out is tried
     * again up to retries times.
     */
    public static synchronized Shell getShell(boolean root, int timeout, Shell.Mode mode, int retries) throws IOException, TimeoutException, ShellException {
        Shell shell = root ? rootShell : normalShell;
        if (shell != null && !shell.isClosed() && shell.mode == mode) {
            return shell;
        }

        for (int attempt = 0; ; attempt++) {
            try {
                shell = new Shell(root, timeout > 0 ? timeout : DEFAULT_TIMEOUT, mode);
                break;
            } catch (IOException | TimeoutException e) {
                if (attempt >= retries) {
                    throw e;
                }
            }
        }

        if (root) {
            rootShell = shell;
        } else {
            normalShell = shell;
        }
        return shell;
    }

    /**
     * Whether a root shell starts and answers as root.
     */
    public static boolean hasAccess(int timeout, int retries) {
        try {
            getShell(true, timeout, Shell.DEFAULT_MODE, retries);
            return true;
        } catch (IOException | TimeoutException | ShellException e) {
            return false;
        }
    }

    public static synchronized void closeAllShells() throws IOException {
        if (rootShell != null) {
            rootShell.close();
            rootShell = null;
        }
        if (normalShell != null) {
            normalShell.close();
            normalShell = null;
        }
    }
}
