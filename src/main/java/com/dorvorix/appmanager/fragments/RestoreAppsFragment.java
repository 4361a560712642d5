/*
 * Restore screen whose source folder comes from its fragment arguments. The builder stores the
 * folder name under "restoreFromType". onCreate makes binder the current InjectionRegistry, reads
 * that argument into restoreFrom, restores search, filter, sort and list state from a saved
 * bundle, and then puts the previous registry back. onSaveInstanceState writes those four values
 * under the keys restoreState reads. onViewCreated calls binder.injectAll after the parent has
 * built and loaded its list.
 */
package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.base.BundledComponent;
import app.ui.inject.InjectionRegistry;
import app.ui.inject.ViewFinder;

import java.util.HashSet;

public final class RestoreAppsFragment extends RestoreAppsListFragment implements ViewFinder {

    public static class RestoreAppsFragmentBuilder extends BundledComponent<RestoreAppsFragmentBuilder, RestoreAppsListFragment> {

        @Override
        public RestoreAppsListFragment build() {
            RestoreAppsFragment fragment = new RestoreAppsFragment();
            fragment.setArguments(state);

            return fragment;
        }

        public RestoreAppsFragmentBuilder withRestoreFrom(String restoreFrom) {
            // Read back into restoreFrom: "backups" selects the backups drawer entry, and any
            // other value selects the recycle bin.
            state.putString("restoreFromType", restoreFrom);
            return this;
        }
    }

    private void initBinding(Bundle savedInstanceState) {
        // restoreFrom must be set here in onCreate, before onCreateView and loadItems use it.
        readArguments();

        restoreState(savedInstanceState);
    }

    public static RestoreAppsFragmentBuilder newBuilder() {
        return new RestoreAppsFragmentBuilder();
    }

    private void restoreState(Bundle savedInstanceState) {
        // No bundle on first creation, so the list settings keep their defaults.
        if (savedInstanceState == null) {
            return;
        }
        searchQuery = savedInstanceState.getString("listViewSearchString");
        selectedFilterIds = (HashSet) savedInstanceState.getSerializable("selectedFilterStrategies");
        selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
        listState = savedInstanceState.getBundle("listViewState");
    }

     private void readArguments() {
        Bundle fragmentArguments = getArguments();
        // Without the key, restoreFrom keeps the parent's default "trash".
        if (fragmentArguments != null && (fragmentArguments.containsKey("restoreFromType"))) {
            restoreFrom = fragmentArguments.getString("restoreFromType");
        }
    }

    private final InjectionRegistry binder = new InjectionRegistry();
    private View view;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the reference so findView returns null once the view is gone.
        view = null;
    }

    @Override
    public <T extends View> T findView(int id) {
        return (view == null) ? null : view.findViewById(id);
    }

    /**
     * FRAGMENT METHODS BELOW
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        InjectionRegistry old = InjectionRegistry.swapCurrent(binder);
        initBinding(savedInstanceState);
        super.onCreate(savedInstanceState);
        InjectionRegistry.swapCurrent(old);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("listViewSearchString", searchQuery);
        outState.putSerializable("selectedFilterStrategies", selectedFilterIds);
        outState.putInt("selectedSortStrategy", selectedSortId);
        outState.putBundle("listViewState", listState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates and returns the list; it is kept so findView can search it.
        view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binder.injectAll(this);
    }
}
