/*
 * Displays a file's text in one EditText that switches between a read-only view and an editable
 * one. In onCreate a ReadFileTask is built, and onStart runs it; it joins the file's lines into
 * fileContent and shows that text. The flags editMode, fileEdited and wrapLines drive the options
 * menu: each change calls supportInvalidateOptionsMenu so that onCreateOptionsMenu runs again.
 * Saving copies the text to fileContent and writes it with WriteFileTask, leaving edit mode once
 * the write finishes. A back press with unsaved edits opens SaveChangesDialog, and contentCache
 * carries edit-mode text across recreation.
 */
package com.dorvorix.appmanager.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.gui.dialogs.SaveChangesDialog;
import com.dorvorix.appmanager.tasks.ReadFileTask;
import com.dorvorix.appmanager.tasks.WriteFileTask;

import java.io.File;
import java.util.List;

/**
 * Shows a file's text read-only and switches to an edit mode on request; saving writes the text
 * back through WriteFileTask.
 */
public class EditFileFragment extends NavigationListFragment {

	EditText contentView;
	boolean editMode=false;
	/**
	 * Set by the watcher on the first change of an edit session and cleared on entering edit mode;
	 * it enables save and makes back open the dialog.
	 */
	boolean fileEdited=false;
	boolean wrapLines = true;

	String filePath;
	ReadFileTask fileLoader;
  /**
   * Text last read or saved; discarding edits on back puts this text back into the view.
   */
  String fileContent;
	TextWatcher textWatcher;
	/**
	 * Non-null only when state was saved in edit mode; the loader then shows it instead of the
	 * file text.
	 */
	String contentCache;

