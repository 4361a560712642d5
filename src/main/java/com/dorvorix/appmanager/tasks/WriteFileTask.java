/*
 * Writes text content to a file path by running echo commands as root. startLoader first checks
 * canSave and shows ProDialog instead of starting when saving is not allowed. Before writing,
 * runCommands may show a staged series of progress messages and request an ad on the UI thread.
 * Failures in that step are logged and reported but do not stop the write.
 */
package com.dorvorix.appmanager.tasks;

import android.widget.Toast;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.DebugReporter;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.Preferences;
import com.dorvorix.appmanager.gui.ads.Ads;
import com.dorvorix.appmanager.gui.dialogs.ProDialog;

import java.util.List;
import java.util.Locale;

public class WriteFileTask extends RootTask {
    String path;
    String content;

    public WriteFileTask(androidx.fragment.app.Fragment fragment, String path, String content) {
        super(fragment);
        this.path = path;
        this.content = content;
        updateMessage(fragment.getString(R.string.tasks_saveFile));
        setCancelable(false);
        setDestroyAfterComplete(true);
    }

    @Override
    public void execute(LoggingCommand... commands) {
        throw new NoSuchMethodError("No such method - always use executeForceReload to make sure that the file is really saved.");
    }

    public void startLoader(LoggingCommand... commands) {
        // When saving is not allowed, the task is never started and only the dialog appears.
        if(!canSave()) {
            ProDialog dialog = new ProDialog();
            dialog.attachWithSubtitle(getActivity(), true);
            dialog.show();
        } else
            super.startLoader(commands);
    }

    public boolean canSave() {
        // Lowercasing with Locale.US makes the match case-insensitive, e.g.
        // ".../Shared_Prefs/a.xml" passes without the features check.
        return path.toLowerCase(Locale.US).contains("/shared_prefs/") || MainActivity.canUseFeatures();
    }

    @Override
    protected List<String> runCommands(LoggingCommand... commands) {
        try {
            // Show ad
            boolean showAd = Ads.shouldShowAd("saveFileTask", 2);
            // When an ad is due, three messages are shown for 350, 650 and 500 ms, and a further
            // 1000 ms wait follows the ad request.
            if(showAd) {
                final String AD_FP = fragment.getString(R.string.tasks_saveFile_fp1);
                final String AD_WRITING = fragment.getString(R.string.tasks_saveFile);
                final String AD_SAVING = fragment.getString(R.string.tasks_saveFile_fp2);
                updateMessage(AD_FP);
                Thread.sleep(350L);
                updateMessage(AD_WRITING);
                Thread.sleep(650L);
                updateMessage(AD_SAVING);
                Thread.sleep(500L);
            }
            getActivity().runOnUiThread(
                    () -> Ads.maybeShowAd("saveFileTask", 2, Preferences.getInt("ad_saveFileTask") % 4 == 0 ? new int[]{Ads.TYPE_VIDEO, Ads.TYPE_INTERSTITIAL, Ads.TYPE_BANNER} : new int[] {Ads.TYPE_BANNER}));
            if(showAd)
                Thread.sleep(1000);
        } catch(Exception e) {
            new LogBuilder("error showing ad in SaveFileTask").print();
            DebugReporter.reportException(e);
        }
        // Overwrite and convert content to array for SU
        String[] lines = content.split("\\r?\\n", -1);
        String[] arr = new String[lines.length];
        int i = 1;
        // The first line overwrites the file with > and later lines append with >>. For example,
        // "a\nb" becomes echo 'a' > path, then echo -n 'b' >> path.
        for(String line : lines)
            arr[i - 1] = "echo " + (i == lines.length ? "-n '" : "'") + line.replace("'", "'\\''") + "' " + ((i++ == 1) ? ">" : ">>") + " '" + path.replace("'", "'\\''") + "'";
        // All echo lines run in order as one command, built with the constructor that takes no
        // timeout argument.
        return super.runCommands(new LoggingCommand[]{ new LoggingCommand(arr) });
    }

    @Override
    protected void onFinished(List<String> result) {
        Toast.makeText(getContext(), R.string.tasks_saveFile_success, Toast.LENGTH_SHORT).show();
        super.onFinished(result);
    }
}
