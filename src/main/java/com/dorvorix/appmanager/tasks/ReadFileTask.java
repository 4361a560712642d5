package com.dorvorix.appmanager.tasks;

import com.felixheller.sharedprefseditor.R;

import java.util.List;

/**
 * Reads the specified file.
 */
public class ReadFileTask extends RootTask {
    String path;

    public ReadFileTask(androidx.fragment.app.Fragment callerFragment, String path) {
        // Same id scheme as ListFilesTask. Paths with equal hashes share one loader.
        super(callerFragment, path.hashCode());
        this.path = path;
        updateMessage(callerFragment.getString(R.string.tasks_loadingFile));
    }

    @Override
    protected List<String> doInBackground(LoggingCommand... commands) {
        // The result is cat's output, one list entry per line.
        return super.doInBackground(new LoggingCommand(new String[]{String.format("cat %s", shellQuote(path))}));
    }

    /**
     * Wraps the argument in single quotes so that the shell takes it literally.
     */
    private static String shellQuote(String argument) {
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }
}
