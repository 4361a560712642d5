package app.root.tools.constants;

import android.text.TextUtils;

import app.root.RootCommands;
import app.root.constants.RootConstants;
import app.root.shell.execution.Shell.WaitingCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Looks up and kills an app's processes through the root shell, reading the phone's `ps`.
 */
public final class RootHelper extends RootConstants {

    public static void initialize() {
        RootCommands.setHelper(new RootHelper());
        isInitialized = true;
    }

    /**
     * Whether a process of that name is running.
     */
    public boolean isProcessRunning(String processName) {
        return !findPids(processName).isEmpty();
    }

    /**
     * Kills every process of that name; true if there was one and kill succeeded.
     */
    public boolean killProcess(String processName) {
        List<String> pids = findPids(processName);
        return !pids.isEmpty() && run(new WaitingCommand("kill -9 " + TextUtils.join(" ", pids))) == 0;
    }

    /**
     * The pids (second field of ps) of the lines naming the process.
     */
    private List<String> findPids(final String processName) {
        final List<String> pids = new ArrayList<>();
        run(new WaitingCommand("ps") {
            @Override
            public void onLine(int id, String line) {
                Matcher matcher = numberPattern.matcher(line);
                if (line.contains(processName) && matcher.matches()) {
                    pids.add(matcher.group(1));
                }
            }
        });
        return pids;
    }

    /**
     * Runs the command in the root shell and blocks until it ended. Returns its exit code, or -1
     * when it was terminated or could not run.
     */
    private int run(WaitingCommand command) {
        try {
            RootCommands.getShell(true).add(command);
            command.done.await();
        } catch (Exception e) {
            RootCommands.log(null, "Command failed: " + command.getCommand(), 2, e);
        }
        return command.exitCode;
    }
}
