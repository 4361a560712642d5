/*
 * Copies a file by running cat source > destination through RootTask. setMessageResource selects
 * the success toast and the access rule, so call it before startLoader. When canExecute fails, a
 * ProDialog is shown instead of running the copy. The loader is destroyed after completion.
 */
package com.dorvorix.appmanager.tasks;

import android.widget.Toast;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.gui.dialogs.ProDialog;

import java.util.List;
import java.util.Locale;

/**
 * Copies the source file to the destination file.
 */
public class SaveFileTask extends RootTask {
    String source, destination;
    /**
     * -1 means no toast, and canExecute then allows the copy without unlocked features.
     */
    int messageRes = -1;

    /**
     * @param callerFragment The fragment making the call
     * @param source The source file to save.
     * @param destination The destination file.
     */
    public SaveFileTask(androidx.fragment.app.Fragment callerFragment, String source, String destination) {
        super(callerFragment);
        this.source = source;
        this.destination = destination;
        updateMessage(callerFragment.getString(R.string.tasks_saveFile));
        setDestroyAfterComplete(true);
    }

    @Override
    public void startLoader(LoggingCommand... commands) {
        if (canExecute()) {
            super.startLoader(commands);
        } else {
            ProDialog pd = new ProDialog();
            pd.attachWithSubtitle(getActivity(), true);
            pd.show();
        }
    }

    public boolean canExecute() {
        // With features locked, save and import need a destination containing /shared_prefs/, and
        // export needs a source containing it. For example, messageRes tasks_saveFile_success with
        // destination /sdcard/x.xml gives false; with /data/data/p/shared_prefs/x.xml it gives
        // true. The comparison ignores case.
        return !(((messageRes == R.string.tasks_saveFile_success || messageRes == R.string.tasks_importFile_success)
                        && !destination.toLowerCase(Locale.US).contains("/shared_prefs/"))
                || ((messageRes == R.string.tasks_exportFile_success)
                    && !source.toLowerCase(Locale.US).contains("/shared_prefs/"))) || MainActivity.canUseFeatures();
    }

    @Override
    protected List<String> doInBackground(LoggingCommand... commands) {
        // The redirect overwrites the destination if it exists.
        return super.doInBackground(new LoggingCommand(new String[]{String.format("cat %s > %s",
                shellQuote(source), shellQuote(destination))}));
    }

    /**
     * Wraps the argument in single quotes so that the shell takes it literally.
     */
    private static String shellQuote(String argument) {
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }

    @Override
    public void execute(LoggingCommand... commands) {
        // Blocks execute, which could deliver a stored result without copying again.
        throw new NoSuchMethodError("No such method - always use executeForceReload to make sure that the file is " +
                "really copied.");
    }

    public SaveFileTask setMessageResource(int resId) {
        messageRes = resId;
        return this;
    }

    @Override
    protected void onFinished(List<String> commandOutput) {
        // A toast is shown only when a message resource was set.
        if (messageRes > -1) Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
        super.onFinished(commandOutput);
    }
}
