package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.ui.base.b_2;
import app.ui.inject.a_2;

import com.felixheller.sharedprefseditor.R;

/**
 * Settings screen subclass that swaps in its own eventBus while c runs and keeps the inflated root
 * view so a(int) can look views up in it.
 */
@SuppressWarnings("unchecked")
public final class SettingsFragment2 extends com.dorvorix.appmanager.fragments.SettingsFragment implements a_2 {
  private View rootView;

  /**
   * Created once per instance, in the initializer, so it exists before any override below is
   * called.
   */
  private final c.a.a.d.c_2 eventBus;

  {
    eventBus = new c.a.a.d.c_2();
  }

  public static SettingsFragment2.SettingsFragmentBuilder builder() {
    return new SettingsFragment2.SettingsFragmentBuilder();
  }

  @Override
  public void P() {
    // Clearing rootView after super.P() makes a(int) return null from then on.
    super.P();
    rootView = null;
  }
  
  @Override
  public <T extends View> T a(int id) {
    // Returns null before a(LayoutInflater, ViewGroup, Bundle) has stored a view and after P() has
    // cleared it.
    return rootView == null ? null : (T) rootView.findViewById(id);
  }

  @Override
  public void c(Bundle savedInstanceState) {
    // Puts this fragment's eventBus in place for the rest of this call and keeps whatever was
    // there before, so it can be put back at the end.
    c.a.a.d.c_2 parentRegistry = c.a.a.d.c_2.a(eventBus);
    setup(savedInstanceState);
    super.c(savedInstanceState);
    f ( R.xml.fragment_settings );
    c.a.a.d.c_2.a(parentRegistry);
  }

  @Override
  public void f(int resId) {
    super.f(resId);
    // Each lookup may give null when the key is not in the loaded XML, so every listener below is
    // attached only when the preference was found.
    switchPref = (SwitchPreference) a(b(R.string.app_preferences_gdprConsent));
    aboutPref = a(b(R.string.settings_about));
    disablePref = a(b(R.string.settings_goPro));
    resetPref = a(b(R.string.settings_rate));
    Preference prefFaq = a(b(R.string.settings_faq));
    if(prefFaq != null) {
      prefFaq.a(new Preference.d() {
        @Override
        public boolean a(Preference preference) {
          showFaqDialog();
          return true;
        }
      });
    }
    Preference prefDisclaimer = a(b(R.string.settings_disclaimer));
    if(prefDisclaimer != null) {
      prefDisclaimer.a(new Preference.d() {
        @Override
        public boolean a(Preference preference) {
          showDisclaimerDialog();
          return true;
        }
      });
    }
    if(resetPref != null) {
      resetPref.a(new Preference.d() {
        @Override
        public boolean a(Preference preference) {
          sendFeedback();
          return true;
        }
      });
    }
    if(disablePref != null) {
      disablePref.a(new Preference.d() {
        @Override
        public boolean a(Preference preference) {
          showChangelogDialog();
          return true;
        }
      });
    }
    Preference prefPrivacy = a(b(R.string.settings_privacy));
    if(prefPrivacy != null) {
      prefPrivacy.a(new Preference.d() {
        @Override
        public boolean a(Preference preference) {
          openPrivacyPolicy();
          return true;
        }
      });
    }
    if(aboutPref != null) {
      aboutPref.a(new Preference.d() {
        @Override
        public boolean a(Preference preference) {
          showAboutDialog();
          return true;
        }
      });
    }
    // Runs last, after every field above has been assigned.
    updatePreferences();
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.a(inflater, container, savedInstanceState);
    return rootView;
  }

  @Override
  public void a(View view, Bundle savedInstanceState) {
    super.a(view, savedInstanceState);
    // Runs after super has created the view, so rootView is already set.
    eventBus.a(this);
  }

  private void setup(Bundle savedInstanceState) {
  }

  public static class SettingsFragmentBuilder extends b_2<SettingsFragmentBuilder, SettingsFragment> {
    public SettingsFragment a() {
      // Always builds the SettingsFragment2 subclass, although the return type is
      // SettingsFragment.
      SettingsFragment fragment = new SettingsFragment2();
      fragment.m(a);
      return fragment;
    }
  }
}
