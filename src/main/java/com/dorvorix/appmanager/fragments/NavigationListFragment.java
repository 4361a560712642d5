/*
 * Base fragment for MainActivity screens that may host a CustomListView with search, sort and
 * filter menus and a drawer menu. searchQuery, selectedFilterIds, selectedSortId and listState
 * carry the list's display settings across lifecycle calls. onPause writes the scroll position
 * into listState; onResume reapplies the filters and then restores it; bindListView re-expands
 * saved items. The options menu callbacks update the same fields, and applyFilters turns the id
 * set into AppFilter objects. setNavigationHandlerAndCheck rebuilds the drawer menu, and
 * setArguments can re-run an injection method found by reflection once onCreate has finished.
 */
package com.dorvorix.appmanager.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppComparator;
import com.dorvorix.appmanager.AppFilter;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter;
import com.dorvorix.appmanager.navigation.DrawerNavigation;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class NavigationListFragment extends Fragment {
    /**
     * Becomes true only at the end of onCreate(). Before that, setArguments() never re-runs argument injection.
     */
    private boolean reinjectArgs = false;

    /**
     * Last submitted search text; null means no text filter. setupSearch puts a non-empty value
     * back into the search view.
     */
    public String searchQuery;
    /**
     * Ids of filter menu items that are unchecked. applyFilters activates exactly the AppFilter
     * entries whose keys are in this set.
     */
    public HashSet<Integer> selectedFilterIds = new HashSet<>();
    /**
     * Menu item id of the chosen sort, also used as the key into AppComparator.getSorters().
     */
    public int selectedSortId = R.id.action_sort_byName;
    public CustomListView listView;
    /**
     * Holds the layout manager state under "listState" and whatever listView.saveState adds.
     * bindListView reads "bundle_expanded" from it when no saved instance bundle is given.
     */
    public Bundle listState = new Bundle();
    /**
     * Cleared by setupSearch when the menu has no search item; applyFilters then returns at once.
     */
    public boolean searchAvailable = true;
    DrawerNavigation navigationHandler;

    public NavigationListFragment() {
    }

    /**
     * Builds debug text of each entry as [key]=[value](type) followed by ", ". A bundle holding
     * "a" mapped to 1 gives "[a]=[1](Integer), ". A null bundle gives "null", and an empty one
     * gives an empty string.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder builder = new StringBuilder();
        if (bundle == null) {
            builder.append("null");
        } else {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                builder.append("[").append(key).append("]=[").append(value).append("](").append(value != null ? value.getClass().getSimpleName() : "null").append("), ");
            }
        }
        return builder.toString();
    }

    /**
     * Stores the layout manager state under "listState" plus the list view's own state in
     * listState, which onResume() reads back. Does nothing until a list is bound.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (listView != null) {
            // save listState
            Parcelable recyclerViewState = listView.getRecyclerView().getLayoutManager().onSaveInstanceState();
            listState.putParcelable("listState", recyclerViewState);
            listView.saveState(listState);
            new LogBuilder("listState=" + bundleToString(listState)).print();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
            // Filtering runs first, so the restored scroll position applies to the filtered rows.
            applyFilters();

            // restore listState
            if (listState.containsKey("listState")) {
                Parcelable recyclerViewState = listState.getParcelable("listState");
                listView.getRecyclerView().getLayoutManager().onRestoreInstanceState(recyclerViewState);
                listView.setExpandedState(listState);
                new LogBuilder("restore listState=" + bundleToString(listState)).print();
            }
        }
    }

    public NavigationListFragment setNavigationHandler(DrawerNavigation handler) {
        return setNavigationHandlerAndCheck(handler, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists. It colours the action bar with getPrimaryColor() and
        // titles it with getToolbarTitle(), which subclasses may override.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getPrimaryColor()));
        getSupportActionBar().setTitle(getToolbarTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchQuery = null;
        // Each new instance starts with the drawer menu cleared and locked until a handler is set.
        // setHasOptionsMenu makes onCreateOptionsMenu run for this fragment.
        setNavigationHandler(null);
        setHasOptionsMenu(true);
        // Set last, so arguments set during creation never trigger reinjection.
        reinjectArgs = true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (listView != null) {
            // Rebinding re-expands items from the framework's saved bundle if there is one, or
            // else from listState.
            bindListView(listView, savedInstanceState);
        }
    }

    protected void applyFilters() {
        if (!searchAvailable) return;
        List<AppFilter> activeFilters = new LinkedList<>();
        // Walks the AppFilter registry by index: keyAt gives the id and get fetches that filter.
        // With keys {10, 20} and selectedFilterIds {20}, only the filter stored under 20 becomes
        // active.
        for (int i = 0; i < AppFilter.getFilters().size(); i++) {
            int id = AppFilter.getFilters().keyAt(i);
            AppFilter filter = AppFilter.getFilters().get(id);
            if (selectedFilterIds.contains(id)) {
                activeFilters.add(filter);
            }
        }

        // setFilters replaces the active set before filter reapplies the current search text,
        // which may be null.
        listView.setFilters(activeFilters);
        listView.filter(searchQuery);
    }

    protected int getPrimaryColor() {
        return ContextCompat.getColor(getContext(), R.color.primary);
    }

    public MainActivity getHostActivity() {
        // getActivity() is null before the fragment is attached, so this then returns null.
        return (MainActivity) this.getActivity();
    }

    protected androidx.appcompat.app.ActionBar getSupportActionBar() {
        return getHostActivity().getSupportActionBar();
    }

    public boolean hasNavigationHandler() {
        return navigationHandler != null;
    }

    @Override
    public void setArguments(Bundle args) {
        // Captured before super.setArguments so the comparison is against the previous arguments.
        Bundle oldArgs = getArguments();
        super.setArguments(args);
        // re-run the generated argument injection when different arguments are set
        if (reinjectArgs && args != null && !args.equals(oldArgs)) {
            new LogBuilder("re-injecting fragment fragment arguments with args = " + args).print();
            try {
                // getDeclaredMethod searches only the runtime class, not its superclasses. Any
                // failure, including a missing method, is caught and ignored.
                Method injectFragmentArguments_ = getClass().getDeclaredMethod("injectFragmentArguments_");
                injectFragmentArguments_.setAccessible(true);
                injectFragmentArguments_.invoke(this);
            } catch (Exception ignored) {
            }
        }
    }

    protected String getToolbarTitle() {
        return "";
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " (args = " + getArguments() + ")";
    }

    public NavigationListFragment setNavigationHandlerAndCheck(DrawerNavigation handler, int checkedItemId) {
        this.navigationHandler = handler;

        // The drawer is locked and its menu cleared first, so a null handler leaves an empty,
        // locked drawer.
        getHostActivity().setDrawerEnabled(false);
        NavigationView navigationView = getHostActivity().findViewById(R.id.navigationView);
        navigationView.getMenu().clear();
        // The lambda reads the field when a click happens, so it always calls the handler set
        // last.
        navigationView.setNavigationItemSelectedListener(menuItem -> navigationHandler.onItemSelected(NavigationListFragment.this, menuItem));
        if (handler != null) {
            navigationView.inflateMenu(handler.getMenuResource());
            // The drawer is unlocked only while a handler is set.
            getHostActivity().setDrawerEnabled(true);
        }

        navigationView.setCheckedItem(checkedItemId);
        // Refreshed after the drawer state changes so the toolbar icon can follow it.
        getHostActivity().updateNavigationIcon();
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView != null) {
            // Only the list view's own state goes into the framework bundle here; listState itself
            // is written by the injectable subclass.
            listView.saveState(outState);
        }
    }

    public boolean handleBackPress() {
        // By default the back press is not consumed; subclasses override this to handle it.
        return false;
    }

    protected void showFragment(Fragment fragment) {
        getHostActivity().showFragment(fragment);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // make menu icons visible through the hidden MenuBuilder setter
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception ignored) {
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The search item is consumed here; its SearchView handles the query itself.
            return true;
        }
        switch (item.getGroupId()) {
            // Sort items share one group. Checking one stores its id and applies the comparator
            // registered under that id.
            case R.id.action_sort:
                item.setChecked(true);
                selectedSortId = item.getItemId();
                listView.setSorting(AppComparator.getSorters().get(selectedSortId));
                break;
            case R.id.action_filter:
                // Toggles the item: a now-checked item leaves the set and a now-unchecked one
                // joins it. The set therefore holds unchecked filters, and applyFilters activates
                // those.
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    selectedFilterIds.remove(item.getItemId());
                } else {
                    selectedFilterIds.add(item.getItemId());
                }

                applyFilters();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (listView != null) {
            setupSearch(menu, listView, R.id.action_search);

            // The menu is rebuilt from the fields so checks survive recreation. Ids in
            // selectedFilterIds are shown unchecked, matching onOptionsItemSelected.
            menu.findItem(selectedSortId).setChecked(true);
            for (Integer filterId : selectedFilterIds) {
                menu.findItem(filterId).setChecked(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void bindListView(CustomListView listView, Bundle savedInstanceState) {
        this.listView = listView;

        // Prefers the framework bundle and falls back to listState.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : listState;
        if (bundle == null) return;

        com.mikepenz.fastadapter.expandable.ExpandableExtension expandableExtension = (com.mikepenz.fastadapter.expandable.ExpandableExtension) this.listView.getFastAdapter().getExtension(com.mikepenz.fastadapter.expandable.ExpandableExtension.class);
        ArrayList<String> expanded = bundle.getStringArrayList("bundle_expanded");
        // Expanding inserts child rows, so total is re-read after each expand and the loop goes on
        // into them. With 3 items, expanding position 0 with two children makes total 5, and
        // positions 1 and 2 are then those children. Items are matched by their identifier turned
        // into a string.
        for (int pos = 0, total = this.listView.getFastAdapter().getItemCount(); pos < total; pos++) {
            IconItemAdapter.ExpandableItem item = (IconItemAdapter.ExpandableItem) this.listView.getFastAdapter().getItem(pos);

            String id = String.valueOf(item.getIdentifier());
            if (expanded == null || !expanded.contains(id)) continue;
            new LogBuilder("item with id = " + id + " at position = " + pos + ":: " + item.title + " is expanded.").print();
            expandableExtension.expand(pos);
            total = this.listView.getFastAdapter().getItemCount();
        }
        if (listState != null) {
            // The scroll position always comes from listState, even when bundle is the framework's
            // saved state.
            Parcelable recyclerViewState = listState.getParcelable("listState");
            this.listView.getRecyclerView().getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
        new LogBuilder("listState=" + bundleToString(bundle)).print();
    }

    protected void setupSearch(Menu menu, final CustomListView listView, int searchItemResId) {
        final MenuItem searchItem = menu.findItem(searchItemResId);
        if (searchItem == null) {
            // Without a search item, searching is marked unavailable, which also stops
            // applyFilters from running.
            searchAvailable = false;
            return;
        }
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) this.getContext().getSystemService(Context.SEARCH_SERVICE);
        // Connects the search view to the searchable configuration of the host activity's
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                NavigationListFragment.this.searchQuery = query;
                listView.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; only a submitted query updates searchQuery and
                // filters the list.
                return false;
            }
        });

        if (!TextUtils.isEmpty(searchQuery)) {
            final String query = this.searchQuery;
            // Posted so the menu's view exists before it is expanded. setQuery with submit false
            // does not fire onQueryTextSubmit again, and clearFocus leaves the field without
            // focus.
            searchView.post(() -> {
                searchItem.expandActionView();
                searchView.setQuery(query, false);
                searchView.clearFocus();
            });
        }
        // Refiltered with or without a query, so edited rows are drawn again.
        listView.refreshFilter();
    }
}
