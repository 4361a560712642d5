package com.dorvorix.appmanager.gui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.tasks.RootTask;
import com.dorvorix.appmanager.tasks.SaveFileTask;
import com.dorvorix.appmanager.tasks.WriteFileTask;

import java.io.File;

/**
 * Asks whether to keep edited changes. Save copies subject to name through a root task, and Don't
 * save reports false to the listener.
 */
public class SaveChangesDialog extends AlertDialogFragment {
    private Object subject;
    private String name;

    /**
     * @param activity The activity to use.
     *
     * @return Itself.
     */
    @Override
    public AlertDialogFragment setActivity(androidx.fragment.app.FragmentActivity activity) {
        // Goes through setupDialog, which calls super.setActivity. Calling this.setActivity from
        // setupDialog would recurse.
        setupDialog(activity);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setOnDismissListener(dialogInterf-> getActivity().getSupportFragmentManager().popBackStack());
        return d;
    }

    /**
     * @param activity The activity to use.
     *
     * @return      Itself.
     */
    public SaveChangesDialog setupDialog(final androidx.fragment.app.FragmentActivity activity) {
        // The texts and buttons below are rebuilt every time this runs, so the buttons follow
        // subject as it stands at that moment.
        super.setActivity(activity);
        setTitleRes(R.string.dialog_saveChanges_title);
        setMessageRes(R.string.dialog_saveChanges_message);
        // Cancel has no listener, so neither save path nor the result listener runs.
        setNeutralButtonRes(R.string.action_cancel, null);
        // Both Save and Don't save end in the same call, whatever the saved flag is.
        setOnResultListener((dialog, saved)-> {
            activity.getSupportFragmentManager().popBackStack();
        });
        return this;
    }

    /**
     * @param activity  The activity to use.
     *
     * @return          Itself.
     */
    public SaveChangesDialog withStringTarget(final androidx.fragment.app.FragmentActivity activity, final String source,
                                              String target) {
        // subject and name must be set before setupDialog, because setOnResultListener picks the save
        // path from subject's type when it runs.
        this.subject = source;
        this.name = target;
        setupDialog(activity);
        return this;
    }

    /**
     * @param activity  The activity to use.
     * @param source    The file holding the changes.
     * @param target    The path the changes are saved to.
     *
     * @return          Itself.
     */
    public SaveChangesDialog withFileTarget(final androidx.fragment.app.FragmentActivity activity, final File source,
                                              String target) {
        this.subject = source;
        this.name = target;
        setupDialog(activity);
        return this;
    }

    /**
     * @param saveListener  A listener which gets executed when either of the two buttons is pressed.
     *
     * @return              Itself.
     */
    public SaveChangesDialog setOnResultListener(final SaveListener saveListener) {
        // Any subject that is not a String, null included, takes the File branch and is cast to
        // File when the button is pressed.
        if (subject instanceof String) {
            setPositiveButtonRes(R.string.action_save, (dialog, which)-> {
                // save changes and confirm file to be saved
                WriteFileTask sft = new WriteFileTask(this, (String) subject, name);
                sft.startLoader(new RootTask.LoggingCommand[0]);
                // This is checked right after the task starts. The listener fires without waiting
                // for the copy to finish.
                if (sft.canSave()) {
                    saveListener.onResult(dialog, true);
                }
            });
        } else {
            setPositiveButtonRes(R.string.action_save, (dialog, which)-> {
                // save changes and confirm file to be saved
                SaveFileTask sft = new SaveFileTask(this, ((File) subject).getAbsolutePath(), this.name);
                // Must be set before startLoader and canExecute. It enables the success toast,
                // and it makes canExecute require a /shared_prefs/ destination unless features are
                // unlocked.
                sft.setMessageResource(R.string.tasks_saveFile_success); // else we don't show success toast
                sft.startLoader(new RootTask.LoggingCommand[0]);
                // When canExecute is false, startLoader has already shown the pro dialog and
                // nothing was copied, so the listener is not told saved.
                if (sft.canExecute()) {
                    saveListener.onResult(dialog, true);
                }
            });
        }
        setNegativeButtonRes(R.string.action_dontSave, (dialog, which)-> {
            saveListener.onResult(dialog, false);
        });
        return this;
    }

    public interface SaveListener {
        /**
         * @param dialog    The dialog which triggered the event. Either positive or negative button was clicked.
         * @param saved     Either the positive button, where this is true, or the negative button, where this is false,
         *                  was clicked.
         */
        void onResult(androidx.fragment.app.DialogFragment dialog, boolean saved);
    }
}
