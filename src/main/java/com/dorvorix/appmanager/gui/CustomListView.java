package com.dorvorix.appmanager.gui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.e;
import androidx.swiperefreshlayout.a.c_2;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppComparator;
import com.dorvorix.appmanager.AppFilter;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.fragments.NavigationListFragment;
import com.mikepenz.fastadapter.b_2;
import com.mikepenz.fastadapter.g;
import com.mikepenz.fastadapter.l;
import com.mikepenz.fastadapter.r.a_2;
import com.mikepenz.fastadapter.t.d;
import com.mikepenz.fastadapter.t.h;
import com.mikepenz.fastadapter.t.k;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Pull-to-refresh container that builds its own RecyclerView in code. Refresh stays disabled until
 * a refresh listener is set.
 */
public class CustomListView extends c_2 {
    RecyclerView recyclerView;
    b_2 fastAdapter;
    a_2 itemAdapter;

    com.mikepenz.fastadapter.v.b_2<IconItemAdapter.ExpandableItem> itemSorter;

    /**
     * Every AppFilter must match for an item to pass. An empty list lets every item through.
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
     * recyclerView must already exist, since the finished adapter is attached to it at the end.
     * That is why this runs last in initRecyclerView.
     */
    private void initAdapters() {
        new LogBuilder("itemAdapter="+itemAdapter).print();
        itemSorter = new com.mikepenz.fastadapter.v.b_2<>(new AppComparator.ParentNameComparator());

        // The sorter is created first because the item adapter takes it in its constructor.
        itemAdapter = new IconItemAdapter(itemSorter);
        fastAdapter = b_2.a(itemAdapter);

        //configure the fastAdapter
        fastAdapter.a(new com.mikepenz.fastadapter.expandable.a_2());
        if (itemAdapter instanceof IconItemAdapter) {
            com.mikepenz.fastadapter.r.b_2 filterAdapter = itemAdapter.f();
            filterAdapter.a((item, constraint) -> {
                boolean result = true;
                if (!filters.isEmpty()) {
                    for (AppFilter filter : filters) {
                        result &= filter.matches((IconItemAdapter.ExpandableItem) item);
                    }
                }
                // The sentinel constraint means "no text search": only the AppFilters decide. Any
                // other constraint also requires the lower-cased title to contain it.
                return (!String.valueOf(constraint).equals("up7YEHPasjZBWvDcbQ?4+k!B")) ? (result & ((IconItemAdapter.ExpandableItem) item).title.toLowerCase().contains(String.valueOf(constraint))) : result;
            });
            // Both callbacks re-apply the current comparator, so filtered results keep the active
            // sort order.
            filterAdapter.a(new d<IconItemAdapter.ExpandableItem>() {
                @Override
                public void a(CharSequence constraint, List<IconItemAdapter.ExpandableItem> results) {
                    itemSorter.a(getSortingStrategy(), true);
                }

                @Override
                public void a() {
                    itemSorter.a(getSortingStrategy(), true);
                }
            });
        }

        recyclerView.setAdapter(fastAdapter);
    }

