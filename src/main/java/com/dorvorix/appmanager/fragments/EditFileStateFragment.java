package com.dorvorix.appmanager.fragments;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Persists contentCache, editMode, fileEdited and wrapLines in the Bundle, and binds contentView
 * once the view exists.
 */
public final class EditFileStateFragment extends EditFileFragment implements HasViews, OnViewChangedListener {

  private android.view.View rootView;

  private final OnViewChangedNotifier viewHelper =
    new OnViewChangedNotifier();

  private void registerAndRestore(android.os.Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(EditFileStateFragment.this);
  restoreState(savedInstanceState);
}

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.rootView = null;
    // The destroyed view is no longer referenced; onViewChanged sets the field again.
    contentView = null;
  }

  @Override
  public <T extends android.view.View> T internalFindViewById(int id) {
    return rootView == null ? null : rootView.findViewById(id);
  }

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    OnViewChangedNotifier previous =
      OnViewChangedNotifier.replaceNotifier(viewHelper);
    // Restoring before super.onCreate means editMode and wrapLines already hold saved values when
    // the parent uses them.
    registerAndRestore(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  private void restoreState(android.os.Bundle savedInstanceState){
  if(savedInstanceState == null) return;
  searchQuery = savedInstanceState.getString("listViewSearchString");
  selectedFilterIds=(java.util.HashSet<Integer>) savedInstanceState.getSerializable("selectedFilterStrategies");
  selectedSortId = savedInstanceState.getInt("selectedSortStrategy");
  listState=savedInstanceState.getBundle("listViewState");
  contentCache = savedInstanceState.getString("contentCache");
  editMode = savedInstanceState.getBoolean("editMode");
  fileEdited = savedInstanceState.getBoolean("fileWasEdited");
  // A missing key gives false, which differs from the field's default of true.
  wrapLines = savedInstanceState.getBoolean("wrapLines");
}

  @Override
  public void onSaveInstanceState(android.os.Bundle outState){
  // super runs first, so contentCache has already been refreshed from the text view when it is
  // written below.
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
    viewHelper.notifyViewChanged(EditFileStateFragment.this);
 }

  @Override
  public void onViewChanged(HasViews finder) {
    // Runs on each new view, so contentView always points at the current layout.
    contentView = finder.internalFindViewById(com.felixheller.sharedprefseditor.R.id.contentView);
  }
}
