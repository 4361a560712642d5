package app.root.shell.execution;

import android.util.Log;

import app.root.shell.ShellManager;
import app.root.shell.exceptions.ShellException;
import lib.root.shell.execution.Command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A running `su` (or `sh` without root) found on PATH. Commands are fed on stdin one after
 * another; each is followed by an echo of a marker and its exit code, so the reader thread knows
 * where its output ends.
 */
public class Shell {
    public enum Mode {
        NORMAL
    }

    public static final Mode DEFAULT_MODE = Mode.NORMAL;

    public final boolean root;
    public final Mode mode;
    private final Process process;
    private final Writer input;
    /**
     * Marks the end of a command's output; unique per shell so no command prints it by chance.
     */
    private final String marker = "--end-" + UUID.randomUUID() + "-";
    /**
     * Added but not yet finished commands; the first one is executing.
     */
    private final List<Command> queue = new ArrayList<>();
    private int serial = 0;
    private long deadline = 0;
    private boolean closed = false;

    /**
     * Starts the shell and waits up to timeout ms for `id` to answer; a root shell must answer
     * with uid 0.
     */
    public Shell(boolean root, int timeout, Mode mode) throws IOException, TimeoutException, ShellException {
        this.root = root;
        this.mode = mode;
        process = new ProcessBuilder(root ? "su" : "sh").start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        startThread("Shell output", this::readOutput);
        startThread("Shell errors", this::readErrors);
        startThread("Shell timeout", this::watchTimeouts);

        final StringBuilder answer = new StringBuilder();
        WaitingCommand idCommand = new WaitingCommand(timeout, "id") {
            @Override
            public void onLine(int id, String line) {
                answer.append(line);
            }
        };
        add(idCommand);
        try {
            if (!idCommand.done.await(timeout, TimeUnit.MILLISECONDS)) {
                close();
                throw new TimeoutException("The shell did not answer within " + timeout + " ms");
            }
        } catch (InterruptedException e) {
            close();
            throw new InterruptedIOException("Interrupted while opening the shell");
        }
        if (idCommand.exitCode < 0 || (root && !answer.toString().contains("uid=0"))) {
            close();
            throw new ShellException(root ? "Root access denied" : "The shell did not answer");
        }
    }

    private void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queues the command; it is fed to the shell once the commands before it have finished.
     */
    public void add(Command command) {
        synchronized (this) {
            if (!closed) {
                queue.add(command);
                if (queue.size() == 1) {
                    feed(command);
                }
                return;
            }
        }
        command.terminate("Shell is closed");
    }

    /**
     * Where the command stands in this shell's queue.
     */
    public synchronized String describe(Command command) {
        int position = queue.indexOf(command);
        return "Command " + command.id + (position < 0 ? " is not queued" : position == 0 ? " is executing"
                : " is at position " + position + " of the queue") + " in the " + (root ? "root" : "normal") + " shell";
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Ends the shell process; commands not finished yet are terminated.
     */
    public void close() {
        List<Command> pending;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            pending = new ArrayList<>(queue);
            queue.clear();
            notifyAll();
        }
        try {
            input.close();
        } catch (IOException ignored) {
        }
        process.destroy();
        for (Command command : pending) {
            command.terminate("Shell closed");
        }
    }

    /**
     * Called with the lock held, for the first command of the queue.
     */
    private void feed(Command command) {
        serial++;
        deadline = command.timeout > 0 ? System.currentTimeMillis() + command.timeout : 0;
        command.started();
        log("Running: " + command.getCommand());
        try {
            input.write(command.getCommand() + "\necho \"" + marker + serial + " $?\"\n");
            input.flush();
        } catch (IOException e) {
            log("Could not write to the shell: " + e);
        }
        notifyAll();
    }

    private synchronized Command current() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    /**
     * Removes the finished first command and feeds the next one.
     */
    private synchronized void next() {
        if (!queue.isEmpty()) {
            queue.remove(0);
        }
        deadline = 0;
        if (!closed && !queue.isEmpty()) {
            feed(queue.get(0));
        }
    }

    private void readOutput() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Command command = current();
                int index = line.indexOf(marker);
                if (index < 0) {
                    if (command != null) {
                        command.output(line);
                    }
                    continue;
                }
                // Output without a final newline shares its line with the marker.
                if (index > 0 && command != null) {
                    command.output(line.substring(0, index));
                }
                String[] fields = line.substring(index + marker.length()).split(" ");
                int exitCode;
                synchronized (this) {
                    if (command == null || Integer.parseInt(fields[0]) != serial) {
                        continue;
                    }
                    exitCode = Integer.parseInt(fields[1]);
                }
                next();
                command.exited(exitCode);
            }
        } catch (IOException | RuntimeException e) {
            log("Shell output ended: " + e);
        }
        close();
    }

    private void readErrors() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log("stderr: " + line);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * A command that runs out of time is terminated together with the shell, which is still busy
     * with it.
     */
    private void watchTimeouts() {
        Command expired;
        synchronized (this) {
            while (true) {
                if (closed) {
                    return;
                }
                long left = deadline - System.currentTimeMillis();
                if (deadline > 0 && left <= 0 && !queue.isEmpty()) {
                    expired = queue.remove(0);
                    break;
                }
                try {
                    wait(deadline > 0 ? Math.max(left, 1) : 0);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        expired.terminate("Timeout");
        close();
    }

    /**
     * A command that the caller waits for: done counts down once it exited (exitCode is then
     * set) or was terminated (exitCode stays -1). Its callbacks run on the shell's thread, as the
     * caller may be blocking the main thread.
     */
    public static class WaitingCommand extends Command {
        public final CountDownLatch done = new CountDownLatch(1);
        public int exitCode = -1;

        public WaitingCommand(String command) {
            super(0, command);
            handlerEnabled = false;
        }

        public WaitingCommand(int timeout, String command) {
            super(0, timeout, command);
            handlerEnabled = false;
        }

        @Override
        public void onExit(int id, int exitCode) {
            this.exitCode = exitCode;
            done.countDown();
        }

        @Override
        public void onTerminated(int id, String reason) {
            done.countDown();
        }
    }

    private static void log(String message) {
        if (ShellManager.debugMode) {
            Log.d("Shell", message);
        }
    }
}