  private void applyWrapLines(boolean enable) {
    wrapLines = enable;
    getActivity().supportInvalidateOptionsMenu();
    final android.view.ViewGroup root = (android.view.ViewGroup) getView();
    // Without a view the flag is still stored, and onViewCreated applies it once the view exists.
    if (root == null) return;
    // once laid out, cap the width to the container so long lines wrap, then drop the listener
    root.getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // Integer.MAX_VALUE lifts the cap so long lines run on horizontally instead of
                // wrapping.
                contentView.setMaxWidth(enable ? root.getWidth() : Integer.MAX_VALUE);
                // Removal is posted to run after this callback instead of inside the observer's
                // own dispatch, so each call's listener acts on one layout only.
                root.post(
                    () -> {
                      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                      } else {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                      }
                    });
              }
            });
    // Forces a layout so the listener fires even if nothing else changed.
    root.requestLayout();
  }

	private void enterEditMode() {
		editMode = true;
		fileEdited = false;

		contentView.setClickable(true);
		// A fresh EditText supplies the default key listener, replacing the null that exitEditMode
		// sets.
		contentView.setKeyListener(new EditText(getContext()).getKeyListener());
		contentView.setCursorVisible(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		contentView.requestFocus();

		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Only the first change of an edit session refreshes the menu; every later
				// keystroke returns here.
				if(fileEdited) return;
				fileEdited=true;
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		contentView.addTextChangedListener(textWatcher);
		getActivity().supportInvalidateOptionsMenu();
	}

	private void exitEditMode(){
		editMode = false;

		contentView.setClickable(false);
		contentView.setCursorVisible(false);
		contentView.setFocusableInTouchMode(false);
		// TYPE_NULL with a null key listener stops keyboard input, and setSingleLine(false) keeps
		// the text multi-line after the input type change.
		contentView.setInputType(android.text.InputType.TYPE_NULL);
		contentView.setKeyListener(null);
		contentView.setSingleLine(false);
		contentView.clearFocus();

		// With the watcher gone, a programmatic setText, such as restoring fileContent on discard,
		// no longer sets fileEdited.
		contentView.removeTextChangedListener(textWatcher);
		getActivity().supportInvalidateOptionsMenu();
	}

  @Override
  public void onStart() {
    super.onStart();
    fileLoader.execute();
  }


	@Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    if(item.getItemId() == R.id.action_save){
      // Copied before the write so that a later discard restores what was saved.
      fileContent = contentView.getText().toString();
			new WriteFileTask(this, filePath, fileContent){
        @Override
        protected void onFinished(java.util.List<String> result) {
          // Edit mode ends only when the write finishes, so the view stays editable until then.
          exitEditMode();
          super.onFinished(result);
				}
			}.startLoader();
		}
		else if(item.getItemId() == R.id.action_edit){
			enterEditMode();
		}
		else if(item.getItemId() == R.id.action_toggleWrapLines){
			applyWrapLines(!wrapLines);
		}
		return super.onOptionsItemSelected(item);
  }
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    filePath = getArguments().getString("filePath");

    fileLoader =
        new ReadFileTask(this, filePath) {
          @Override
          protected void onFinished(List<String> result) {
            fileContent = "";
            // Each line gets a trailing newline: ["a", "b"] becomes "a\nb\n", and an empty result
            // becomes "".
            for (String line : result.toArray(new String[0])) {
              fileContent += line + "\n";
            }
            // Restored edits take precedence on screen, while fileContent still holds the file
            // text for a discard.
            contentView.setText(contentCache == null ? fileContent : contentCache);
            super.onFinished(result);
          }
        };
	}

  @Override
  public void onSaveInstanceState(android.os.Bundle outState) {
		// Cleared first so an older cache is not kept while viewing; a subclass that reads
		// contentCache after calling super sees the value for the current mode.
		contentCache = null;
		if(editMode){
			contentCache = contentView.getText().toString();
		}
		super.onSaveInstanceState(outState);
	}

  @Override
  protected int getPrimaryColor(){
    return ContextCompat.getColor(getContext(), R.color.editFile_primary);
  }

	@Override
  protected String getToolbarTitle() {
    return new File(filePath).getName();
  }

  @Override
  public boolean handleBackPress() {
    if (editMode && fileEdited) {
      SaveChangesDialog dialog = new SaveChangesDialog();
      dialog.withStringTarget(getActivity(), filePath, contentView.getText().toString());
      dialog.setOnResultListener(
          (df, doSave) -> {
            // Leaving edit mode first removes the watcher, so the setText below does not mark the
            // file edited.
            exitEditMode();
            if (!doSave) {
              contentView.setText(fileContent);
            } else {
              fileContent = contentView.getText().toString();
            }
          });
      dialog.show();
      return true;
    } else if (editMode) {
      exitEditMode();
      return true;
    }
    return super.handleBackPress();
  }

	@androidx.annotation.Nullable
  @Override
  public android.view.View onCreateView(android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup container,
                                        @androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
    android.view.ViewGroup root = (android.view.ViewGroup) inflater.inflate(R.layout.fragment_edit_file, container, false);
		contentView = root.findViewById(R.id.contentView);
    return root;
  }

	@Override
  public void onViewCreated(android.view.View view, @androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
		applyWrapLines(wrapLines);
		// A saved "editMode" overrides the field; with no Bundle the field keeps its value.
		editMode = (savedInstanceState!=null?savedInstanceState.getBoolean("editMode",editMode):editMode);
		if(editMode){
			enterEditMode();
		}
		else{
			exitEditMode();
		}
  }

  @Override
  public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit_file, menu);

    // Save is shown only in edit mode and enabled only after a change; edit is shown only while
    // viewing.
    menu.findItem(R.id.action_save).setVisible(editMode);
    menu.findItem(R.id.action_save).setEnabled(fileEdited);
		menu.findItem(R.id.action_edit).setVisible(!editMode);

    android.view.MenuItem toggleWrapLines= menu.findItem(R.id.action_toggleWrapLines);
    // The toggle names the action it would take, so with wrapping on it offers to turn wrapping
    // off.
    if(wrapLines){
      toggleWrapLines.setTitle(getString(R.string.editFile_action_dontWrapLines));
      toggleWrapLines.setIcon(R.drawable.ic_no_wrap);
		} else {
      toggleWrapLines.setTitle(getString(R.string.editFile_action_wrapLines));
      toggleWrapLines.setIcon(R.drawable.ic_wrap);
		}
	}
}
