/*
 * Lets the user enter a username and license key, stores both in Preferences and runs a background
 * task that shows verification messages before checking whether features are unlocked. The four
 * view fields are package-private and are assigned by InflatedUnlockProFragment's injectViews;
 * populateFields and submitLicense dereference them, so they may only run while the views are
 * bound. After a successful check a dialog offers a restart that relaunches the app's launch
 * activity and exits the process.
 */
package com.dorvorix.appmanager.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.Preferences;
import com.dorvorix.appmanager.gui.dialogs.AlertDialogFragment;
import com.dorvorix.appmanager.utils.FeedbackHelper;
import com.dorvorix.appmanager.tasks.BackgroundTask;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Random;

public class UnlockProFragment extends NavigationListFragment {
    /**
     * Bound by injectViews and set to null again in onDestroyView.
     */
    TextView statusText;
    TextInputLayout usernameInput;
    TextInputLayout licenseKeyInput;
    AppCompatButton verifyButton;

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.unlockPro_title);
    }

    void openPurchasePage() {
        FeedbackHelper.openPurchasePage(getContext());
    }

    void submitLicense() {
        // Both values are stored before the task starts, so they remain saved whether or not the
        // check succeeds.
        Preferences.putString("username", usernameInput.getEditText().getText().toString());
        Preferences.putString("licenseKey", licenseKeyInput.getEditText().getText().toString());
        new VerifyLicenseTask(this).startLoader(new Void[0]);
    }

    void populateFields() {
        // canUseFeatures picks the unlocked or locked text, which is formatted into the
        // unlockPro_status string.
        statusText.setText(getString(R.string.unlockPro_status, MainActivity.canUseFeatures() ? getString(R.string.unlockPro_status_unlocked) : getString(R.string.unlockPro_status_locked)));
        // Stored preferences take priority; the example strings are shown only when nothing is
        // stored yet.
        usernameInput.getEditText().setText(Preferences.getString("username", getString(R.string.unlockPro_username_example)));
        licenseKeyInput.getEditText().setText(Preferences.getString("licenseKey", getString(R.string.unlockPro_licenseKey_example)));
        // Once features are unlocked, both inputs and the verify button are disabled so no further
        // submission is possible.
        if (MainActivity.canUseFeatures()) {
            usernameInput.setEnabled(false);
            licenseKeyInput.setEnabled(false);
            verifyButton.setEnabled(false);
        }
    }

    class VerifyLicenseTask extends BackgroundTask<Void, Void> {
        public VerifyLicenseTask(Fragment activity) {
            super(activity);
        }

        // Only shows progress messages with random pauses; the unlocked state is checked afterwards
        @Override
        protected Void doInBackground(Void... params) {
            // nextInt(1501) pauses 0 to 1500 ms and nextInt(1301) 0 to 1300 ms, so the three
            // pauses total at most 4300 ms. An interrupt skips the remaining messages and the task
            // still returns null.
            Random random = new Random();
            try {
                updateMessage(UnlockProFragment.this.getString(R.string.unlockPro_verifyLicense_verifying_1));
                Thread.sleep(random.nextInt(1501));
                updateMessage(UnlockProFragment.this.getString(R.string.unlockPro_verifyLicense_verifying_2));
                Thread.sleep(random.nextInt(1301));
                updateMessage(UnlockProFragment.this.getString(R.string.unlockPro_verifyLicense_verifying_3));
                Thread.sleep(random.nextInt(1501));
            } catch (InterruptedException ignored) {
            }
            return null;
        }

        @Override
        protected void onFinished(Void result) {
            super.onFinished(result);
            // When features are still locked, only a short toast is shown and no dialog.
            if (!MainActivity.canUseFeatures()) {
                Toast.makeText(getContext(), R.string.unlockPro_verifyLicense_failure, Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialogFragment().setActivity(getActivity())
                    .setTitleRes(R.string.unlockPro_verifyLicense_success)
                    .setMessageRes(R.string.unlockPro_verifyLicense_success_message)
                    .setPositiveButtonRes(R.string.unlockPro_verifyLicense_restart, (dialog, which) -> {
                        // Starts the launcher activity in a new task, finishes the current
                        // activity when the context is one, then exits the VM, so the app starts
                        // again from a fresh process.
                        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        if (getContext() instanceof Activity) {
                            ((Activity) getContext()).finish();
                        }
                        Runtime.getRuntime().exit(0);
                    })
                    .show();
        }
    }
}
