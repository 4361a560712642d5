/*
 * Runs LoggingCommands one after another in a root shell on the background thread. It blocks on a
 * shared lock until each command's exit or termination callback notifies it. Output lines from the
 * callbacks collect in one list, which runCommands clears at its start and returns. Subclasses
 * override runCommands to build their own command lines and then call this version, which clears
 * output again on each call.
 */
package com.dorvorix.appmanager.tasks;

import com.dorvorix.appmanager.LogBuilder;

import app.root.RootCommands;
import app.root.shell.ShellManager;
import lib.root.shell.execution.Command;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Task that runs one or multiple commands as root. Output is captured and returned.
 */
public class RootTask extends BackgroundTask<RootTask.LoggingCommand, List<String>> {
    /**
     * Appended to by LoggingCommand.onLine on the shell's callback thread and read by subclasses,
     * which may replace its contents with an error message.
     */
    List<String> output = new LinkedList<>();
    final Object lock = new Object();

    public RootTask(androidx.fragment.app.Fragment fragment) {
        super(fragment);
    }

    public RootTask(androidx.fragment.app.Fragment fragment, int id) {
        super(fragment, id);
    }

    @Override
    protected List<String> doInBackground(LoggingCommand... commands) {
        return runCommands(commands);
    }

    protected List<String> runCommands(LoggingCommand... commands) {
        // Turns off the root library's debug logging on every call.
        RootCommands.debugEnabled = false;
        ShellManager.debugMode = false;
        try {
            output.clear();
            for(LoggingCommand command : commands) {
                String cmd = command.getCommand();
                LogBuilder builder = new LogBuilder("Executing: " + cmd);
                builder.setLevel(LogBuilder.LogLevel.INFO);
                // Commands longer than 200 characters are logged as their first 200 plus "[...]".
                builder.setCustomMessage("Executing RootCommandTask with command = " + (cmd.length() > 200 ? cmd.substring(0, 200) + "[...]" : cmd));
                builder.print();
                // Wait until the command has completed or was terminated; added under the lock so
                // that its callbacks cannot notify before the wait. A callback run at once on this
                // thread, as for a closed shell, has finished the command before the wait.
                synchronized(lock) {
                    RootCommands.getShell(true).add(command);
                    while (!command.isFinished()) lock.wait();
                }
            }
        } catch(Exception e) {
            LogBuilder builder = new LogBuilder("Error while waiting for result");
            builder.setLevel(LogBuilder.LogLevel.ERROR);
            builder.setException(e);
            builder.print();
        }
        return output;
    }

    @Override
    protected void showProgressDialog() {
        super.showProgressDialog();
    }

    /**
     * An inner class, so its callbacks reach the task's output list, lock and cancel state. The id
     * passed to Command is Arrays.hashCode of the lines, so equal command arrays share an id.
     */
    public class LoggingCommand extends Command {
        {
            // The worker thread waits on the lock, so the callbacks must not wait for the main
            // thread.
            handlerEnabled = false;
        }

        public LoggingCommand(String... commands) {
            super(Arrays.hashCode(commands), commands);
        }

        public LoggingCommand(int timeout, String... commands) {
            super(Arrays.hashCode(commands), timeout, commands);
        }

        @Override
        public void onLine(int id, String line) {
            // Once the task is canceled, further lines are dropped rather than added.
            if(!RootTask.this.isCanceled())
                output.add(line);
            else if(isExecuting())
                new LogBuilder("Terminating command...").print();
            super.onLine(id, line);
        }

        @Override
        public void onExit(int id, int exitCode) {
            super.onExit(id, exitCode);
            new LogBuilder("commandCompleted - exitCode = " + exitCode).print();
            // notify wakes the single worker waiting in runCommands, which then rechecks
            // isFinished.
            synchronized(lock) {
                lock.notify();
            }
        }

        @Override
        public void onTerminated(int id, String reason) {
            super.onTerminated(id, reason);
            new LogBuilder("commandTerminated - reason = " + reason).print();
            synchronized(lock) {
                lock.notify();
            }
        }

        /**
         * Looks up a field named tag only among the runtime class's own declared fields; any
         * failure gives 0.
         */
        public int getTag() {
            try {
                Field field = getClass().getDeclaredField("tag");
                field.setAccessible(true);
                return (int) field.get(this);
            } catch(Exception e) {
                return 0;
            }
        }

        @Override
        public String toString() {
            return getTag() + " " + getCommand() + " " + super.toString();
        }
    }
}
