/*
 * Base for navigation drawers: onItemSelected finds the drawer layout and navigation view in the
 * fragment's host activity and hands them with the item to the subclass's
 * onNavigationItemSelected. getMenuResource names the menu the drawer shows.
 */
package com.dorvorix.appmanager.navigation;

import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.fragments.NavigationListFragment;
import com.google.android.material.navigation.NavigationView;

public abstract class DrawerNavigation {
    /**
     * @param item The menu item contained in the navigation drawer.
     *
     * @return True if the event was handled, otherwise false.
     */
    public boolean onItemSelected(NavigationListFragment sourceFragment,
                                  MenuItem item) {
        // Both views are looked up in the host activity on every selection, so the host layout
        // must contain navigationDrawerLayout and navigationView.
        DrawerLayout drawerLayout = sourceFragment.getHostActivity().findViewById(R.id.navigationDrawerLayout);
        NavigationView navigationView = sourceFragment.getHostActivity().findViewById(R.id.navigationView);
        // The subclass's return value becomes the result for the caller.
        return this.onNavigationItemSelected(drawerLayout, navigationView, sourceFragment, item);
    }

    protected abstract boolean onNavigationItemSelected(DrawerLayout drawerLayout, NavigationView navigationView,
                                                        NavigationListFragment sourceFragment, MenuItem item);

    public abstract int getMenuResource();
}
