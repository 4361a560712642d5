/*
 * Maps each main drawer menu item to an action: opening the apps, favourites, backups or recycle
 * bin lists, the unlock pro screen or the settings screen, or the rating page.
 */
package com.dorvorix.appmanager.navigation;

import android.view.Gravity;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.fragments.InflatedUnlockProFragment;
import com.dorvorix.appmanager.fragments.NavigationListFragment;
import com.dorvorix.appmanager.fragments.RestoreAppsFragment;
import com.dorvorix.appmanager.fragments.SettingsFragment;
import com.dorvorix.appmanager.fragments.SettingsFragment2;
import com.dorvorix.appmanager.utils.FeedbackHelper;
import com.google.android.material.navigation.NavigationView;

public class MainDrawerNavigation extends DrawerNavigation {

    @Override
    public boolean onNavigationItemSelected(DrawerLayout drawerLayout, NavigationView navigationView,
                                            NavigationListFragment sourceFragment, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navShowFavs:
            case R.id.navShowApps:
                item.setChecked(true);
                drawerLayout.closeDrawer(Gravity.START,true);
                // Favourites and all apps share this case; setShowOnlyFavs is true only for
                // navShowFavs.
                sourceFragment.getHostActivity().openFragment(FilteredAppsFragment.newBuilder()
                        .setShowOnlyFavs(item.getItemId() == R.id.navShowFavs).build(), false);
                break;
            // Unlock Pro neither checks the item nor calls drawerLayout.closeDrawer, unlike the list
            // sections.
            case R.id.navUnlockPro:
                sourceFragment.getHostActivity().openFragment(InflatedUnlockProFragment.builder().build(), false);
                break;
            case R.id.navShowBackups:
            case R.id.navShowRecycleBin:
                item.setChecked(true);
                drawerLayout.closeDrawer(Gravity.START,true);
                // The same fragment serves both entries, set to read from "backups" or "trash".
                sourceFragment.getHostActivity().openFragment(RestoreAppsFragment.newBuilder().withRestoreFrom(
                        item.getItemId() == R.id.navShowBackups ? "backups" : "trash").build(), false);
                break;
            case R.id.navSettings:
                // Like Unlock Pro, Settings neither checks the item nor closes the drawer.
                SettingsFragment f = SettingsFragment2.newBuilder().build();
                sourceFragment.getHostActivity().openFragment(f, false);
                break;
            case R.id.navRate:
                FeedbackHelper.openRatingPage(sourceFragment.getContext());
                break;
        }
        // Returns false for every item, handled or not, so onItemSelected also reports false.
        return false;
    }

    @Override
    public int getMenuResource() {
        return R.menu.drawer_main;
    }
}
