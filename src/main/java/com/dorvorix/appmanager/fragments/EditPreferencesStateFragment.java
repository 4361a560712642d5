/*
 * Adds Bundle state and view injection to EditPreferencesFragment. onCreate swaps in this
 * fragment's own InjectionRegistry, registers the fragment, and restores modified and the
 * serialised document before the parent's onCreate passes that text to its load task. onCreateView
 * keeps the root, inflating the preferences layout itself if the parent returned none. After the
 * parent's onViewCreated, injectAll receives this fragment, and injectViews sets the list view and
 * the add button, then binds their listeners. The keys written in onSaveInstanceState are the same
 * ones restoreState reads.
 */
package com.dorvorix.appmanager.fragments;

import app.ui.inject.ViewFinder;
import app.ui.inject.ViewInjectable;
import app.ui.inject.InjectionRegistry;

public final class EditPreferencesStateFragment extends EditPreferencesFragment implements ViewFinder, ViewInjectable {

  private android.view.View rootView;

  private final InjectionRegistry viewHelper =
    new InjectionRegistry();

  private void registerAndRestore(android.os.Bundle savedInstanceState) {
    // Registration goes to viewHelper, which onCreate has just made current.
    InjectionRegistry.register(EditPreferencesStateFragment.this);
  restoreState(savedInstanceState);
}

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.rootView = null;
    // The destroyed views are dropped here; injectViews assigns them again for the next view.
    preferencesListView = null;
  addButton = null;  }

  @Override
  public <T extends android.view.View> T findView(int id) {
    // Returns null whenever no root view is held.
    return rootView == null ? null : rootView.findViewById(id);
  }

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    // viewHelper is current only during this onCreate; the previous registry is restored
    // afterwards.
    InjectionRegistry previous =
      InjectionRegistry.swapCurrent(viewHelper);
    registerAndRestore(savedInstanceState);
    // Runs after restoreState, so the parent hands the restored preferencesXml to the load task.
    super.onCreate(savedInstanceState);
    InjectionRegistry.swapCurrent(previous);
  }

  private void restoreState(android.os.Bundle savedInstanceState){
  if(savedInstanceState == null) return;
  searchQuery = savedInstanceState.getString("listViewSearchString");
  selectedFilterIds=(java.util.HashSet<Integer>) savedInstanceState.getSerializable("selectedFilterStrategies");
  selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
  listState=savedInstanceState.getBundle("listViewState");
  modified = savedInstanceState.getBoolean("fileWasEdited");
  // A null value, as with no saved document, makes the load task read the file.
  preferencesXml = savedInstanceState.getString("preferencesDocumentCache");
}

  @Override
  public void onSaveInstanceState(android.os.Bundle outState){
  // The parent serialises the document into preferencesXml before this call returns, so the text
  // written below reflects every edit.
  super.onSaveInstanceState(outState);
  outState.putString("listViewSearchString",searchQuery);
  outState.putSerializable("selectedFilterStrategies",selectedFilterIds);
  outState.putInt("selectedSortStrategy",selectedSortId);
  outState.putBundle("listViewState",listState);
  outState.putBoolean("fileWasEdited",modified);
  outState.putString("preferencesDocumentCache",preferencesXml);
}

  @Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup container,
    @androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    // Falls back to inflating the layout itself if the parent returned no view.
    if (rootView == null) rootView = inflater.inflate(com.felixheller.sharedprefseditor.R.layout.fragment_edit_preferences,container,false);
    return rootView;
  }

  @Override
	public void onViewCreated(android.view.View view,
			@androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewHelper.injectAll(EditPreferencesStateFragment.this);
 }

  @Override
  public void injectViews(ViewFinder finder) {
    preferencesListView = finder.findView(com.felixheller.sharedprefseditor.R.id.preferencesListView);
        addButton = finder.findView(com.felixheller.sharedprefseditor.R.id.btnAddPreference);
    // bindListeners comes last because it attaches to the two views just looked up.
    bindListeners();  }
}
