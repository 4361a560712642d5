/*
 * Lists the regular files under a directory tree by running a recursive shell function through
 * RootTask, one path per output line.
 */
package com.dorvorix.appmanager.tasks;

import com.felixheller.sharedprefseditor.R;

import java.util.List;

/**
 * Recursively lists all files below the given path.
 */
public class ListFilesTask extends RootTask {
    public String path;

    public ListFilesTask(androidx.fragment.app.Fragment callerFragment, String path) {
        // The loader id depends on the path, so listings of different directories use separate
        // loaders.
        super(callerFragment, path.hashCode());
        this.path = path;
        updateMessage(callerFragment.getString(R.string.tasks_loadingFiles));
    }

    @Override
    protected List<String> doInBackground(LoggingCommand... commands) {
        return super.doInBackground(new LoggingCommand(new String[]{"recur() { " +
                "  for i in \"$1\"/*; do " +
                "      if [[ -d \"$i\" ]]; then " +
                "          recur \"$i\"; " +
                "      elif [[ -f \"$i\" ]]; then " +
                "          echo \"$i\"; " +
                "      fi; " +
                "  done;" +
                "};" +
                "recur " + shellQuote(path) + ";"}));
    }

    /**
     * Wraps the argument in single quotes so that the shell takes it literally.
     */
    private static String shellQuote(String argument) {
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }
}
