/*
 * Lists app backups from one folder under the app's external files directory and lets the user
 * restore or delete them. loadItems gets backups grouped by package from BackupManager and
 * rebuilds the whole list. The trash folder gets one row per package; any other folder gets a
 * group row with one child per backup. Backups whose files are missing are deleted along the way.
 * onCreateView sets up the list and an action mode whose delete and restore actions collect the
 * selected backups. Deleting always reloads the list; restoring reloads it only for the trash.
 */
package com.dorvorix.appmanager.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppInfo;
import com.dorvorix.appmanager.BackupManager;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter.ExpandableItem;
import com.dorvorix.appmanager.gui.IconItemAdapter.IconItem;
import com.dorvorix.appmanager.gui.dialogs.AlertDialogFragment;
import com.dorvorix.appmanager.gui.dialogs.RestoreAppsDialog;
import com.dorvorix.appmanager.navigation.MainDrawerNavigation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RestoreAppsListFragment extends NavigationListFragment {
    /**
     * Replaced on every loadItems call.
     */
    List<ExpandableItem> items = new ArrayList<>();

    /**
     * Folder name and display mode at once; "trash" selects the flat single-row layout. It must be
     * set before the view is created.
     */
    String restoreFrom = "trash";

    CustomListView backupListView;

    private void loadItems() {
        items = new ArrayList<>();

        // Folder the backup icons are read from.
        String filePath = getContext().getExternalFilesDir(null)+"/" + restoreFrom + "/";

        new LogBuilder("reading restorable apps").print();

        // Identifiers start at 1 and are shared by group and child rows, so they are unique within
        // one load.
        AtomicInteger nextId = new AtomicInteger(1);
        Map<String, List<AppInfo.AppBackup>> backupsByPackage = BackupManager.loadBackups(getContext(), restoreFrom);
        for (Map.Entry<String, List<AppInfo.AppBackup>> e : backupsByPackage.entrySet()) {
            new LogBuilder("Found " + e.getValue().size() + " backup entries for " + e.getKey()).print();
            // An app whose backups were all pruned as incomplete has nothing left to show.
            if (e.getValue().isEmpty()) continue;
            if ("trash".equals(restoreFrom)) {
                //This is for the trash
                AppInfo.AppBackup backup = e.getValue().get(e.getValue().size() - 1);

                // A backup whose files are gone is deleted instead of listed.
                if (BackupManager.hasBackupFiles(getContext(), restoreFrom, backup)) {
                    ExpandableItem item = new IconItem<>(backup.label,
                            getString(R.string.restoreApps_list_trash_item_description,
                                    SimpleDateFormat.getDateTimeInstance(
                                            SimpleDateFormat.SHORT, SimpleDateFormat.SHORT
                                    ).format(new Date(backup.backupTime)),
                                    backup.versionName,
                                    BackupManager.formatBackupSize(
                                        getContext(), restoreFrom,backup
                                    )),
                            new BitmapDrawable(getResources(), new File(filePath, BackupManager.getIconFileName(backup)).getAbsolutePath()),
                            backup
                    );
                    item.withIdentifier(nextId.getAndIncrement());

                    items.add(item);
                } else {
                    BackupManager.deleteBackup(getContext(), restoreFrom, backup);
                }
            } else {
                // This is for all other lists

                AppInfo.AppBackup backup = new AppInfo.AppBackup(e.getValue().get(0));

                // The description shows the package name and the number of loaded entries; the
                // icon is read from the package name plus ".png".
                ExpandableItem parent = new IconItem<>(
                        backup.label,
                        getString(R.string.restoreApps_list_group_description,
                                e.getValue().get(0).packageName,
                                e.getValue().size()),
                        new BitmapDrawable(getResources(), filePath+backup.packageName+".png"),
                        backup
                );
                parent.withIdentifier(nextId.getAndIncrement());

                List<ExpandableItem> subItems = new LinkedList<>();
                // Example: three backups with times 100, 300 and 200, all with files, give group
                // id 1, child ids 2, 3 and 4, and a group time of 300. A child whose files are
                // missing is deleted and gets no id.
                for (AppInfo.AppBackup b : e.getValue()) {
                    if (BackupManager.hasBackupFiles(getContext(), restoreFrom, b)) {
                        backup.backupTime = Math.max(backup.backupTime, b.backupTime);
                        // The third text names the backed-up parts: APP_DATA, APP, or data for any
                        // other type.
                        ExpandableItem item = new IconItem<>(
                                getString(R.string.restoreApps_list_backups_subItem_title, SimpleDateFormat.getDateTimeInstance(
                                        SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM
                                ).format(new Date(b.backupTime))),
                                getString(R.string.restoreApps_list_backups_subItem_description, b.versionName, BackupManager.formatBackupSize(getContext(), restoreFrom, b)),
                                b.type == AppInfo.AppBackup.BackupType.APP_DATA ?
                                        getString(R.string.restoreApps_list_backupComponents_appData) :
                                        b.type == AppInfo.AppBackup.BackupType.APP ?
                                                getString(R.string.restoreApps_list_backupComponents_app) :
                                                getString(R.string.restoreApps_list_backupComponents_data),
                                b
                        );
                        item.withIdentifier(nextId.getAndIncrement());

                        subItems.add(item);
                    } else {
                        BackupManager.deleteBackup(getContext(), restoreFrom, b);
                    }
                }
                parent.withSubItems(subItems);

                items.add(parent);
            }
        }

        // Replaces the whole list shown.
        backupListView.setItems(items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // "backups" checks the backups drawer entry; every other folder checks the recycle bin
        // entry.
        setNavigationHandlerAndCheck(new MainDrawerNavigation(), restoreFrom.equals("backups") ? R.id.navShowBackups : R.id.navShowRecycleBin);

        backupListView = (CustomListView) inflater.inflate(R.layout.fragment_show_apps, container, false);

        backupListView.setOnItemClickListener((v, adapter, item, position) -> {
            return true;
        });
        backupListView.setSaveEnabled(true);
        backupListView.startActionMode(R.menu.menu_restore_apps_action_mode, (menuItem) -> {
                    Set<ExpandableItem> selection = backupListView.getSelection();
                    // LinkedHashSet keeps selection order and drops duplicates. Only items whose
                    // value is an AppBackup are collected, and group rows carry one too.
                    Set<AppInfo.AppBackup> backups = new LinkedHashSet<>();
                    for (ExpandableItem<AppInfo.AppBackup> e : selection) {
                        if (e.value instanceof AppInfo.AppBackup) {
                            backups.add(e.value);
                        }
                    }

                    switch (menuItem.getItemId()) {
                        case R.id.action_delete:
                            deleteSelected(selection, backups);
                            break;
                        case R.id.action_restore:
                            restoreSelected(selection, backups);
                            break;
                    }

                    return true;
        });

        return backupListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void restoreSelected(Set<ExpandableItem> selection, Set<AppInfo.AppBackup> backups) {
        RestoreAppsDialog dialog = new RestoreAppsDialog();
        dialog.show(getActivity(), backups);
        dialog.setFolder(restoreFrom);
        dialog.setOnDoneListener(() -> {
            // Only the trash list is reloaded when the restore dialog finishes.
            if (restoreFrom.equals("trash")) {
                loadItems();
            }
        });
        dialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Items are loaded first, then the list and the saved state go to bindListView.
        loadItems();
        bindListView(backupListView, savedInstanceState);
    }

    private void deleteSelected(Set<ExpandableItem> selection, Set<AppInfo.AppBackup> backups) {
        new AlertDialogFragment()
                .setActivity(getActivity())
                .setTitleRes(R.string.dialog_deleteBackups_title)
                .setMessage(getString(R.string.dialog_deleteBackups_message, backups.size()))
                .setPositiveButtonRes(R.string.action_yes, (d, which) -> {
                    // The confirmation states how many backups are affected; Yes deletes each one
                    // and then rebuilds the list.
                    for (AppInfo.AppBackup b : backups) {
                        BackupManager.deleteBackup(getContext(), restoreFrom, b);
                    }
                    loadItems();
                })
                .setNegativeButtonRes(R.string.action_cancel, (AlertDialogFragment.ClickListener) null)
                .show();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_restore_apps, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
