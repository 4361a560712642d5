/*
 * Hosts the main screen. On create it sets up preferences and ads, then either shows a consent
 * fragment or runs the root check behind a progress dialog. When the check calls back through
 * onRootCheckFinished, it sets up fragments and then the startup dialogs. Those dialogs are a
 * disclaimer, rate and pro chain when root is present, or the no-root dialog when it is not,
 * always preceded by a version check that runs at most once a day. Fragments are swapped in a
 * single container and tracked through currentFragment and currentFragmentTag, whose tag is the
 * fragment's toString(). Back-stack changes refresh both and the home icon. The static flags are
 * shared by every instance in the process.
 */
package com.dorvorix.appmanager;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.InjectableConsentFragment;
import com.dorvorix.appmanager.fragments.NavigationListFragment;
import com.dorvorix.appmanager.gui.ads.Ads;
import com.dorvorix.appmanager.gui.dialogs.AlertDialogFragment;
import com.dorvorix.appmanager.gui.dialogs.ConditionalOptOutDialog;
import com.dorvorix.appmanager.gui.dialogs.NoRootDialog;
import com.dorvorix.appmanager.utils.FeedbackHelper;
import com.dorvorix.appmanager.utils.ResourceFormatter;
import com.dorvorix.appmanager.tasks.BackgroundTask.ProgressDialogFragment;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Static, so the rate dialog is attempted at most once per process, even across activity
     * instances.
     */
    protected static boolean rateDialogShown;
    protected static boolean defaultEnabled = true;
    /**
     * Written by RootAccessCheck and read through hasRootAccess.
     */
    protected static boolean rootAccess;
    /**
     * Set to true by RootAccessCheck.onRootCheckComplete before onRootCheckFinished runs.
     */
    protected boolean checkedForRoot;
    protected boolean noRootDialogEnabled;
    protected boolean showedNoRootDialog;
    protected boolean checkedForLicence;

    protected Fragment currentFragment;
    /**
     * Holds the toString() of the shown fragment; it serves as the fragment manager tag and tells
     * showFragment when the same fragment is being shown again.
     */
    protected String currentFragmentTag;
    public RootAccessCheck rootChecker;

    ProgressDialogFragment progressDialog;

    /**
     * With saved state, it reattaches the fragment stored under currentFragmentTag. If none is
     * found, it falls back to the fresh-start path, which shows FilteredAppsFragment and commits
     * even if state may be lost.
     */
    protected void initFragments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            if (currentFragment == null) {
                initFragments(null);
                return;
            }
        } else {
            showFragment(FilteredAppsFragment.newBuilder().build(), false, true);
        }
        // Registered here so that every later back-stack change keeps currentFragment and the home
        // icon in sync.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        updateNavigationIcon();
        try {
            // An IllegalStateException from the dialogs is logged with this activity's toString()
            // state and reported instead of ending the activity.
            showStartupDialogs();
        } catch (IllegalStateException e) {
            LogBuilder warnLog = new LogBuilder("This actually STILL? happens.!");
            warnLog.setLevel(LogBuilder.LogLevel.WARN);
            warnLog.print();
            LogBuilder stateLog = new LogBuilder(toString());
            stateLog.setLevel(LogBuilder.LogLevel.INFO);
            stateLog.print();
            LogBuilder exceptionLog = new LogBuilder("Exception=");
            exceptionLog.setException(e);
            exceptionLog.setLevel(LogBuilder.LogLevel.INFO);
            exceptionLog.print();
            DebugReporter.reportException(e);
        }
    }

    // turns a version code like 2008141152 into "2020-08-14, 11:52"
    private static String formatVersion(int versionCode) {
        // Trace for 2008141152: inserts at 2, 5, 8 and 12 give "20-08-14, 11:52", and the "20"
        // prefix is then added. The code needs at least 8 digits, or an insert index falls past
        // the end and throws.
        return "20" + new StringBuilder(versionCode + "")
                .insert(2, "-").insert(5, "-").insert(8, ", ")
                .insert(12, ":");
    }

    private static boolean isLicensed() {
        return true;
    }

    public static boolean hasRootAccess() {
        return rootAccess;
    }

    public static boolean isLicenseCheckEnabled() {
        return true;
    }

    /**
     * Both checks return true as coded here, so this returns true.
     */
    public static boolean canUseFeatures() {
        if (!isLicenseCheckEnabled()) {
            return false;
        }
        return isLicensed();
    }

    protected ProgressDialogFragment getProgressDialog() {
        // Reuses the cached dialog first, then one the fragment manager still holds under
        // "progressDialogFragment", and only then makes a new one. That tag must match the one
        // used by show in checkRootAccess.
        progressDialog = progressDialog != null ? progressDialog
                : (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "progressDialogFragment");
        progressDialog = progressDialog != null ? progressDialog
                : new ProgressDialogFragment();
        return progressDialog;
    }

    @Override
    public boolean onSupportNavigateUp() {
        new LogBuilder("NAVIGATE UP").print();
        // The pop triggers onBackStackChanged, which resets currentFragment and the icon.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onBackPressed() {
        // A NavigationListFragment may consume the press; when handleBackPress returns true, the
        // default back handling is skipped.
        if (currentFragment != null
                && currentFragment instanceof NavigationListFragment) {
            if (((NavigationListFragment) currentFragment).handleBackPress()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Preferences.init(this);
        Ads.init(this);

        // Stores the current build's version code, the same constant that checkForUpdates compares
        // with the server's.
        if (Preferences.getInt("lastVersionCode", 0) != 2008141152) {
            Preferences.putInt("lastVersionCode", 2008141152);
        }

        // While consent is pending, only the consent fragment is shown; the root check and
        // initFragments do not run in this onCreate.
        if (Ads.gdprPending) {
            new LogBuilder("showing gdpr consent fragment").print();
            showFragment(InjectableConsentFragment.createFactory().build());
            return;
        }
        new LogBuilder("FREE VERSION").print();
        // checkedForRoot is restored from the saved state, so only a fresh start runs the check.
        // rootChecker must be assigned before this point because checkRootAccess calls it without
        // a null check.
        if (!checkedForRoot) {
            checkRootAccess(savedInstanceState);
        } else {
            initFragments(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        new LogBuilder("App is being shut down.").print();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home opens the drawer when the fragment has a navigation handler, and otherwise lets
            // the fragment handle it as a back press. Other fragments fall through to super.
            if (currentFragment != null
                    && currentFragment instanceof NavigationListFragment) {
                if (((NavigationListFragment) currentFragment)
                        .hasNavigationHandler()) {
                    ((DrawerLayout) findViewById(R.id.navigationDrawerLayout)).openDrawer(Gravity.START);
                    return true;
                }
                return ((NavigationListFragment) currentFragment)
                        .handleBackPress();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ads.resume(this);
    }

    @Override
    public void onBackStackChanged() {
        // The container's fragment after the change becomes current, and its tag is rebuilt with
        // the same toString() scheme that showFragment uses.
        currentFragment = getSupportFragmentManager().findFragmentById(
                R.id.fragmentContainer);
        currentFragmentTag = currentFragment != null ? currentFragment
                .toString() : null;
        updateNavigationIcon();
    }

    protected void checkRootAccess(Bundle savedInstanceState) {
        // Shows the progress dialog under the tag getProgressDialog looks for. The result comes
        // back through onRootCheckComplete and then onRootCheckFinished.
        if (!getProgressDialog().isAdded()) {
            getSupportFragmentManager().executePendingTransactions();
            getProgressDialog().setMessage(
                    getString(R.string.tasks_checkingRoot));
            getProgressDialog().show(getSupportFragmentManager(),
                    "progressDialogFragment");
        }
        rootChecker.checkRoot(savedInstanceState);
    }

    /**
     * When disabled, the drawer is locked closed so it cannot be swiped open.
     */
    public void setDrawerEnabled(boolean enabled) {
        ((DrawerLayout) findViewById(R.id.navigationDrawerLayout))
                .setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                        : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void openFragment(Fragment fragment,
                             boolean showTransitionAd) {
        showFragment(fragment, showTransitionAd, false);
    }

    public void showFragment(Fragment fragment,
                             boolean showTransitionAd, boolean allowStateLoss) {
        if (showTransitionAd) {
            // The full set of ad types is passed only when the ad_transition count is divisible by
            // 24, for example 0 or 48. The default of -1 gives -1 % 24 = -1, so only banners are
            // offered.
            Ads.maybeShowAd("transition", 5,
                    Preferences.getInt("ad_transition") % 24 == 0 ? new int[]{
                            Ads.TYPE_VIDEO, Ads.TYPE_INTERSTITIAL,
                            Ads.TYPE_BANNER} : new int[]{Ads.TYPE_BANNER});
        }
        FragmentManager fm = getSupportFragmentManager();
        String tag = fragment.toString();
        new LogBuilder("showing fragment: = " + tag).print();
        // For the fragment already in front, the live instance takes the new arguments and is
        // detached and reattached to rebuild its view, with no back-stack entry.
        if (tag.equals(currentFragmentTag)) {
            new LogBuilder("fragment already in foreground, refreshing with newArgs = " + fragment.getArguments()).print();
            currentFragment.setArguments(fragment.getArguments());
            FragmentTransaction t = fm.beginTransaction();
            t.detach(currentFragment);
            t.attach(currentFragment);
            t.commit();

        } else {
            currentFragmentTag = tag;
            // A cached instance under the same tag is reused with the new arguments in place of
            // the passed one.
            Fragment oldFragment = fm
                    .findFragmentByTag(currentFragmentTag);
            if (oldFragment != null) {
                new LogBuilder("found fragment in cache, refreshing with newArgs = " + fragment.getArguments()).print();

                oldFragment.setArguments(fragment.getArguments());
                fragment = oldFragment;
            }

            FragmentTransaction t = fm.beginTransaction();
            t.replace(R.id.fragmentContainer, fragment,
                    currentFragmentTag);
            // The first fragment gets no back-stack entry, so back from it leaves the activity,
            // while each later one is pushed.
            if (currentFragment != null) {
                t.addToBackStack(null);
            }
            // Only initFragments' fresh-start path passes true here.
            if (allowStateLoss) {
                t.commitAllowingStateLoss();
            } else {
                t.commit();
            }

            currentFragment = fragment;
            currentFragment.setRetainInstance(true);
            updateNavigationIcon();
        }
    }

    /**
     * Always shows a transition ad and commits normally.
     */
    public void showFragment(Fragment fragment) {
        openFragment(fragment, true);
    }

    public void setNoRootDialogEnabled(boolean isEnabled) {
        noRootDialogEnabled = isEnabled;
    }

    protected void onRootCheckFinished(Bundle savedInstanceState) {
        // The activity may have been destroyed while the check ran; in that case nothing is done.
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }
        // The dialog is dismissed and pending transactions are flushed before fragments are set
        // up, so initFragments sees the settled state.
        getProgressDialog().dismissSafely();
        getSupportFragmentManager().executePendingTransactions();
        initFragments(savedInstanceState);

    }

    public void updateNavigationIcon() {
        // Shows the menu icon for fragments with a navigation handler; otherwise it shows the back
        // arrow, visible only when the back stack is not empty.
        if (this.currentFragment instanceof NavigationListFragment
                && ((NavigationListFragment) this.currentFragment)
                .hasNavigationHandler()) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            boolean hasBackStack = getSupportFragmentManager().getBackStackEntryCount() > 0;
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackStack);
        }
    }

    public boolean showNoRootDialog() {
        // Shown at most once per activity instance, and never when root was found.
        if (hasRootAccess() || showedNoRootDialog) {
            return false;
        } else if (getSupportFragmentManager() == null
                || getSupportFragmentManager().isDestroyed()) {
            DebugReporter
                    .reportException(new Throwable(
                            "Error showing noRootDialog - getSupportFragmentManager().isDestroyed() = true! (How does this happen? How to fix this?)"));
            return false;
        }
        try {
            getSupportFragmentManager().executePendingTransactions();
            NoRootDialog dialog = new NoRootDialog();
            dialog.attachWithDefaults(this);
            dialog.show();
            // The flag is set only after show succeeds, so a failed attempt is reported, returns
            // false and may be retried later.
            showedNoRootDialog = true;
            return true;
        } catch (Exception e) {
            DebugReporter.reportException(new Throwable(
                    "Error showing noRootDialog", e));
            return false;
        }
    }

    @Override
    public String toString() {
        // Used as state detail in the log written by initFragments when startup dialogs throw.
        return "MainActivity{" +
                "isFinishing()=" + isFinishing() +
                ", getSupportFragmentManager().isDestroyed()=" + (getSupportFragmentManager() != null ? getSupportFragmentManager().isDestroyed() : "null") +
                ", checkedForRoot=" + checkedForRoot +
                ", showedNoRootDialog=" + showedNoRootDialog +
                ", checkedForLicence=" + checkedForLicence +
                ", currentFragment=" + (currentFragment != null ? currentFragment.getClass().getName() : "null") +
                '}';
    }

    /**
     * Runs the update check first. With root, it chains the dialogs: each next one is tried only
     * when showIfNeeded returns null for the one before. Without root, the no-root dialog appears
     * only if setNoRootDialogEnabled(true) was called.
     */
    private void showStartupDialogs() throws IllegalStateException {
        checkForUpdates();

        if (hasRootAccess()) {
            ConditionalOptOutDialog dialog = new ConditionalOptOutDialog();
            dialog.attachWithDefaults(this);
            dialog.setDialogId("disclaimerDialog");
            dialog.setTitleResValue(R.string.dialog_disclaimer_title);
            dialog.setMessageResValue(R.string.dialog_disclaimer_message);
            dialog.setMinDays(-1);
            dialog.setMinLaunches(-1);
            dialog.setPositiveButtonRes(R.string.dialog_disclaimer_accept,
                    null);
            dialog.setNeutralButtonRes(R.string.action_exit,
                    (dialogFragment, selectedOption) -> {
                        dialogFragment.getActivity().finish();
                    });
            dialog.setNegativeButtonWithOptOut(null, null);
            new LogBuilder("showing disclaimerDialog").print();

            // rateDialogShown is set before the rate dialog's own showIfNeeded result is known, so
            // it is tried once per process whether or not it appears.
            if (dialog.showIfNeeded() == null && !rateDialogShown) {
                rateDialogShown = true;
                dialog = new ConditionalOptOutDialog();
                dialog.attachWithDefaults(this);
                dialog.setDialogId("rateDialog");
                dialog.setTitleResValue(R.string.dialog_rate_title);
                dialog.setMessageResValue(R.string.dialog_rate_message);
                dialog.setMinDays(3);
                dialog.setMinLaunches(6);
                dialog.setPositiveButtonRes(R.string.dialog_rate_rateNow,
                        (b, selectedOption) -> {
                            FeedbackHelper.openRatingPage(b.getContext());
                        });
                new LogBuilder("showing rateDialog").print();
                if (dialog.showIfNeeded() == null) {
                    new LogBuilder("showing goProDialog").print();
                    dialog = new ConditionalOptOutDialog();
                    dialog.attachWithDefaults(this);
                    dialog.setDialogId("goProDialog");
                    dialog.setTitleResValue(R.string.dialog_pro_title);
                    dialog.setMessageResValue(R.string.dialog_pro_message);
                    dialog.setMinDays(5);
                    dialog.setMinLaunches(11);
                    dialog.setPositiveButtonRes(R.string.dialog_pro_buyNow,
                            (b, selectedOption) -> {
                                FeedbackHelper.openStorePage(
                                        b.getContext(),
                                        b.getString(R.string.app_StorePackageNamePro));
                            });
                    dialog.showIfNeeded();
                } else {
                    new LogBuilder("rateDialog shown").print();
                }
            } else {
                new LogBuilder("disclaimerDialog shown").print();
            }
        } else {
            if (noRootDialogEnabled) {
                showNoRootDialog();
            }
        }

    }

    private void checkForUpdates() {
        // Skips the request when the last stored check is 24 hours old or less; with the default
        // of 0, the first run always checks. The timestamp is written only when a newer version is
        // found, so a reply with no newer version leaves it unchanged.
        if (!MainActivity.isLicenseCheckEnabled()
                || System.currentTimeMillis()
                - Preferences.getLong("lastVersionCheck", 0) <= 24 * DateUtils.HOUR_IN_MILLIS) {
            new LogBuilder("no check for updates necessary").print();
            return;
        }
        new LogBuilder("checking for new updates...").print();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET,
                "http://updates.example/api/getLatestVersion", null,
                (response) -> {
                    new LogBuilder("response!" + response.toString()).print();
                    try {
                        // A missing or non-numeric "latestVersion" throws JSONException, which is
                        // printed; no error listener is passed for failed requests.
                        int latestVersionCode = response.getInt("latestVersion");
                        if (latestVersionCode > 2008141152) {
                            Preferences
                                    .putLong("lastVersionCheck", System.currentTimeMillis());
                            new AlertDialogFragment()
                                    .setActivity(this)
                                    .setTitleRes(R.string.dialog_newVersion)
                                    .setMessage(
                                            ResourceFormatter.format(
                                                    this,
                                                    R.string.dialog_newVersion_message,
                                                    formatVersion(2008141152),
                                                    formatVersion(latestVersionCode)))
                                    .setPositiveButtonRes(
                                            R.string.dialog_newVersion_updateNow,
                                            (b, selectedOption) -> {
                                                FeedbackHelper
                                                        .openUpdatePage(b.getContext());
                                            })
                                    .setNegativeButtonRes(
                                            R.string.action_close, null).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, null);
        new LogBuilder("waiting for response").print();
        // Each call creates a new request queue bound to this activity.
        Volley.newRequestQueue(this).add(jsObjRequest);
    }

}
