/*
 * Adds Bundle state and view injection to EditFileFragment. onCreate swaps this fragment's own
 * InjectionRegistry in as the current one, registers the fragment and restores saved fields, runs
 * the parent's onCreate, and then puts the previous registry back. onCreateView keeps the root
 * view, and findView searches it. After the parent's onViewCreated, injectAll receives this
 * fragment, and injectViews reassigns contentView from that root. onSaveInstanceState writes its
 * keys after the parent has run, and restoreState reads the same keys.
 */
package com.dorvorix.appmanager.fragments;

import app.ui.inject.ViewFinder;
import app.ui.inject.ViewInjectable;
import app.ui.inject.InjectionRegistry;

public final class EditFileStateFragment extends EditFileFragment implements ViewFinder, ViewInjectable {

  private android.view.View rootView;

  private final InjectionRegistry viewHelper =
    new InjectionRegistry();

  private void registerAndRestore(android.os.Bundle savedInstanceState) {
    // Registration goes to viewHelper, because onCreate has made it current just before this call.
    InjectionRegistry.register(EditFileStateFragment.this);
  restoreState(savedInstanceState);
}

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.rootView = null;
    // The destroyed view is no longer referenced; injectViews sets the field again.
    contentView = null;
  }

  @Override
  public <T extends android.view.View> T findView(int id) {
    // Returns null before onCreateView and after onDestroyView, when no root is held.
    return rootView == null ? null : rootView.findViewById(id);
  }

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    // viewHelper is current only for the length of this onCreate; the registry that was current
    // before is restored afterwards.
    InjectionRegistry previous =
      InjectionRegistry.swapCurrent(viewHelper);
    registerAndRestore(savedInstanceState);
    // Runs after restoreState so the parent builds its loader with contentCache and the flags
    // already restored.
    super.onCreate(savedInstanceState);
    InjectionRegistry.swapCurrent(previous);
  }

  private void restoreState(android.os.Bundle savedInstanceState){
  // Without a Bundle every field keeps the value set by its declaration.
  if(savedInstanceState == null) return;
  searchQuery = savedInstanceState.getString("listViewSearchString");
  selectedFilterIds=(java.util.HashSet<Integer>) savedInstanceState.getSerializable("selectedFilterStrategies");
  selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
  listState=savedInstanceState.getBundle("listViewState");
  contentCache = savedInstanceState.getString("contentCache");
  editMode = savedInstanceState.getBoolean("editMode");
  fileEdited = savedInstanceState.getBoolean("fileWasEdited");
  wrapLines = savedInstanceState.getBoolean("wrapLines");
}

  @Override
  public void onSaveInstanceState(android.os.Bundle outState){
  // The parent runs first and sets contentCache for the current mode, so the value written below
  // is current.
  super.onSaveInstanceState(outState);
  outState.putString("listViewSearchString",searchQuery);
  outState.putSerializable("selectedFilterStrategies",selectedFilterIds);
  outState.putInt("selectedSortStrategy",selectedSortId);
  outState.putBundle("listViewState",listState);
  outState.putString("contentCache",contentCache);
  outState.putBoolean("editMode",editMode);
  outState.putBoolean("fileWasEdited",fileEdited);
  outState.putBoolean("wrapLines",wrapLines);
}

  @Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup container,
    @androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    return rootView;
  }

  @Override
	public void onViewCreated(android.view.View view,
			@androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after the parent's setup and passes this fragment, which serves both as the ViewFinder
    // and as the ViewInjectable.
    viewHelper.injectAll(EditFileStateFragment.this);
 }

  @Override
  public void injectViews(ViewFinder finder) {
    // Lookup goes through rootView, so this yields a view only between onCreateView and
    // onDestroyView.
    contentView = finder.findView(com.felixheller.sharedprefseditor.R.id.contentView);
  }
}
