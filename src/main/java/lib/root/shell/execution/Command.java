package lib.root.shell.execution;

import android.os.Looper;

import app.async.MainHandler;

/**
 * One command for a root shell: its lines are fed to the shell together, and the shell hands the
 * output lines, the exit code or the reason for its termination to the callbacks below. A command
 * made on the main thread gets its callbacks posted there, any other command gets them on the
 * shell's reader thread.
 */
public class Command {
    /**
     * Used when no timeout is given, in milliseconds. A timeout of 0 or less never runs out.
     */
    private static final int DEFAULT_TIMEOUT = 20000;

    public final int id;
    public final int timeout;
    private final String[] commands;
    /**
     * Set on the main thread, cleared by subclasses whose callbacks must not wait for it.
     */
    protected boolean handlerEnabled = Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
    private volatile boolean executing = false;
    private volatile boolean finished = false;

    public Command(int id, String... commands) {
        this(id, DEFAULT_TIMEOUT, commands);
    }

    public Command(int id, int timeout, String... commands) {
        this.id = id;
        this.timeout = timeout;
        this.commands = commands;
    }

    public void onLine(int id, String line) {
    }

    public void onExit(int id, int exitCode) {
    }

    public void onTerminated(int id, String reason) {
    }

    /**
     * The command lines as they are fed to the shell, one per line.
     */
    public String getCommand() {
        StringBuilder sb = new StringBuilder();
        for (String command : commands) {
            sb.append(command).append('\n');
        }
        return sb.toString();
    }

    public boolean isExecuting() {
        return executing;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Marks the command as finished; callbacks that still arrive find isFinished true.
     */
    public void close() {
        executing = false;
        finished = true;
    }

    /**
     * Called by the shell when it starts feeding the command.
     */
    public void started() {
        executing = true;
    }

    /**
     * Called by the shell with each output line while the command runs.
     */
    public void output(final String line) {
        dispatch(() -> onLine(id, line));
    }

    /**
     * Called by the shell once the command exited. A closed command gets no callback.
     */
    public void exited(final int exitCode) {
        if (finished) {
            return;
        }
        // Closed where onExit runs, so the lines dispatched before it still find isFinished false.
        dispatch(() -> { close(); onExit(id, exitCode); });
    }

    /**
     * Called by the shell on a timeout or when the shell ends first. A closed command gets no
     * callback.
     */
    public void terminate(final String reason) {
        if (finished) {
            return;
        }
        close();
        dispatch(() -> onTerminated(id, reason));
    }

    private void dispatch(Runnable callback) {
        if (handlerEnabled) {
            MainHandler.postDelayed("", callback, 0);
        } else {
            callback.run();
        }
    }
}
