/*
 * A pull-to-refresh container that builds its own RecyclerView, with a FastAdapter over an
 * IconItemAdapter whose items live in a list sorted by a comparator. Items come in through
 * setItems or setItemsSorted and then pass through filter(), which posts the work to the UI queue
 * and feeds the item filter's predicate. That predicate ANDs every AppFilter with an optional
 * case-insensitive title match, and each filter result or reset re-applies the current comparator.
 * Expansion state is saved and restored through FastAdapter bundles. startActionMode turns on
 * selection so that clicks and long clicks drive a contextual action mode.
 */
package com.dorvorix.appmanager.gui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppComparator;
import com.dorvorix.appmanager.AppFilter;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.fragments.NavigationListFragment;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IExpandable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.listeners.ItemFilterListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CustomListView extends SwipeRefreshLayout {
    RecyclerView recyclerView;
    FastAdapter fastAdapter;
    ItemAdapter itemAdapter;

    /**
     * Backing list of itemAdapter that keeps items ordered by its comparator. It starts as
     * ParentNameComparator and is replaced through setSorting or setItemsSorted.
     */
    com.mikepenz.fastadapter.utils.ComparableItemListImpl<IconItemAdapter.ExpandableItem> itemSorter;

    /**
     * The filter predicate reads this on every filter pass; while it is empty, only the title
     * search, if any, decides.
     */
    List<AppFilter> filters = new LinkedList<>();

    public CustomListView(Context context) {
        super(context);
        initRecyclerView();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRecyclerView();
    }

    /**
     * Needs recyclerView to exist already, so it runs last in initRecyclerView. The sorter is
     * built before the adapter because the adapter keeps its items in it.
     */
    private void initAdapters() {
        new LogBuilder("itemAdapter="+itemAdapter).print();
        itemSorter = new com.mikepenz.fastadapter.utils.ComparableItemListImpl<>(new AppComparator.ParentNameComparator());

        itemAdapter = new IconItemAdapter(itemSorter);
        fastAdapter = FastAdapter.with(itemAdapter);

        //configure the fastAdapter
        fastAdapter.addExtension(new com.mikepenz.fastadapter.expandable.ExpandableExtension());
        if (itemAdapter instanceof IconItemAdapter) {
            com.mikepenz.fastadapter.adapters.ItemFilter itemFilter = itemAdapter.getItemFilter();
            itemFilter.withFilterPredicate((item, constraint) -> {
                boolean result = true;
                if (!filters.isEmpty()) {
                    // Every filter is evaluated, and an item passes only if all of them accept it;
                    // for example, filters returning true and false give false.
                    for (AppFilter filter : filters) {
                        result &= filter.accepts((IconItemAdapter.ExpandableItem) item);
                    }
                }
                // The sentinel constraint means "no text search": only the AppFilters decide. Any
                // other constraint also requires the lower-cased title to contain it, lower-cased.
                return (!String.valueOf(constraint).equals("up7YEHPasjZBWvDcbQ?4+k!B")) ? (result & ((IconItemAdapter.ExpandableItem) item).title.toLowerCase().contains(String.valueOf(constraint).toLowerCase())) : result;
            });
            // Re-applying the comparator after each filter result and each reset leaves the
            // visible list in the current sort order.
            itemFilter.withItemFilterListener(new ItemFilterListener<IconItemAdapter.ExpandableItem>() {
                @Override
                public void itemsFiltered(CharSequence constraint, List<IconItemAdapter.ExpandableItem> results) {
                    itemSorter.withComparator(getSortingStrategy(), true);
                }

                @Override
                public void onReset() {
                    itemSorter.withComparator(getSortingStrategy(), true);
                }
            });
        }

        recyclerView.setAdapter(fastAdapter);
    }

    private void initRecyclerView(){
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        addView(recyclerView);

        // Pull-to-refresh stays off until setOnRefreshListener enables the layout again.
        setEnabled(false);
        setColorSchemeResources(R.color.primary,
                        R.color.editDatabase_primary,
                        R.color.editFile_primary,
                        R.color.editPreferences_primary);

        initAdapters();
    }

    public void saveState(Bundle stateOut) {
        fastAdapter.saveInstanceState(stateOut);
    }

    /**
     * Re-runs the current search so that changed items or AppFilters take effect; a null
     * constraint goes through filter(null), which falls back to the sentinel.
     */
    public void refreshFilter() {
        if (itemAdapter.getItemFilter().getConstraint() == null) filter(null);
        else filter(itemAdapter.getItemFilter().getConstraint().toString());
    }

    public void setExpandedState(Bundle savedInstanceState) {
        new LogBuilder("restore with "+(savedInstanceState == null ? "null" : NavigationListFragment.bundleToString(savedInstanceState))).print();
        fastAdapter.withSavedInstanceState(savedInstanceState);
    }

    public FastAdapter getFastAdapter() {
        return fastAdapter;
    }

    public ItemAdapter getItemAdapter() {
        return itemAdapter;
    }

    public void setFilters(List<AppFilter> filters) {
        this.filters = filters;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public Set<IconItemAdapter.ExpandableItem> getSelection() {
        return ((com.mikepenz.fastadapter.select.SelectExtension) fastAdapter.getExtension(com.mikepenz.fastadapter.select.SelectExtension.class)).getSelectedItems();
    }

    public void setItems(List<IconItemAdapter.ExpandableItem> items) {
        setItemsSorted(items, null);
    }

    public void removeItems(Set<IconItemAdapter.ExpandableItem> items) {
        // Each item's adapter position is looked up just before its own removal, so earlier
        // removals do not leave stale positions for later ones.
        for (IconItemAdapter.ExpandableItem item : items) itemAdapter.getItemFilter().remove(itemAdapter.getAdapterPosition(item));
    }

    public void setOnItemClickListener(com.mikepenz.fastadapter.listeners.OnClickListener onItemClickReceiver) {
        // Passes the click on only when there is no select extension or nothing is selected; while
        // a selection exists it returns false without calling the receiver.
        fastAdapter.withOnClickListener((com.mikepenz.fastadapter.listeners.OnClickListener<IItem>) (view, adapter, item, position) -> {
            return ((fastAdapter.getExtension(com.mikepenz.fastadapter.select.SelectExtension.class) == null) || fastAdapter.getSelections().size() <= 0)
                    && onItemClickReceiver.onClick(view, adapter, item, position);
        });
    }

    @Override
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        super.setOnRefreshListener(onRefreshListener);
        // The constructor disabled the layout, so setting a listener is what makes the swipe
        // gesture active.
        setEnabled(true);
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener);
    }

    public Comparator getSortingStrategy() {
        return itemSorter.getComparator();
    }

    /**
     * The key is "bundle_expanded" plus postfix, so postfix "_apps" gives "bundle_expanded_apps".
     * Items A (id 1, expanded, with expanded child B id 2) and C (collapsed) yield ["1", "2"], and
     * A and B end up collapsed.
     */
    public static Bundle saveExpandedState(List<IconItemAdapter.ExpandableItem> items, String postfix) {
        Bundle bundle = new Bundle();
        ArrayList<String> expanded = collectExpandedIds(items);

        bundle.putStringArrayList("bundle_expanded" + postfix, expanded);
        return bundle;
    }

    /**
     * Depth-first walk: a recorded item's id comes before its descendants' ids. Children are
     * visited only below items whose isExpanded() is true. withIsExpanded(false) is called on each recorded item after
     * its children are collected, so saving changes the items.
     */
    private static ArrayList<String> collectExpandedIds(List<IconItemAdapter.ExpandableItem> items) {
        ArrayList<String> expanded = new ArrayList<>();
        for (IItem item : items) {
            if (item instanceof IExpandable) {
                IExpandable expandable = (IExpandable) item;
                if (expandable.isExpanded()) {
                    expanded.add(String.valueOf(item.getIdentifier()));
                    expanded.addAll(collectExpandedIds(expandable.getSubItems()));
                    expandable.withIsExpanded(false);
                }
            }
        }
        return expanded;
    }

    public void setSorting(Comparator<IconItemAdapter.ExpandableItem> sortingStrategy) {
        itemSorter.withComparator(sortingStrategy, true);
    }

    /**
     * A null comparator keeps the current one. When AppFilters are set, the new list goes through
     * refreshFilter so they apply to it; otherwise the adapter is only told that the data changed.
     */
    public void setItemsSorted(List<IconItemAdapter.ExpandableItem> items, Comparator<IconItemAdapter.ExpandableItem> sortingStrategy) {
        if (sortingStrategy != null) itemSorter.withComparator(sortingStrategy);
        itemAdapter.setNewList(items);
        if (filters != null && !filters.isEmpty()) {
            refreshFilter();
        } else fastAdapter.notifyAdapterDataSetChanged();
    }

    public void filter(String search) {
        new LogBuilder("filter with search="+search).print();

        // Posting defers the work to the view's message queue, so filtering runs on the UI thread
        // after this call returns.
        post(() -> {
            // A null or empty search falls back to the sentinel, so only the AppFilters decide.
            if (search != null && search.length() != 0) {
                itemAdapter.filter(search);
                itemSorter.withComparator(getSortingStrategy(), true);
            } else itemAdapter.filter("up7YEHPasjZBWvDcbQ?4+k!B");
        });
    }

    /**
     * Turns on multi-selection with selection by long click, and routes clicks through an
     * ActionModeHelper that shows the given menu.
     */
    public void startActionMode(int menuResId, ActionMenuView.OnMenuItemClickListener menuClick) {
        androidx.appcompat.view.ActionMode.Callback callback = new androidx.appcompat.view.ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionMode, MenuItem item) {
                // After any menu click, finish() is called on the mode whatever the handler returned.
                boolean result = menuClick.onMenuItemClick(item);
                actionMode.finish();
                return result;
            }

            @Override
            public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed.
                return false;
            }

            @Override
            public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                // Returning true lets the action mode start.
                return true;
            }

            @Override
            public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            }
        };

        // Before the helper: its constructor needs the select extension that this adds.
        fastAdapter.withSelectable(true);
        com.mikepenz.fastadapter_extensions.ActionModeHelper actionModeHelper = new com.mikepenz.fastadapter_extensions.ActionModeHelper<>(fastAdapter,
                menuResId, callback);
        // The title reads as the selected count over the total counted by SubItemUtil, for example
        // "3/12".
        actionModeHelper.withTitleProvider(count -> count + "/" + com.mikepenz.fastadapter_extensions.utilities.SubItemUtil.countItems(itemAdapter, false));
        fastAdapter.withMultiSelect(true);
        fastAdapter.withSelectOnLongClick(true);
        fastAdapter.withOnPreClickListener((v, adapter, item, position) -> {
            // A null from the helper becomes false, which lets the click go on to the other
            // listeners.
            Boolean res = actionModeHelper.onClick(item);
            return res != null ? res : false;
        });
        fastAdapter.withOnLongClickListener((com.mikepenz.fastadapter.listeners.OnLongClickListener<IItem>) (view, vAdapter, item, position) -> {
            // The view's context must be a MainActivity. The result is true when the helper
            // returned an action mode.
            boolean toggled = actionModeHelper.onLongClick((MainActivity) view.getContext(), position) != null;
            return toggled;
        });
    }

    public void scrollToEnd(boolean smooth) {
        // Targets the last adapter position, computed as the item count minus one.
        if (smooth) recyclerView.smoothScrollToPosition(itemAdapter.getAdapterItemCount() - 1);
        else recyclerView.scrollToPosition(itemAdapter.getAdapterItemCount() - 1);
    }
}
