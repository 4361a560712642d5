/*
 * Shows a consent screen whose answer is stored in Preferences. Agreeing or disagreeing writes the
 * "gdprConsent" flag, records the time, clears Ads.gdprPending and swaps the answer buttons and
 * hint for a close button. The view fields are package-private and are never assigned here:
 * InjectableConsentFragment fills them and attaches the click listeners.
 */
package com.dorvorix.appmanager.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.Preferences;
import com.dorvorix.appmanager.gui.ads.Ads;

public class ConsentFragment extends NavigationListFragment {

    Button agreeButton;
    Button disagreeButton;
    TextView disagreeHint;
    Button closeButton;
    TextView consentText;

    public ConsentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consent, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * resId is the string resource shown as the result text; "gdprConsentTime" stores wall-clock
     * milliseconds taken when the answer is given.
     */
    void showConsentResult(int resId) {
        Preferences.putLong("gdprConsentTime", System.currentTimeMillis());
        Ads.gdprPending  = false;

        consentText.setText(resId);
        agreeButton.setVisibility(View.GONE);
        disagreeButton.setVisibility(View.GONE);
        disagreeHint.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);

    }

    @Override
    public boolean handleBackPress() {
        // Back closes the whole host activity, not just this fragment, and then returns the base
        // class's false.
        getHostActivity().finish();
        return super.handleBackPress();
    }

    void onAgree() {
        Preferences.putBoolean("gdprConsent", true);
        showConsentResult(R.string.compliance_agreed);
    }

    void restartActivity() {
        // Relaunches the host with its own launching intent; CLEAR_TOP closes any activities above
        // an existing instance of it in the task.
        Intent intent = getHostActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void onDisagree() {
        Preferences.putBoolean("gdprConsent", false);
        showConsentResult(R.string.compliance_disagreed);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