    private void initRecyclerView(){
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new RecyclerView.p(RecyclerView.p.MATCH_PARENT, RecyclerView.p.MATCH_PARENT));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new e());
        addView(recyclerView);

        // Disabled here and enabled only in setOnRefreshListener, so the gesture does nothing
        // without a listener.
        setEnabled(false);
        setColorSchemeResources(R.color.primary,
                        R.color.editDatabase_primary,
                        R.color.editFile_primary,
                        R.color.editPreferences_primary);

        initAdapters();
    }

    public void saveState(Bundle stateOut) {
        fastAdapter.a(stateOut);
    }

    public void refreshFilter() {
        // A null constraint goes to filter(null), which applies the AppFilters alone.
        if (itemAdapter.f().a() == null) filter(null);
        else filter(itemAdapter.f().a().toString());
    }

    public void restoreState(Bundle savedInstanceState) {
        new LogBuilder("restore with "+(savedInstanceState == null ? "null" : NavigationListFragment.bundleToString(savedInstanceState))).print();
        fastAdapter.b(savedInstanceState);
    }

    public b_2 getFastAdapter() {
        return fastAdapter;
    }

    public a_2 getItemAdapter() {
        return itemAdapter;
    }

    public void setFilters(List<AppFilter> filters) {
        this.filters = filters;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public Set<IconItemAdapter.ExpandableItem> getSelection() {
        return ((com.mikepenz.fastadapter.u.a_2) fastAdapter.a(com.mikepenz.fastadapter.u.a_2.class)).d();
    }

    public void setItems(List<IconItemAdapter.ExpandableItem> items) {
        // A null comparator keeps the current sorting strategy.
        setItemsSorted(items, null);
    }

    public void onSelectionChanged(Set<IconItemAdapter.ExpandableItem> newSelection) {

    }

    public void setOnItemClickListener(h onItemClickReceiver) {
        fastAdapter.a((h<l>) (view, adapter, item, position) -> {
            // The click receiver is never called when this guard fails, and the click then returns
            // false.
            return ((fastAdapter.a(com.mikepenz.fastadapter.u.a_2.class) == null) || fastAdapter.i().size() <= 0)
                    && onItemClickReceiver.a(view, adapter, item, position);
        });
    }

    @Override
    public void setOnRefreshListener(c_2.j onRefreshListener) {
        super.setOnRefreshListener(onRefreshListener);
        setEnabled(true);
    }

    public void setOnScrollListener(RecyclerView.t onScrollListener) {
        recyclerView.a(onScrollListener);
    }

    public Comparator getSortingStrategy() {
        return itemSorter.c();
    }

    /**
     * The postfix lets several lists store their ids in one Bundle under distinct keys.
     */
    public static Bundle saveExpandedState(List<IconItemAdapter.ExpandableItem> items, String postfix) {
        Bundle bundle = new Bundle();
        ArrayList<String> expanded = collectExpandedIds(items);

        bundle.putStringArrayList("bundle_expanded" + postfix, expanded);
        return bundle;
    }

    /**
     * Depth-first walk: a recorded item's id comes before its descendants' ids. Children are
     * visited only below items whose a() is true. b(false) is called on each recorded item after
     * its children are collected, so saving changes the items.
     */
    private static ArrayList<String> collectExpandedIds(List<IconItemAdapter.ExpandableItem> items) {
        ArrayList<String> expanded = new ArrayList<>();
        for (l item : items) {
            if (item instanceof g) {
                g i = (g) item;
                if (i.a()) {
                    expanded.add(String.valueOf(item.d()));
                    expanded.addAll(collectExpandedIds(i.i()));
                    i.b(false);
                }
            }
        }
        return expanded;
    }

    public void setSorting(Comparator<IconItemAdapter.ExpandableItem> sortingStrategy) {
        itemSorter.a(sortingStrategy, true);
    }

    public void setItemsSorted(List<IconItemAdapter.ExpandableItem> items, Comparator<IconItemAdapter.ExpandableItem> sortingStrategy) {
        // The comparator is set before the items are handed over. With filters present, the
        // refilter path takes over the update.
        if (sortingStrategy != null) itemSorter.a(sortingStrategy);
        itemAdapter.d(items);
        if (filters != null && !filters.isEmpty()) {
            refreshFilter();
        } else fastAdapter.k();
    }

    public void filter(String search) {
        new LogBuilder("filter with search="+search).print();

        // Posted, so the filter runs later on the UI thread while the log line runs at once. Null
        // and empty searches both fall back to the sentinel.
        post(() -> {
            if (search != null && search.length() != 0) {
                itemAdapter.a(search);
                itemSorter.a(getSortingStrategy(), true);
            } else itemAdapter.a("up7YEHPasjZBWvDcbQ?4+k!B");
        });
    }

    public void startActionMode(int menuResId, ActionMenuView.e menuClick) {
        androidx.appcompat.d.b_2.a_2 callback = new androidx.appcompat.d.b_2.a_2() {
            @Override
            public boolean a(androidx.appcompat.d.b_2 actionMode, MenuItem item) {
                // After any menu click, a() is called on the mode whatever the handler returned.
                boolean result = menuClick.onMenuItemClick(item);
                actionMode.a();
                return result;
            }

            @Override
            public boolean a(androidx.appcompat.d.b_2 mode, Menu menu) {
                return false;
            }

            @Override
            public boolean b(androidx.appcompat.d.b_2 mode, Menu menu) {
                return true;
            }

            @Override
            public void a(androidx.appcompat.d.b_2 arg0) {
            }
        };

        b.c.a.a_2 mActionMode = new b.c.a.a_2<>(fastAdapter,
                menuResId, callback);
        // Title shows the count over the total, e.g. 3 selected of 12 gives "3/12".
        mActionMode.a(count -> count + "/" + b.c.a.b.a_2.a(itemAdapter, false));
        fastAdapter.b(true);
        fastAdapter.d(true);
        fastAdapter.c(true);
        fastAdapter.b((v, adapter, item, position) -> {
            Boolean res = mActionMode.a(item);
            // A null answer from the action mode counts as unhandled.
            return res != null ? res : false;
        });
        fastAdapter.a((k<l>) (view, vAdapter, item, position) -> {
            // Assumes the row's context is a MainActivity; any other context throws
            // ClassCastException.
            boolean toggled = mActionMode.a((MainActivity) view.getContext(), position) != null;
            return toggled;
        });
    }

    public void scrollToEnd(boolean smooth) {
        if (smooth) recyclerView.j(itemAdapter.c() - 1);
        else recyclerView.i(itemAdapter.c() - 1);
    }
}
