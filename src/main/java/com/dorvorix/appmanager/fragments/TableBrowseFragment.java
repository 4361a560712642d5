/*
 * Adds Bundle state and view injection to EditDatabaseFragment. onCreate swaps this fragment's own
 * InjectionRegistry in as the current one, registers the fragment and restores the saved fields.
 * It then runs the parent's onCreate and puts the previous registry back. onCreateView keeps the
 * root view, and findView searches it. After the parent's onViewCreated, injectAll receives this
 * fragment, and injectViews reassigns tableLayout and navigationBar. The current table, page and
 * edited flag are saved under the same keys restoreState reads.
 */
package com.dorvorix.appmanager.fragments;

import app.ui.inject.ViewFinder;
import app.ui.inject.ViewInjectable;
import app.ui.inject.InjectionRegistry;

public final class TableBrowseFragment extends EditDatabaseFragment implements ViewFinder, ViewInjectable {

  private android.view.View rootView;

  private final InjectionRegistry viewHelper =
    new InjectionRegistry();

  private void registerAndRestore(android.os.Bundle savedInstanceState) {
    // Registration goes to viewHelper, because onCreate made it current just before this call.
    InjectionRegistry.register(TableBrowseFragment.this);
  restoreState(savedInstanceState);
}

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // References to the destroyed view are dropped; they are set again through injectViews when
    // a new view is created.
    this.rootView = null;
    tableLayout = null;
    navigationBar = null;
  }

  @Override
  public <T extends android.view.View> T findView(int id) {
    // Returns null before onCreateView and after onDestroyView, when no root is held.
    return rootView == null ? null : rootView.findViewById(id);
  }

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    // viewHelper is current only during this onCreate; the registry that was current before is put
    // back afterwards.
    InjectionRegistry previous =
      InjectionRegistry.swapCurrent(viewHelper);
    registerAndRestore(savedInstanceState);
    // The fields restored above are already set when EditDatabaseFragment.onCreate runs.
    super.onCreate(savedInstanceState);
    InjectionRegistry.swapCurrent(previous);
  }

  private void restoreState(android.os.Bundle savedInstanceState){
  if(savedInstanceState == null) return;
  searchQuery = savedInstanceState.getString("listViewSearchString");
  selectedFilterIds=(java.util.HashSet<Integer>) savedInstanceState.getSerializable("selectedFilterStrategies");
  selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
  listState=savedInstanceState.getBundle("listViewState");
  // Absent keys give a null table, page 0 and an unedited database, following Bundle defaults.
  currentTable = savedInstanceState.getString("currentTable");
  currentPage = savedInstanceState.getInt("currentTablePage");
  dbEdited = savedInstanceState.getBoolean("dbWasEdited");
}

  @Override
  public void onSaveInstanceState(android.os.Bundle outState){
  // The parent saves its state first; the keys below then match those that restoreState reads.
  super.onSaveInstanceState(outState);
  outState.putString("listViewSearchString",searchQuery);
  outState.putSerializable("selectedFilterStrategies",selectedFilterIds);
  outState.putInt("selectedSortStrategy",selectedSortId);
  outState.putBundle("listViewState",listState);
  outState.putString("currentTable",currentTable);
  outState.putInt("currentTablePage",currentPage);
  outState.putBoolean("dbWasEdited",dbEdited);
}

  @Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup container,
    @androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
    // The parent's view is kept as the root that findView searches.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    return rootView;
  }

  @Override
	public void onViewCreated(android.view.View view,
			@androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after super.onViewCreated so the views looked up in injectViews are already in
    // rootView.
    viewHelper.injectAll(TableBrowseFragment.this);
 }

  @Override
  public void injectViews(ViewFinder finder) {
    // Both views are looked up in the current root through findView, so they are null if no root
    // is held.
    tableLayout = finder.findView(com.felixheller.sharedprefseditor.R.id.tableView);
    navigationBar = finder.findView(com.felixheller.sharedprefseditor.R.id.navigationView);
  }
}
