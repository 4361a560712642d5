/*
 * Adds state handling to ShowAppsFragment: it reads showOnlyFavs from its arguments and saves and
 * restores the search, filter, sort and list state in a Bundle. During onCreate it makes its own
 * InjectionRegistry current, so setup and super.onCreate run with it, and then puts back the
 * previous registry. It keeps the root view returned by onCreateView so findView(int) can search
 * it. After the view exists, eventBus.injectAll(this) runs, and injectViews(ViewFinder) calls
 * configureMenu(). The builder stores its settings in the arguments bundle that readArguments()
 * later reads.
 */
package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.base.BundledComponent;
import app.ui.inject.InjectionRegistry;
import app.ui.inject.ViewFinder;
import app.ui.inject.ViewInjectable;

import java.util.HashSet;

public final class FilteredAppsFragment extends ShowAppsFragment implements ViewFinder, ViewInjectable {
  private View rootView;

  /**
   * There is one registry per fragment instance. It is current only while onCreate runs.
   */
  private final InjectionRegistry eventBus;

  {
    eventBus = new InjectionRegistry();
  }

  private void setup(Bundle savedInstanceState) {
    // Arguments are read before the saved state, so a restored showOnlyFavs overrides the value
    // from the arguments.
    readArguments();
    restoreState(savedInstanceState);
    InjectionRegistry.register(this);
  }


  private void restoreState(Bundle savedInstanceState) {
    if(savedInstanceState == null) {
      return;
    }
    // Keys must match the ones written in onSaveInstanceState(Bundle); a missing int reads as 0.
    searchQuery = savedInstanceState.getString("listViewSearchString");
    // The cast is unchecked, and the field becomes null when the key is absent.
    selectedFilterIds = (HashSet) savedInstanceState.getSerializable("selectedFilterStrategies");
    selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
    listState = savedInstanceState.getBundle("listViewState");
    showOnlyFavs = savedInstanceState.getBoolean("showOnlyFavs");
  }

  public static FilteredAppsFragment.FilteredAppsFragmentBuilder newBuilder() {
    return new FilteredAppsFragment.FilteredAppsFragmentBuilder();
  }

  private void readArguments() {
    Bundle args = getArguments();
    // Without arguments, showOnlyFavs keeps its current value, which is false on a new instance.
    if(args == null) return;
    if(args.containsKey("showOnlyFavs")) showOnlyFavs = args.getBoolean("showOnlyFavs");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView = null;
  }
  
  @Override
  public <T extends View> T findView(int id) {
    return rootView == null ? null : rootView.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // swapCurrent returns the registry it replaces, and the call below restores it once
    // super.onCreate returns.
    InjectionRegistry parentRegistry = InjectionRegistry.swapCurrent(eventBus);
    setup(savedInstanceState);
    super.onCreate(savedInstanceState);
    InjectionRegistry.swapCurrent(parentRegistry);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("listViewSearchString", searchQuery);
    outState.putSerializable("selectedFilterStrategies", selectedFilterIds);
    outState.putInt("selectedSortStrategy", selectedSortId);
    outState.putBundle("listViewState", listState);
    outState.putBoolean("showOnlyFavs", showOnlyFavs);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // injectAll runs here because configureMenu(), reached through injectViews, uses appListView,
    // which is set in onCreateView.
    eventBus.injectAll(this);
  }

  @Override
  public void injectViews(ViewFinder views) {
    configureMenu();
  }

  public static class FilteredAppsFragmentBuilder extends BundledComponent<FilteredAppsFragmentBuilder, ShowAppsFragment> {

    public ShowAppsFragment build() {
      ShowAppsFragment fragment = new FilteredAppsFragment();
      // The builder's state bundle becomes the fragment's arguments.
      fragment.setArguments(state);
      return fragment;
    }

    public FilteredAppsFragment.FilteredAppsFragmentBuilder setShowOnlyFavs(boolean showOnlyFavs) {
      // This key must match the one readArguments() checks.
      state.putBoolean("showOnlyFavs", showOnlyFavs);
      return this;
    }
  }
}
