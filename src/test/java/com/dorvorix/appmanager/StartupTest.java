/*
 * Covers the start-up sequence of MainActivity_: the root check through su, the disclaimer, the
 * rate and go-pro prompts, the daily update check and the ads consent screen. The @Before method
 * clears the static flags those flows read, deletes the deny file, closes all shells and stamps a
 * recent update check, so each test starts from a known state. The launch, click, waitForDialog,
 * dialog, current and prefs helpers are static and shared with the other test classes. Tests
 * change stored preferences between launches to simulate elapsed days and launch counts.
 */
package com.dorvorix.appmanager;

import static com.dorvorix.appmanager.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.InjectableConsentFragment;
import com.dorvorix.appmanager.gui.ads.Ads;
import com.felixheller.sharedprefseditor.R;
import com.unity3d.ads.UnityAds;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.root.shell.ShellManager;
import updateserver.UpdateServer;

/** Start-up flow of MainActivity_: root check, start-up dialogs, update check, consent. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Tests create this file to simulate a denied root request. The environment variable must be
     * set, because new File(null) throws a NullPointerException when the class loads.
     */
    private static final File DENY = new File(System.getenv("SU_DENY_FILE"));

    @Before
    public void reset() throws Exception {
        MainActivity.rootAccess = false;
        MainActivity.rateDialogShown = false;
        Ads.gdprPending = false;
        DENY.delete();
        // Closes any shell left by an earlier test so the next root check does not start from a
        // shell that is already open.
        ShellManager.closeAllShells();
        // one check a day: a check "just now" keeps the update check out of the other tests
        prefs(null).edit().putLong("lastVersionCheck", System.currentTimeMillis()).commit();
    }

    @After
    public void allowRoot() {
        // Removing the deny file again means later tests and classes see root as granted.
        DENY.delete();
    }

    @Test
    public void deniedRootStillListsAppsAndShowsNoRootDialog() throws Exception {
        // createNewFile returns true only when the file did not exist, which the @Before delete
        // ensures. The parent directory must already exist.
        assertTrue(DENY.getParentFile().isDirectory() && DENY.createNewFile());
        MainActivity_ activity = launch();
        AlertDialog noRoot = waitForDialog(R.string.dialog_noRoot_title);
        assertFalse(MainActivity.hasRootAccess());
        assertTrue(current(activity) instanceof FilteredAppsFragment);
        // While the no-root dialog is up, the disclaimer is expected to stay hidden.
        assertNull(dialog(R.string.dialog_disclaimer_title));
        click(noRoot, Dialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.app_rootAffiliateUrl_apk),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void disclaimerUntilAcceptedThenRateAndProDialogs() throws Exception {
        MainActivity_ first = launch();
        AlertDialog disclaimer = waitForDialog(R.string.dialog_disclaimer_title);
        assertEquals(View.GONE, disclaimer.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
        // The disclaimer has no negative button, and exit is expected to finish the activity.
        click(disclaimer, Dialog.BUTTON_NEUTRAL); // Exit
        assertTrue(first.isFinishing());

        // Each launch below clears this static flag first, because the prompts are asked at most
        // once per process.
        MainActivity.rateDialogShown = false;
        launch();
        click(waitForDialog(R.string.dialog_disclaimer_title), Dialog.BUTTON_POSITIVE); // Accept
        assertTrue(prefs("disclaimerDialog").getBoolean("optOut", false));

        // the rate dialog waits for 3 days and 6 launches, go-pro for 5 days and 11 launches
        for (int launches = 1; launches <= 5; launches++) {
            MainActivity.rateDialogShown = false;
            launch();
            int count = launches;
            // The counter is expected to read 1 after the first loop launch, so the two disclaimer
            // launches above were not counted.
            waitFor(() -> prefs("goProDialog").getInt("launchCount", 0) == count);
        }
        long day = 24 * 3600 * 1000L;
        long firstLaunch = prefs("rateDialog").getLong("firstLaunchDate", 0);
        assertTrue(firstLaunch > System.currentTimeMillis() - 60000);
        // Moving the first-launch date back four days makes three days appear to have passed for
        // the rate prompt, without waiting.
        prefs("rateDialog").edit().putLong("firstLaunchDate", firstLaunch - 4 * day).commit(); // 4 days pass
        prefs("goProDialog").edit().putLong("firstLaunchDate", System.currentTimeMillis() - 6 * day)
                .putInt("launchCount", 10).commit();
        MainActivity.rateDialogShown = false;
        launch();
        click(waitForDialog(R.string.dialog_rate_title), Dialog.BUTTON_NEUTRAL); // Not now
        // Not now is expected to remove the rate launch count, so the launch threshold starts
        // over.
        assertFalse(prefs("rateDialog").contains("launchCount"));

        // Five stored launches plus this launch make the six the rate prompt waits for, and four
        // days is past its three.
        prefs("rateDialog").edit().putLong("firstLaunchDate", System.currentTimeMillis() - 4 * day)
                .putInt("launchCount", 5).commit();
        MainActivity.rateDialogShown = false;
        launch();
        click(waitForDialog(R.string.dialog_rate_title), Dialog.BUTTON_NEGATIVE); // Never
        assertTrue(prefs("rateDialog").getBoolean("optOut", false));

        MainActivity.rateDialogShown = false;
        MainActivity_ last = launch();
        click(waitForDialog(R.string.dialog_pro_title), Dialog.BUTTON_POSITIVE); // Buy now
        assertTrue(prefs("goProDialog").getBoolean("optOut", false));
        assertEquals("https://play.google.com/store/apps/details?id=" + last.getString(R.string.app_StorePackageNamePro),
                shadowOf(last).getNextStartedActivity().getDataString());

        // rate and go-pro are asked once per process: this launch does not count for them
        MainActivity_ again = launch();
        waitFor(() -> current(again) instanceof FilteredAppsFragment);
        assertEquals(11, prefs("goProDialog").getInt("launchCount", 0));
    }

    @Test
    public void updateCheckShowsNewerVersionOncePerDay() throws Exception {
        prefs(null).edit().remove("lastVersionCheck").commit();
        prefs("disclaimerDialog").edit().putBoolean("optOut", true).commit();
        MainActivity.rateDialogShown = true;
        // The server is built with a number and counts the requests it receives.
        // try-with-resources closes it before the next server starts.
        try (UpdateServer server = new UpdateServer(2009010000)) {
            MainActivity_ activity = launch();
            AlertDialog dialog = waitForDialog(R.string.dialog_newVersion);
            assertEquals(activity.getString(R.string.dialog_newVersion_message, "2020-08-14, 11:52", "2020-09-01, 00:00"),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            click(dialog, Dialog.BUTTON_NEGATIVE);

            MainActivity_ again = launch();
            waitFor(() -> current(again) instanceof FilteredAppsFragment);
            // The one-second pause gives any late request time to arrive before the count is
            // checked.
            Thread.sleep(1000);
            // One request across two launches shows the second launch skipped the check because of
            // the stamp from the first.
            assertEquals(1, server.requests.get());
        }
        prefs(null).edit().remove("lastVersionCheck").commit();
        try (UpdateServer server = new UpdateServer(2008141152)) {
            launch();
            waitFor(() -> server.requests.get() == 1);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(dialog(R.string.dialog_newVersion));
            // With this server's answer no dialog shows, and no check time is stored.
            assertFalse(prefs(null).contains("lastVersionCheck"));
        }
    }

    @Test
    public void consentAnswersAreStoredAndCloseRelaunchesWithoutAds() throws Exception {
        // Setting the pending flag makes launch show the consent fragment instead of the app list.
        Ads.gdprPending = true;
        MainActivity_ activity = launch();
        assertTrue(current(activity) instanceof InjectableConsentFragment);
        activity.findViewById(R.id.btnAgree).performClick();
        assertTrue(prefs(null).getBoolean("gdprConsent", false));
        assertEquals(activity.getString(R.string.compliance_agreed), consentText(activity));

        Ads.gdprPending = true;
        activity = launch();
        activity.findViewById(R.id.btnDisagree).performClick();
        assertFalse(prefs(null).getBoolean("gdprConsent", true));
        // A non-zero time shows the disagree answer was stamped when it was stored.
        assertTrue(prefs(null).getLong("gdprConsentTime", 0) > 0);
        assertFalse(Ads.gdprPending);
        assertEquals(activity.getString(R.string.compliance_disagreed), consentText(activity));
        activity.findViewById(R.id.btnClose).performClick();
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), relaunch.getComponent().getClassName());

        // Starts the activity from the relaunch intent that close produced.
        MainActivity_ again = Robolectric.buildActivity(MainActivity_.class, relaunch).setup().get();
        waitFor(() -> current(again) instanceof FilteredAppsFragment);
        // After a disagree answer, the ad library's call counter stays at zero and banner ads are
        // refused.
        assertEquals(0, UnityAds.calls);
        assertFalse(Ads.maybeShowAd("transition", 1, Ads.TYPE_BANNER));
    }

    private static String consentText(MainActivity_ activity) {
        // After either answer, close is visible and agree is gone. This is checked before the
        // status text is read.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnClose).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnAgree).getVisibility());
        return ((TextView) activity.findViewById(R.id.consentText)).getText().toString();
    }

    static MainActivity_ launch() {
        // Each call builds and sets up a new activity. Earlier activities from the same test are
        // not destroyed.
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a showing dialog with that title. */
    static AlertDialog waitForDialog(int titleRes) throws InterruptedException {
        // The dialog is looked up again after the wait, so the return value is the showing match
        // and not a stale one.
        waitFor(() -> dialog(titleRes) != null);
        return dialog(titleRes);
    }

    static AlertDialog dialog(int titleRes) {
        String want = RuntimeEnvironment.getApplication().getString(titleRes);
        // The first showing dialog whose alert title matches is returned and cast to AlertDialog,
        // or null if there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && want.equals(title(dialog))) return (AlertDialog) dialog;
        }
        return null;
    }

    static Fragment current(MainActivity_ activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static String title(Dialog dialog) {
        // Gives empty text for a null dialog or one without an alert title view.
        TextView title = dialog == null ? null : dialog.findViewById(R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    static SharedPreferences prefs(String name) {
        // A null name selects the app's default preferences. Any other name opens that preferences
        // file with mode 0, which is private mode.
        return name == null ? PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                : RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }
}
