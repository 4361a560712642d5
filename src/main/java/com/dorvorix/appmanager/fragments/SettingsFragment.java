/*
 * Settings screen actions: information dialogs, the pro dialog, the privacy page and feedback.
 * updatePreferences builds the shared version string and puts it in the about summary, then shows
 * or hides preferences based on MainActivity's feature and license checks. showAboutDialog and
 * openPrivacyPolicy both read that string, so they show a version only after updatePreferences has
 * run. The four preference fields must be assigned before updatePreferences is called.
 */
package com.dorvorix.appmanager.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.gui.dialogs.AlertDialogFragment;
import com.dorvorix.appmanager.gui.dialogs.ProDialog;
import com.dorvorix.appmanager.utils.FeedbackHelper;

/**
 * Hosts the about, disclaimer, FAQ, go-pro, privacy and feedback actions.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Static, so every instance shares it; null until updatePreferences sets it.
     */
    static String version;

    SwitchPreference switchPref;
    Preference disablePref;
    Preference aboutPref;
    Preference resetPref;


    /**
     * Adds no preferences, so nothing is built here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * The formatted version line comes first, then the styled message; getText keeps the
     * resource's styling.
     */
    void showAboutDialog() {
        new AlertDialogFragment()
                .setActivity(getActivity())
                .setTitleRes(R.string.dialog_about_title)
                .setMessage(TextUtils.concat(
                        getString(R.string.dialog_about_version, version),
                        getText(R.string.dialog_about_message)
                ))
                .setNegativeButtonRes(R.string.action_close, (AlertDialogFragment.ClickListener) null)
                .show();
    }

    /**
     * getText keeps any styling in the disclaimer text.
     */
    void showDisclaimerDialog() {
        new AlertDialogFragment()
                .setActivity(getActivity())
                .setTitleRes(R.string.dialog_disclaimer_title)
                .setMessage(getText(R.string.dialog_disclaimer_message))
                .setNegativeButtonRes(R.string.action_close, (AlertDialogFragment.ClickListener) null)
                .show();
    }

    void showFaqDialog() {
        new AlertDialogFragment()
                .setActivity(getActivity())
                .setTitleRes(R.string.dialog_faq_title)
                .setMessage(getText(R.string.dialog_faq_message))
                .setNegativeButtonRes(R.string.action_close, (AlertDialogFragment.ClickListener) null)
                .show();
    }

    void showProDialog() {
        ProDialog dialog = new ProDialog();
        dialog.attachWithDefaults(getActivity());
        dialog.show();
    }

    void updatePreferences() {
        // The resource suffix is appended to the fixed version text.
        version = "2.5.5 d2008141152 " + getString(R.string.dialog_about_version_suffix);

        aboutPref.setSummary(getString(R.string.settings_about_text, version));

        // These three get the negation of MainActivity.canUseFeatures(). The drawer is locked
        // either way.
        disablePref.setVisible(!MainActivity.canUseFeatures());
        switchPref.setVisible(!MainActivity.canUseFeatures());
        switchPref.getParent().setVisible(!MainActivity.canUseFeatures());
        ((MainActivity) getActivity()).setDrawerEnabled(false);

        // The reset entry is visible only when the license check is disabled.
        resetPref.setVisible(!MainActivity.isLicenseCheckEnabled());
    }

    void openPrivacyPolicy() {
       // The version string is formatted into the privacy URL resource before the view intent
       // opens it.
       getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
               Uri.parse(getString(R.string.app_privacy_url, version)))
       );
   }

    void sendFeedback() {
        FeedbackHelper.send(getContext());
    }
}
