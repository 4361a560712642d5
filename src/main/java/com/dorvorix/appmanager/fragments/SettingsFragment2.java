/*
 * Puts the settings screen together inside onCreate by inflating R.xml.fragment_settings while its
 * own registry is current. addPreferencesFromResource looks up preferences by their key strings
 * and keeps four of them in fields inherited from SettingsFragment. It attaches click listeners
 * that call the inherited dialog and action methods, skipping any preference the XML lacks, and
 * then calls updatePreferences(). The builder hands out this subclass typed as SettingsFragment.
 */
package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;

import app.ui.base.BundledComponent;
import app.ui.inject.InjectionRegistry;
import app.ui.inject.ViewFinder;

import com.felixheller.sharedprefseditor.R;

/**
 * Settings screen subclass that swaps in its own eventBus while onCreate runs and keeps the inflated root
 * view so findView(int) can look views up in it.
 */
@SuppressWarnings("unchecked")
public final class SettingsFragment2 extends com.dorvorix.appmanager.fragments.SettingsFragment implements ViewFinder {
  private View rootView;

  private final InjectionRegistry eventBus;

  {
    eventBus = new InjectionRegistry();
  }

  public static SettingsFragment2.SettingsFragmentBuilder newBuilder() {
    return new SettingsFragment2.SettingsFragmentBuilder();
  }

  @Override
  public void onDestroyView() {
    // Clearing rootView after super.onDestroyView() makes findView(int) return null from then on.
    super.onDestroyView();
    rootView = null;
  }
  
  @Override
  public <T extends View> T findView(int id) {
    // Returns null before onCreateView has stored a view and after onDestroyView() has
    // cleared it.
    return rootView == null ? null : rootView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    InjectionRegistry parentRegistry = InjectionRegistry.swapCurrent(eventBus);
    setup(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Preferences are added before the previous registry is restored, so the inflation also runs
    // with eventBus current.
    addPreferencesFromResource ( R.xml.fragment_settings );
    InjectionRegistry.swapCurrent(parentRegistry);
  }

  @Override
  public void addPreferencesFromResource(int resId) {
    // The lookups below only work after super has inflated resId into the preference screen.
    super.addPreferencesFromResource(resId);
    switchPref = findPreference(getString(R.string.app_preferences_gdprConsent));
    aboutPref = findPreference(getString(R.string.settings_about));
    // disablePref is bound to the settings_goPro key and resetPref to settings_rate, and their
    // listeners below follow those keys.
    disablePref = findPreference(getString(R.string.settings_goPro));
    resetPref = findPreference(getString(R.string.settings_rate));
    Preference prefFaq = findPreference(getString(R.string.settings_faq));
    // findPreference returns null when the inflated XML has no preference with that key, and the
    // listener is then skipped.
    if(prefFaq != null) {
      prefFaq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showFaqDialog();
          // Returning true reports the click as handled.
          return true;
        }
      });
    }
    Preference prefDisclaimer = findPreference(getString(R.string.settings_disclaimer));
    if(prefDisclaimer != null) {
      prefDisclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showDisclaimerDialog();
          return true;
        }
      });
    }
    // A click on the preference stored in resetPref sends feedback.
    if(resetPref != null) {
      resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          sendFeedback();
          return true;
        }
      });
    }
    if(disablePref != null) {
      disablePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showProDialog();
          return true;
        }
      });
    }
    Preference prefPrivacy = findPreference(getString(R.string.settings_privacy));
    if(prefPrivacy != null) {
      prefPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          openPrivacyPolicy();
          return true;
        }
      });
    }
    if(aboutPref != null) {
      aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showAboutDialog();
          return true;
        }
      });
    }
    // This runs after every field above has been assigned, so updatePreferences() sees them.
    updatePreferences();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    eventBus.injectAll(this);
  }

  /**
   * It is called from onCreate while eventBus is current and does nothing.
   */
  private void setup(Bundle savedInstanceState) {
  }

  public static class SettingsFragmentBuilder extends BundledComponent<SettingsFragmentBuilder, SettingsFragment> {
    @Override
    public SettingsFragment build() {
      // The declared type is SettingsFragment, but the instance is always SettingsFragment2.
      SettingsFragment fragment = new SettingsFragment2();
      fragment.setArguments(state);
      return fragment;
    }
  }
}
