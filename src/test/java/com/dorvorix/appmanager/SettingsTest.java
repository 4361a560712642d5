/*
 * Exercises the navigation drawer and the two screens it leads to, settings and unlock pro, on an
 * activity already past its start-up dialogs. The @Before method sets flags and preferences that
 * keep the rate, disclaimer and update dialogs away, launches the activity and waits for the app
 * list. Each test then clicks drawer items, preferences or buttons and checks which fragment is
 * current, what text is shown, and which intent or dialog results. Helpers pick a drawer item,
 * read the up-arrow state and find a preference by its key resource.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.texts;
import static com.dorvorix.appmanager.StartTest.waitFor;
import static com.dorvorix.appmanager.StartupTest.click;
import static com.dorvorix.appmanager.StartupTest.current;
import static com.dorvorix.appmanager.StartupTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.Preference;

import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.InflatedUnlockProFragment;
import com.dorvorix.appmanager.fragments.SettingsFragment2;
import com.dorvorix.appmanager.utils.FeedbackHelper;
import com.felixheller.sharedprefseditor.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens the drawer opens: the drawer itself, settings and unlock pro. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity_ activity;

    /** Started with root, the disclaimer accepted, this process's rate question asked, updates checked. */
    @Before
    public void start() throws Exception {
        // The rate question is asked once per process, so marking it as already shown keeps the
        // rate and go-pro dialogs off this screen.
        MainActivity.rateDialogShown = true;
        StartupTest.prefs("disclaimerDialog").edit().putBoolean("optOut", true).commit();
        // A check stamped with the current time keeps the once-a-day update check from running.
        StartupTest.prefs(null).edit().putLong("lastVersionCheck", System.currentTimeMillis()).commit();
        activity = StartupTest.launch();
        waitFor(() -> current(activity) instanceof FilteredAppsFragment);
    }

    @Test
    public void drawerOpensWhatItNamesAndUpAndBackReturn() throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.navigationDrawerLayout);
        assertTrue(upShown());
        shadowOf(activity).clickMenuItem(android.R.id.home); // the menu icon of the app list
        // Letting a second pass and then calling computeScroll lets the drawer finish its open
        // animation before isDrawerOpen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the slide
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        Menu nav = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        assertTrue(nav.findItem(R.id.navShowApps).isVisible());
        for (int hidden : new int[] {R.id.navShowBackups, R.id.navShowFavs, R.id.navRate}) { // by the licence code
            assertFalse(nav.findItem(hidden).isVisible());
        }

        select(R.id.navSettings);
        assertTrue(current(activity) instanceof SettingsFragment2);
        // Twenty 50 ms steps give the close slide a full second, and each computeScroll moves it
        // one frame.
        for (int frame = 0; frame < 20; frame++) { // the frames of the slide back
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(upShown());
        shadowOf(activity).clickMenuItem(android.R.id.home); // up
        idle();
        assertTrue(current(activity) instanceof FilteredAppsFragment);

        select(R.id.navUnlockPro);
        assertTrue(current(activity) instanceof InflatedUnlockProFragment);
        assertTrue(upShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(current(activity) instanceof FilteredAppsFragment);
        select(R.id.navUnlockPro);
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof FilteredAppsFragment);

        select(R.id.navRate); // hidden by the licence code
        // Performing the hidden rate item still runs its action, which opens the store page for
        // this app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        select(R.id.navShowApps);
        assertTrue(current(activity) instanceof FilteredAppsFragment);
        // Returning to the app list through the drawer is expected to leave one back-stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void settingsEntriesOpenTheirDialogsAndIntents() throws Exception {
        // Opens settings directly rather than through the drawer.
        activity.openFragment(SettingsFragment2.newBuilder().build(), false);
        idle();
        SettingsFragment2 settings = (SettingsFragment2) current(activity);
        String version = "2.5.5 d2008141152 (free)";
        assertEquals("Version " + version, pref(settings, R.string.settings_about).getSummary().toString());
        List<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.contains("FAQ") && shown.contains("Privacy policy"));
        // hidden by the licence code: go pro, the consent switch and its category, feedback
        for (String hidden : new String[]{"Go Pro", "Personalised ads", "Privacy", "Send feedback"}) {
            assertFalse(hidden, shown.contains(hidden));
        }

        pref(settings, R.string.settings_about).performClick();
        AlertDialog about = waitForDialog(R.string.dialog_about_title);
        // The about dialog body is the version line followed by the about message, joined with no
        // separator.
        assertEquals(activity.getString(R.string.dialog_about_version, version) + activity.getString(R.string.dialog_about_message),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        click(about, Dialog.BUTTON_NEGATIVE);
        pref(settings, R.string.settings_disclaimer).performClick();
        click(waitForDialog(R.string.dialog_disclaimer_title), Dialog.BUTTON_NEGATIVE);
        pref(settings, R.string.settings_faq).performClick();
        click(waitForDialog(R.string.dialog_faq_title), Dialog.BUTTON_NEGATIVE);

        pref(settings, R.string.settings_privacy).performClick();
        assertEquals("https://privacy.example/appmanager?version=" + version,
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The key named rate is checked here as a mail intent with a fixed subject.
        pref(settings, R.string.settings_rate).performClick(); // the hidden feedback entry
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("App Manager", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        pref(settings, R.string.settings_goPro).performClick(); // the hidden go-pro entry
        // Confirming the go-pro dialog is expected to switch to the unlock-pro fragment.
        click(waitForDialog(R.string.dialog_pro_title), Dialog.BUTTON_POSITIVE);
        assertTrue(current(activity) instanceof InflatedUnlockProFragment);
    }

    @Test
    public void unlockProShowsUnlockedStatusVerifiesAndOpensPurchasePage() throws Exception {
        FeedbackHelper.openLicenseActivity(activity);
        idle();
        // With the licence in the unlocked state, the stored username and key are shown, and the
        // inputs and verify button are disabled.
        assertEquals("Status: unlocked", ((TextView) activity.findViewById(R.id.unlockProStatus)).getText().toString());
        TextInputLayout username = activity.findViewById(R.id.inpUsername);
        TextInputLayout licenseKey = activity.findViewById(R.id.inpLicenseKey);
        assertEquals("user@example.com", username.getEditText().getText().toString());
        assertEquals("XXXX-XXXX-XXXX-XXXX", licenseKey.getEditText().getText().toString());
        assertFalse(username.isEnabled() || licenseKey.isEnabled() || activity.findViewById(R.id.btnVerify).isEnabled());

        activity.findViewById(R.id.btnPurchase).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.app_StorePackageNamePro),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // verify is disabled once unlocked; run anyway, it stores the fields and reports success
        activity.findViewById(R.id.btnVerify).performClick();
        // The success dialog and the two stored preference values show that verify saved the field
        // contents.
        waitForDialog(R.string.unlockPro_verifyLicense_success);
        assertEquals("user@example.com", Preferences.getString("username", null));
        assertEquals("XXXX-XXXX-XXXX-XXXX", Preferences.getString("licenseKey", null));
    }

    /**
     * performIdentifierAction with flags 0 runs the item's listener as a tap would, and the idle
     * lets the fragment change settle.
     */
    private void select(int itemId) {
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * The up arrow is shown when the DISPLAY_HOME_AS_UP bit is set in the action bar's display
     * options.
     */
    private boolean upShown() {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * Settings preferences are keyed by string resources, so the key id is resolved to its text
     * before the lookup.
     */
    private static Preference pref(SettingsFragment2 settings, int key) {
        return settings.findPreference(settings.getString(key));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
