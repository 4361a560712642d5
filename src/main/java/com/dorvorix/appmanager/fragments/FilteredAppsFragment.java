package com.dorvorix.appmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

/**
 * ShowAppsFragment that restores filter, sort, search and favourites state from arguments and
 * saved state.
 */
public final class FilteredAppsFragment extends ShowAppsFragment implements c.a.a.d.a_2, c.a.a.d.b_2 {
  private View rootView;

  private final c.a.a.d.c_2 eventBus;

  {
    eventBus = new c.a.a.d.c_2();
  }

  private void setup(Bundle savedInstanceState) {
    // Arguments are read first, so a saved showOnlyFavs value overrides the argument.
    readArguments();
    restoreState(savedInstanceState);
    c.a.a.d.c_2.a((c.a.a.d.b_2) this);
  }


  private void restoreState(Bundle savedInstanceState) {
    // With no saved state, the fields keep the values from their declarations and from the
    // arguments.
    if(savedInstanceState == null) {
      return;
    }
    // Keys must match the ones written in e(Bundle); a missing int reads as 0.
    searchQuery = (String) savedInstanceState.getString("listViewSearchString");
    selectedFilterIds = (HashSet) savedInstanceState.getSerializable("selectedFilterStrategies");
    selectedSortId = (int) savedInstanceState.getInt("selectedSortStrategy");
    listState = (Bundle) savedInstanceState.getBundle("listViewState");
    showOnlyFavs = (boolean) savedInstanceState.getBoolean("showOnlyFavs");
  }

  public static FilteredAppsFragment.FilteredAppsFragmentBuilder builder() {
    return new FilteredAppsFragment.FilteredAppsFragmentBuilder();
  }

  private void readArguments() {
    Bundle args = i();
    // Without arguments, showOnlyFavs stays false.
    if(args == null) return;
    if(args.containsKey("showOnlyFavs")) showOnlyFavs = args.getBoolean("showOnlyFavs");
  }

  @Override
  public void P() {
    super.P();
    rootView = null;
  }
  
  @Override
  public <T extends View> T a(int id) {
    return rootView == null ? null : (T) rootView.findViewById(id);
  }

  @Override
  public void c(Bundle savedInstanceState) {
    // Same swap as in SettingsFragment2: this eventBus is used during the call, and the previous
    // one is put back afterwards.
    c.a.a.d.c_2 parentRegistry = c.a.a.d.c_2.a(eventBus);
    setup(savedInstanceState);
    super.c(savedInstanceState);
    c.a.a.d.c_2.a(parentRegistry);
  }

  @Override
  public void e(Bundle outState) {
    super.e(outState);
    outState.putString("listViewSearchString", searchQuery);
    outState.putSerializable("selectedFilterStrategies", selectedFilterIds);
    outState.putInt("selectedSortStrategy", selectedSortId);
    outState.putBundle("listViewState", listState);
    outState.putBoolean("showOnlyFavs", showOnlyFavs);
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.a(inflater, container, savedInstanceState);
    return rootView;
  }

  @Override
  public void a(View view, Bundle savedInstanceState) {
    super.a(view, savedInstanceState);
    eventBus.a((c.a.a.d.a_2) this);
  }

  @Override
  public void a(c.a.a.d.a_2 views) {
    configureMenu();
  }

  public static class FilteredAppsFragmentBuilder extends c.a.a.c.b_2<FilteredAppsFragmentBuilder, ShowAppsFragment> {

    public ShowAppsFragment a() {
      ShowAppsFragment fragment = new FilteredAppsFragment();
      fragment.m(a);
      return fragment;
    }

    public FilteredAppsFragment.FilteredAppsFragmentBuilder setShowOnlyFavs(boolean showOnlyFavs) {
      // Written under the key that readArguments() checks.
      a.putBoolean("showOnlyFavs", showOnlyFavs);
      return this;
    }
  }
}
