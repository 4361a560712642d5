/*
 * Lists the installed apps that have an existing data directory and lets the user open their
 * files, logs, details or launcher entry, or delete and back them up in bulk. onCreate creates the
 * LoadAppsTask, onCreateView builds the list and its listeners, and onViewCreated starts the task
 * and binds the list. The task scans packages off the main thread, may first wait for a startup
 * ad, and collects rows into its items list. That list is shared state: the refresh and delete
 * callbacks change it and reuse it instead of building a new one. When the task finishes, the rows
 * are sorted with the comparator chosen by selectedSortId.
 */
package com.dorvorix.appmanager.fragments;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppComparator;
import com.dorvorix.appmanager.AppInfo;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.Preferences;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter;
import com.dorvorix.appmanager.gui.ads.Ads;
import com.dorvorix.appmanager.gui.dialogs.BackupAppsDialog;
import com.dorvorix.appmanager.gui.dialogs.DeleteAppsDialog;
import com.dorvorix.appmanager.gui.dialogs.NoRootDialog;
import com.dorvorix.appmanager.navigation.MainDrawerNavigation;
import com.dorvorix.appmanager.tasks.BackgroundTask;
import com.dorvorix.appmanager.utils.FeedbackHelper;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ShowAppsFragment extends NavigationListFragment {
    CustomListView appListView;
    LoadAppsTask appsLoader;
    /**
     * FilteredAppsFragment sets this from its arguments or its saved state.
     */
    boolean showOnlyFavs = false;

    /**
     * items holds every selected row. packageNames holds only the package names of rows backed by
     * AppInfo.SizeInfo.
     */
    private void showDeleteDialog(Set<IconItemAdapter.ExpandableItem> items, Set<String> packageNames) {

        DeleteAppsDialog deleteAppsDialog = new DeleteAppsDialog();
        deleteAppsDialog.show(getActivity(), packageNames);
        deleteAppsDialog.setOnDeletedCallback(() -> {
            // Drops the deleted rows from the loader's list, then onFinished(null) falls back
            // to that list and redisplays it without rescanning.
            appsLoader.items.removeAll(items);
            appsLoader.onFinished(null);
        });
        deleteAppsDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The navigation handler is installed with the "show apps" drawer entry checked.
        setNavigationHandlerAndCheck(new MainDrawerNavigation(), R.id.navShowApps);

        // Reuses the view from getView() when there is one, so the list is not inflated twice.
        appListView = (CustomListView) (getView() == null ? inflater.inflate(R.layout.fragment_show_apps, container, false) : getView());

        appListView.setOnRefreshListener(() -> {
            // Clearing the list is needed because doInBackground appends to the same list. Without
            // it, every refresh would add each app a second time.
            appsLoader.items.clear();
            appsLoader.startLoader();
        });
        appListView.setColorSchemeResources(R.color.colorPrimary, R.color.editDatabase_primary, R.color.editFile_primary, R.color.editPreferences_primary);

        // Rows backed by AppInfo.SizeInfo open that package's files. Other rows hold an int: 0
        // opens the store page and 1 opens the URL resource. Any other int does nothing.
        appListView.setOnItemClickListener((view, adapter, item, position) -> {
            Object value = ((IconItemAdapter.IconItem) item).value;
            if (value instanceof AppInfo.SizeInfo)
                showFiles(((AppInfo.SizeInfo) value).packageName);
            else {
                switch ((int) value) {
                    case 0:
                        FeedbackHelper.openStorePage(getContext(), getString(R.string.app_StorePackageNamePro));
                        break;
                    case 1:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_rootAffiliateUrl_apk))));
                        break;
                }
            }
            return true;
        });

        appListView.setSaveEnabled(true);

        return appListView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before the view exists, so the refresh listener and onViewCreated(View, Bundle) can
        // use it.
        appsLoader = new LoadAppsTask(this);
    }

    @Override
    protected String getToolbarTitle() {
        // The title names the pro version when MainActivity.canUseFeatures() is true and the free
        // version otherwise.
        return MainActivity.canUseFeatures() ?
                getString(R.string.legacy_proVersion): getString(R.string.legacy_freeVersion);
    }

    /**
     * When the license check is enabled, four drawer entries are hidden and no action mode is
     * installed. Otherwise, selecting rows starts an action mode that offers delete and backup for
     * the selection.
     */
    void configureMenu() {
        if(MainActivity.isLicenseCheckEnabled()) {
            Menu menu = ((NavigationView) getActivity().findViewById(R.id.navigationView)).getMenu();
            menu.findItem(R.id.navShowFavs).setVisible(false);
            menu.findItem(R.id.navShowBackups).setVisible(false);
            menu.findItem(R.id.navShowRecycleBin).setVisible(false);
            menu.findItem(R.id.navRate).setVisible(false);
        }
        else {
            appListView.startActionMode(R.menu.menu_show_apps_action_mode, menuItem -> {
                Set<IconItemAdapter.ExpandableItem> items = appListView.getSelection();

                // A LinkedHashSet keeps the selection order and drops repeated package names. Rows
                // without AppInfo.SizeInfo are skipped, so this set can be smaller than items.
                Set<String> packageNames = new LinkedHashSet<>();
                for(IconItemAdapter.ExpandableItem item: items) {
                    Object value = item.value;
                    if(value instanceof AppInfo.SizeInfo)
                        packageNames.add(((AppInfo.SizeInfo) value).packageName);
                }

                switch (menuItem.getItemId()) {  // Handle item selection
                    case R.id.action_delete:
                        showDeleteDialog(items, packageNames);
                        break;
                    case R.id.action_backup:
                        showBackupDialog(items, packageNames);
                        break;
                }
                return true;
            });
        }
    }

    private void showFiles(String packageName) {
        // Without root access, only the no-root dialog is shown and no fragment opens.
        if (!MainActivity.hasRootAccess()) {
            NoRootDialog noRootDialog = new NoRootDialog();
            noRootDialog.attachWithDefaults(getActivity());
            noRootDialog.show();
            return;
        }

        new LogBuilder("creating ShowFilesFragment with packageName = " + packageName).print();

        PackageFilesFragment.PackageFilesFragmentBuilder builder = PackageFilesFragment.builder();
        builder.withPackageName(packageName);
        showFragment(builder.build());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // appsLoader already exists here because onCreate creates it before any view does.
        appsLoader.execute();
        bindListView(appListView, savedInstanceState);
    }

    private class LoadAppsTask extends BackgroundTask<Void, List<IconItemAdapter.ExpandableItem>> {
        /**
         * Rows accumulate here across runs. The refresh listener clears the list and the delete
         * callback removes rows from it.
         */
        List<IconItemAdapter.ExpandableItem> items = new ArrayList<>();
        IconItemAdapter.ExpandableItem headerItem;

        public LoadAppsTask(androidx.fragment.app.Fragment fragment) {
            super(fragment);

            // This is the message shown before any ad-wait messages replace it.
            updateMessage(ShowAppsFragment.this.getString(R.string.tasks_loadingApps));
        }

        @Override
        protected void showProgressDialog() {
            super.showProgressDialog();
            appListView.setRefreshing(true);
        }

        @Override
        protected List<IconItemAdapter.ExpandableItem> doInBackground(Void... params) {
            List<PackageInfo> installedPackages = getContext().getPackageManager().getInstalledPackages(
                    PackageManager.GET_META_DATA
            );

            boolean showStartupAd = !MainActivity.hasRootAccess();
            LogBuilder log = new LogBuilder("showStartupAd = " + showStartupAd);
            log.setEnabled(false);
            log.print();
            showStartupAd = showStartupAd && !MainActivity.canUseFeatures();
            log = new LogBuilder("showStartupAd = " + showStartupAd);
            log.setEnabled(false);
            log.print();
            // lastStartupAd defaults to 0, so on the first run delta is the full current time and
            // passes the check. Otherwise at least 4 * 60 * 1000 = 240000 ms must have passed
            // since the last shown ad.
            long delta = System.currentTimeMillis() - Preferences.getLong("lastStartupAd", 0);
            showStartupAd = showStartupAd && delta > 4 * 60 * 1000;

            log = new LogBuilder("showStartupAd = " + showStartupAd);
            log.setEnabled(false);
            log.print();
            // Waits up to 500 + 2250 + 3500 + 2500 + 2800 + 3250 = 14800 ms while changing the
            // message. Because of ||, no further ad is requested once one has been shown. Only the
            // last attempt also accepts interstitial and banner ads.
            if(showStartupAd) {
                // waits for a startup ad to become ready while showing progress messages
                boolean adShown = false;
                try {
                    updateMessage(ShowAppsFragment.this.getString(R.string.showApps_firstLaunch_fp1));
                    Thread.sleep(500);
                    adShown = Ads.showReadyAd(Ads.TYPE_VIDEO);
                    Thread.sleep(2250);
                    adShown = adShown || Ads.showReadyAd(Ads.TYPE_VIDEO);
                    updateMessage(ShowAppsFragment.this.getString(R.string.showApps_firstLaunch_fp2));
                    Thread.sleep(3500);
                    adShown = adShown || Ads.showReadyAd(Ads.TYPE_VIDEO);
                    updateMessage(ShowAppsFragment.this.getString(R.string.showApps_firstLaunch_fp3));
                    Thread.sleep(2500);
                    adShown = adShown || Ads.showReadyAd(Ads.TYPE_VIDEO);
                    updateMessage(ShowAppsFragment.this.getString(R.string.showApps_firstLaunch_fp4));
                    Thread.sleep(2800);
                    adShown = adShown || Ads.showReadyAd(Ads.TYPE_VIDEO);
                    updateMessage(ShowAppsFragment.this.getString(R.string.showApps_firstLaunch_fp5));
                    Thread.sleep(3250);
                    adShown = adShown || Ads.showReadyAd(Ads.TYPE_VIDEO, Ads.TYPE_INTERSTITIAL, Ads.TYPE_BANNER);
                }
                catch (Exception e) {
                    // keeps the availability found before the interruption
                }

                // Recording the time starts the 240000 ms window that blocks the next startup ad.
                if(adShown) {
                    ((MainActivity) getActivity()).setNoRootDialogEnabled(adShown);
                    Preferences.putLong("lastStartupAd", System.currentTimeMillis());
                }
            }

            for (PackageInfo packageInfo : installedPackages) {
                // Stops the scan and returns null once the task is canceled.
                if(isCanceled()) {
                    return null;
                }

                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // The app's own package is never listed.
                if(appInfo.packageName.equals(getContext().getPackageName())) {
                    LogBuilder skipLog = new LogBuilder("skipping " + appInfo.packageName);
                    skipLog.setLevel(LogBuilder.LogLevel.VERBOSE);
                    skipLog.print();

                    continue;
                }
                // An app whose data directory is null or missing is logged and left out of the
                // list.
                boolean hasData = appInfo.dataDir != null && new File(appInfo.dataDir).exists();

                if(hasData) {
                    String label = appInfo.loadLabel(getContext().getPackageManager()).toString();

                    // An app counts as a user app only when neither FLAG_SYSTEM nor
                    // FLAG_UPDATED_SYSTEM_APP is set. An updated system app has the second flag,
                    // so it is not a user app.
                    boolean isUserApp = (appInfo.flags &
                            (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0;

                    // For example, versionName "1.2" gives "v1.2 - " followed by the package name.
                    String sub = "v" + packageInfo.versionName + " - " + appInfo.packageName;
                    Drawable drawable = appInfo.loadIcon(getContext().getPackageManager());
                    // The size is the length of the file at publicSourceDir. File.length() returns
                    // 0 when that file does not exist.
                    AppInfo.SizeInfo info = new AppInfo.SizeInfo(label,
                            packageInfo.packageName,
                            packageInfo.versionCode,
                            packageInfo.versionName,
                            packageInfo.firstInstallTime,
                            packageInfo.lastUpdateTime,
                            new File(appInfo.publicSourceDir).length(),
                            isUserApp);
                    IconItemAdapter.IconItem item = new IconItemAdapter.IconItem<>(label, sub, drawable, info);


                    if (!appInfo.packageName.equals(getContext().getPackageName())) //dont show logs for myself
                        item.addMenuAction(getContext().getString(R.string.action_showLogs), (view, clickedItem) -> {
                            if (!MainActivity.hasRootAccess()) {
                                NoRootDialog noRootDialog = new NoRootDialog();
                                noRootDialog.attachWithDefaults(getActivity());
                                noRootDialog.show();
                                return;
                            }

                            LogcatFragment.LogcatFragmentBuilder builder = LogcatFragment.builder();
                            builder.withAppPackage(appInfo.packageName);
                            BaseLogcatFragment fragment = builder.build();
                            showFragment(fragment);
                        });
                    item.addMenuAction(getContext().getString(R.string.action_appDetails), (view, clickedItem) -> {
                        final int apiLevel = Build.VERSION.SDK_INT;
                        final Intent intent = new Intent();

                        // Gingerbread and later open the system app-details screen by URI. Older
                        // levels address the settings component directly, with the extra key "pkg"
                        // on Froyo and the package name as the key otherwise.
                        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
                            getActivity().startActivity(new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + appInfo.packageName)
                            ));
                        } else {
                            final String extraKey = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : appInfo.packageName);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                            intent.putExtra(extraKey, appInfo.packageName);
                            getActivity().startActivity(intent);
                        }
                    });
                    Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    // The launch action is added only when the package has a launch intent, and
                    // that intent is captured for the click.
                    if (launchIntent != null)
                        item.addMenuAction(getContext().getString(R.string.action_launchApp), (view, clickedItem) ->
                                getActivity().startActivity(launchIntent));
                    // This action clicks the row's own view instead of opening the files screen
                    // directly.
                    item.addMenuAction(getContext().getString(R.string.action_showFiles), (view, clickedItem) ->
                            view.performClick());
                    items.add(item);
                }
                else {
                    LogBuilder skipLog = new LogBuilder("skipping " + appInfo.packageName + ", no dataDir");
                    skipLog.setLevel(LogBuilder.LogLevel.VERBOSE);
                    skipLog.print();
                }
            }
            if(headerItem != null)
                items.add(0, headerItem);
            return items;
        }

        @Override
        protected void onFinished(List<IconItemAdapter.ExpandableItem> result) {
            // The refresh indicator is stopped before the result is checked, so it also stops on
            // an empty result.
            appListView.setRefreshing(false);
            ((MainActivity) getActivity()).showNoRootDialog();

            // A null result, as passed by the delete callback, falls back to the accumulated
            // items.
            if(result == null)
                result = items;
            // An empty list is reported as an error, and the task is marked to be destroyed after
            // it completes.
            if(result == null || result.size() == 0) {
                Toast.makeText(getActivity(), R.string.tasks_error, Toast.LENGTH_SHORT).show();
                this.setDestroyAfterComplete(true);
            }
            else {
                new LogBuilder("complete with itemCount = " + result.size()).print();
                // selectedSortId indexes the list from AppComparator.getSorters().
                appListView.setItemsSorted(result, AppComparator.getSorters().get(selectedSortId));
            }

            super.onFinished(result);
        }

        @Override
        protected void onCanceled(List<IconItemAdapter.ExpandableItem> result) {
            super.onCanceled(result);
            // Cancelling the load closes the whole activity.
            getActivity().finish();
        }
    }

    private void showBackupDialog(final Set<IconItemAdapter.ExpandableItem> items, final Set<String> packageNames) {
        BackupAppsDialog backupAppsDialog = new BackupAppsDialog();
        backupAppsDialog.show(getActivity(), packageNames);

        backupAppsDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This fragment's menu is inflated before super adds its own entries.
        inflater.inflate(R.menu.menu_show_apps, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
