/*
 * Deletes one file through RootTask's shell runner with rm. The task only starts when features are
 * unlocked; otherwise a ProDialog is shown. A short toast follows when the loader finishes, and
 * the loader is then destroyed.
 */
package com.dorvorix.appmanager.tasks;

import android.widget.Toast;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.gui.dialogs.ProDialog;

import java.util.List;

/**
 * Deletes a file.
 */
public class DeleteFileTask extends RootTask {
    String path;

    /**
     * @param callerFragment The fragment making the call
     * @param path The source file to delete.
     */
    public DeleteFileTask(androidx.fragment.app.Fragment callerFragment, String path) {
        super(callerFragment);
        this.path = path;
        // Sets the progress message before startLoader, so the dialog shows it when it opens.
        updateMessage(callerFragment.getString(R.string.tasks_deleteFile));
        setDestroyAfterComplete(true);
    }

    @Override
    public void startLoader(LoggingCommand... commands) {
        // With features locked, the ProDialog replaces the task and no loader is created.
        if (!canExecute()) {
            ProDialog pd = new ProDialog();
            pd.attachWithSubtitle(getActivity(), true);
            pd.show();
            return;
        }
        super.startLoader(commands);
    }

    public boolean canExecute() {
        return MainActivity.canUseFeatures();
    }

    @Override
    protected List<String> doInBackground(LoggingCommand... commands) {
        // Any commands passed in are ignored; only the single rm on the quoted path runs.
        return super.doInBackground(new LoggingCommand(new String[]{String.format("rm %s", shellQuote(path))}));
    }

    /**
     * Wraps the argument in single quotes so that the shell takes it literally.
     */
    private static String shellQuote(String argument) {
        // Example: the path a'b becomes 'a'\''b', which the shell reads as the literal a'b.
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }

    @Override
    public void execute(LoggingCommand... commands) {
        // Blocks execute, which could deliver a stored result without running rm again.
        throw new NoSuchMethodError("No such method - always use executeForceReload to make sure that the file is" +
                " really deleted.");
    }

    @Override
    protected void onFinished(List<String> commandOutput) {
        // Shown before super.onFinished checks for cancellation, so it also appears for a canceled
        // run.
        Toast.makeText(getContext(), R.string.tasks_deleteFile_success, Toast.LENGTH_SHORT).show();
        super.onFinished(commandOutput);
    }
}
