/*
 * Sets up ShowFilesFragment with the package name taken from its arguments and keeps its search,
 * filter, sort, list-position and editation info across recreation. onCreate makes the fragment's
 * own InjectionRegistry current, reads the arguments and restores the saved state before calling
 * the superclass, then puts the previous registry back. onViewCreated runs injectAll with this
 * fragment as the ViewFinder, looking views up in rootView. The nested builder writes packageName
 * under the same key that readPackageName reads.
 */
package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

import app.ui.base.BundledComponent;
import app.ui.inject.ViewFinder;
import app.ui.inject.InjectionRegistry;

public final class PackageFilesFragment extends ShowFilesFragment implements ViewFinder {
    /**
     * Registry that is current during onCreate; any injectables registered then are run in
     * onViewCreated.
     */
    private final InjectionRegistry stateHolder = new InjectionRegistry();

    private View rootView;

    public static PackageFilesFragmentBuilder builder() {
        return new PackageFilesFragmentBuilder();
    }

    private void initState(Bundle savedInstanceState) {
        // Both steps run inside onCreate before super.onCreate, so the superclass sees the package
        // name and restored state.
        readPackageName();
        restoreSavedState(savedInstanceState);
    }

    private void readPackageName() {
        Bundle args = getArguments();
        // Missing arguments or a missing key leave packageName unchanged, for example when the
        // builder was used without withPackageName.
        if (args != null) {
            if (args.containsKey("packageName")) {
                packageName = args.getString("packageName");
            }
        }
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        searchQuery = savedInstanceState.getString("listViewSearchString");
        selectedFilterIds = (HashSet) savedInstanceState.getSerializable("selectedFilterStrategies");
        selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
        listState = savedInstanceState.getBundle("listViewState");
        // Read back under the same key that onSaveInstanceState writes.
        editationInfo = savedInstanceState.getParcelable("thirdPartyEditationInfo");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /**
     * @return the view or null when the view hierarchy is not initialized yet
     */
    @Override
    public <T extends View> T findView(int viewId) {
        return rootView == null ? null : rootView.findViewById(viewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous registry is saved and restored afterwards so registrations outside this
        // onCreate are not captured.
        InjectionRegistry old = InjectionRegistry.swapCurrent(stateHolder);
        initState(savedInstanceState);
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
        outState.putParcelable("thirdPartyEditationInfo", editationInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Whatever the superclass returns is kept, possibly null, in which case findView returns
        // null for every id.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the hierarchy exists, so injectables registered during onCreate can look up
        // their views.
        stateHolder.injectAll(this);
    }

    public static class PackageFilesFragmentBuilder extends BundledComponent<PackageFilesFragmentBuilder, ShowFilesFragment> {
        @Override
        public ShowFilesFragment build() {
            PackageFilesFragment instance = new PackageFilesFragment();
            instance.setArguments(state);
            return instance;
        }

        /**
         * Set the packageName attribute.
         */
        public PackageFilesFragmentBuilder withPackageName(String packageName) {
            // The key must stay "packageName" to match readPackageName.
            state.putString("packageName", packageName);
            return this;
        }
    }
}
