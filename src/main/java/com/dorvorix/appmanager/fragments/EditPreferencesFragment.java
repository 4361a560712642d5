/*
 * Edits a preferences XML file whose root holds one map element of typed entries.
 * PreferencesLoadTask reads the file, or reuses cached XML text, and parses it into
 * preferencesDocument. It then turns each named child of the map into a list item through
 * addPreferenceItem and PreferenceEntry. Adding, renaming, changing a value and deleting all
 * change the DOM nodes and the matching list item directly, then set modified, which enables the
 * save action. Save and back serialise the whole document with XmlUtil. preferencesXml holds that
 * text so a reload or recreation parses the edited document rather than the file.
 */
package com.dorvorix.appmanager.fragments;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter;
import com.dorvorix.appmanager.gui.dialogs.AlertDialogFragment;
import com.dorvorix.appmanager.gui.dialogs.SaveChangesDialog;
import com.dorvorix.appmanager.gui.dialogs.TextInputDialog;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.tasks.ReadFileTask;
import com.dorvorix.appmanager.tasks.RootTask;
import com.dorvorix.appmanager.tasks.WriteFileTask;
import com.dorvorix.appmanager.util.XmlUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EditPreferencesFragment extends NavigationListFragment {

	CustomListView preferencesListView;
	FloatingActionButton addButton;

	private String filePath;
	private PreferencesLoadTask loadTask;
	/**
	 * Every edit changes nodes of this document; save and back serialise it whole.
	 */
	private Document preferencesDocument;
	/**
	 * The single map element: new entries are appended to it and deleted ones removed from it.
	 */
	private Node mapNode;
	/**
	 * When set, the load task parses this text instead of the file's lines.
	 */
	String preferencesXml;

	/**
	 * Backing list for the list view, cleared at the start of each load.
	 */
	private List<IconItemAdapter.ExpandableItem> preferenceItems=new ArrayList<>();

	boolean modified=false;

	private void showAddPreferenceDialog() {
		AlertDialogFragment dialogFragment = new AlertDialogFragment()
				.setActivity(getActivity())
				.setTitleRes(R.string.editPrefs_dialog_addPref_title);
		dialogFragment.setViewId(R.layout.alert_dialog_add_preference);
		dialogFragment
				.setPositiveButtonRes(R.string.action_save, (df, button) -> {
                    final Dialog dialog = df.getDialog();
                    final String type = ((Spinner) dialog.findViewById(R.id.btnChoosePreferenceType)).getSelectedItem().toString();
                    final String key = ((EditText) dialog.findViewById(R.id.editPreferenceKey)).getText().toString();
                    final String value = ((EditText) dialog.findViewById(R.id.editPreferenceValue)).getText().toString();
                    // The spinner's type becomes the tag; for example, type "int", key "count" and
                    // value "3" yield <int name="count" value="3"/>.
                    final Element node = preferencesDocument.createElement(type);
                    node.setAttribute("name", key);

                    // Strings keep their value as text content and other types keep it in a value
                    // attribute, the same split PreferenceEntry reads.
                    if (!type.equals("string")) {
                      node.setAttribute("value", value);
                    } else {
                      node.setTextContent(value);
                    }
                    mapNode.appendChild(node);

                    addPreferenceItem(node);
                    preferencesListView.setItems(preferenceItems);

                    markModifiedAndRefresh();
                  })
				.setNegativeButtonRes(R.string.action_close, null)
				.show();

	}

  private void markModifiedAndRefresh() {
    modified = true;
    // Re-running onCreateOptionsMenu enables the save item.
    getActivity().supportInvalidateOptionsMenu();
  }

  @Override
  public void onStart() {
    super.onStart();
    // A load after the first reads the edited document, not the text of the first load.
    keepDocumentXml();
    loadTask.withXmlText(preferencesXml);
    loadTask.startLoader();
  }


  @Override
  public void onSaveInstanceState(android.os.Bundle outState) {
    // The document is serialised so the subclass can store it in the Bundle.
    keepDocumentXml();
    super.onSaveInstanceState(outState);
  }

  private void keepDocumentXml() {
    // On a transform error the previous preferencesXml is kept.
    if (preferencesDocument != null) {
      try {
        preferencesXml = XmlUtil.toXmlString(preferencesDocument);
      } catch (TransformerException ignored) {
      }
    }
  }

  @Override
  protected int getPrimaryColor() {
    return ContextCompat.getColor(getContext(), R.color.editPreferences_primary);
  }

  @Override
  protected String getToolbarTitle() {
    return new File(filePath).getName();
  }

  @Override
  public boolean handleBackPress() {
    // Returns false when unmodified, and also when serialising the document throws.
    if (modified) {
      try {
        SaveChangesDialog dialog = new SaveChangesDialog();
        dialog.withStringTarget(
            getActivity(), filePath, XmlUtil.toXmlString(preferencesDocument));
        dialog.show();
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

	/**
	 * Needs preferencesListView and addButton already set; the subclass calls this from
	 * injectViews.
	 */
	void bindListeners() {

		preferencesListView.setOnItemClickListener((view, source, element, position) -> {
            showEditValueDialog((IconItemAdapter.ExpandableItem) element);
            return true;
        });

		addButton.setOnClickListener(v -> showAddPreferenceDialog());
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    filePath = getArguments().getString("filePath");

    new LogBuilder("getting list of preferences for " + filePath).print();

    // preferencesXml is non-null here only if it was restored before this onCreate; null makes the
    // task read the file.
    loadTask = new PreferencesLoadTask(this, filePath);
    loadTask.withXmlText(preferencesXml);
	}
	
	@Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if(item.getItemId() == R.id.action_save){
			try{
				// If serialising throws, nothing is written and modified stays true; either way
				// the item is reported as handled.
				new WriteFileTask(this,filePath,XmlUtil.toXmlString(preferencesDocument)){
					@Override
					protected void onFinished(java.util.List<String> result) {
						modified = false;
						getActivity().supportInvalidateOptionsMenu();
						super.onFinished(result);
					}
				}.startLoader();
			}
			catch(Exception e){}
			return true;
		}
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
  public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit_preferences, menu);
		// Save is enabled only after an edit and disabled again once a write finishes.
		menu.findItem(R.id.action_save).setEnabled(modified);
		setupSearch(menu, preferencesListView, R.id.action_search);
	}

	private class PreferencesLoadTask extends ReadFileTask {

    String xmlText;

    public PreferencesLoadTask(androidx.fragment.app.Fragment activity, String filePath){
			super(activity,filePath);
			setDestroyAfterComplete(true);
		}

    public PreferencesLoadTask withXmlText(String text) {
      xmlText = text;
      return this;
    }

		@Override
    protected java.util.List<String> runCommands(
			RootTask.LoggingCommand... commands) {
      // Cleared first so that a repeated load does not add the same entries twice.
      preferenceItems.clear();

      List<String> results = super.runCommands(commands);

      new LogBuilder().print();

      // Cached text is reused so unsaved edits survive; only without it are the file's lines
      // joined with newlines.
      if (xmlText == null) {
        xmlText = "";
        for (String s : results) {
				  xmlText += s + "\n";
        }
			}

			try {
        preferencesDocument = XmlUtil.parseXml(xmlText.trim());
			} catch (Exception error) {
				errorCode = 1;
				return null;
			}

			NodeList mapNodes = preferencesDocument.getElementsByTagName("map");

			// Zero map elements and several map elements both count as an invalid file.
			if (mapNodes == null || mapNodes.getLength() != 1) {
				errorCode = 1;
				return null;
			}

      mapNode = mapNodes.item(0);

			// Whitespace counts as children: "<map>\n</map>" has one text child, so error 2 is not
			// set and the list just stays empty; only "<map/>" gives 0.
			int count = mapNode.getChildNodes().getLength();

			// Error 2 does not stop the task; with no children the loop below adds nothing.
			if (count < 1) {
				errorCode = 2;
			}

			for (int i = 0; i < count; i++) {
				Node element = mapNode.getChildNodes().item(i);

				// Text and comment nodes have null attributes under DOM, so only elements with a
				// name attribute become items.
				if (element == null || element.getAttributes() == null
						|| element.getAttributes().getNamedItem("name") == null) {
					continue;
				}
        addPreferenceItem(element);
			}

			return null;
		}
		
		/**
		 * Starts at 0 and changes only where a check above sets it.
		 */
		private int errorCode;
		
		@Override
    protected void onFinished(java.util.List<String> result) {
			switch(errorCode){
				case 1:
					Toast.makeText(getActivity(),R.string.editPrefs_error_noValidFile,Toast.LENGTH_SHORT).show();
					// Error 1 shows the invalid-file toast and leaves the screen; error 2 only
					// shows the empty-file toast.
					getHostActivity().onBackPressed();
					break;	
				case 2:
					Toast.makeText(getActivity(),R.string.editPrefs_error_emptyFile,Toast.LENGTH_SHORT).show();
					break;
			}
			// The list is filled only when no error was set.
			if(errorCode == 0) preferencesListView.setItems(preferenceItems);
			super.onFinished(result);
		}
		
	}

	private void addPreferenceItem(Node sourceNode) {
		final PreferenceEntry entry = new PreferenceEntry(sourceNode);
    IconItemAdapter.IconItem<PreferenceEntry> preferenceItem =
        new IconItemAdapter.IconItem<>(
            entry.getKey(), entry.getValue(), "[" + entry.getType() + "]", entry);
		preferenceItem.addMenuAction(getString(R.string.editPrefs_action_editKey),(v, preferenceItem1) -> showEditDialog(preferenceItem1));
    preferenceItem.addMenuAction(
        getString(R.string.editPrefs_action_deleteEntry),
        (v, item) -> confirmDeleteEntry(item));
		preferenceItems.add(preferenceItem);
	}

	class PreferenceEntry {

		/**
		 * The node is kept so that the setters and deletion act on the DOM that gets serialised.
		 */
		private Node node;
		private String type;
		private String key;
		private String value;

		public PreferenceEntry(Node node) {
			this.node = node;
			type = node.getNodeName();
			key = node.getAttributes().getNamedItem("name").getNodeValue();
			// Only string children are shown: a set holding "a" and "b" builds "{ a | b | ", drops
			// the last two characters and appends " }", giving "{ a | b  }".
			if (type.equals("set")) {
				value = "{ ";
				for (int i = 0; i < node.getChildNodes().getLength(); i++) {
					if (node.getChildNodes().item(i).getNodeName().equals("string")) {
						value += node.getChildNodes().item(i).getTextContent() + " | ";
					}
				}
				value = value.substring(0, value.length() - 2) + " }";
			} else {
				// A null entry shows "", a string entry its text content, and any other type its
				// value attribute.
				value = !type.equals("string") ? (type.equals("null") ? "" 
						: node.getAttributes().getNamedItem("value").getNodeValue()) 
						: node.getTextContent();
			}
		}

		public String getValue() {
			return value;
		}

		public String getKey() {
			return key;
		}

		public String getType() {
			return type;
		}

		public void setKey(String newKey) {
			key = newKey;
			// Writes through to the name attribute so that the next serialisation carries the new
			// key.
			node.getAttributes().getNamedItem("name").setNodeValue(key);
		}

		public void setValue(String newVal) {
			value = newVal;
			// Non-string types need an existing value attribute; strings go to text content,
			// matching how entries are read.
			if (!getType().equals("string")) {
				node.getAttributes().getNamedItem("value").setNodeValue(value);
			} else {
				node.setTextContent(value);
			}
		}

	}

	private void showEditDialog(IconItemAdapter.ExpandableItem<PreferenceEntry> element) {
		PreferenceEntry entry = element.value;
		TextInputDialog dialog = new TextInputDialog();
		dialog.attachWithDefaults(getActivity());
		dialog.setText(entry.getKey());
		dialog.setTitleRes(R.string.editPrefs_action_editKey)
				.setPositiveButtonRes(
						R.string.action_save,
						(df, button) -> {
              String result = ((TextInputDialog) df).getInputText();
              entry.setKey(result);
              // title changes only the shown label; setKey has already updated the DOM.
              element.title = result;
              markModifiedAndRefresh();
            })
				.setNegativeButtonRes(R.string.action_close, null)
				.show();
	}

	private void showEditValueDialog(IconItemAdapter.ExpandableItem<PreferenceEntry> element) {
    PreferenceEntry entry = element.value;

    // A null entry has no value and a set shows a joined summary, so neither is edited here.
    if (entry.type.equals("null") || entry.type.equals("set")) {
      Toast.makeText(getActivity(), R.string.editPrefs_error_cannotEdit, Toast.LENGTH_SHORT).show();
      return;
    }
    TextInputDialog dialog = new TextInputDialog();
    dialog.attachWithDefaults(getActivity());
    dialog.setText(entry.getValue());
    dialog.setTitle("[" + entry.getType() + "] " + entry.getKey());
    dialog.setPositiveButtonRes(
            R.string.action_save,
            (df, button) -> {
              String result = ((TextInputDialog) df).getInputText();
              entry.setValue(result);
              element.description = result;
              markModifiedAndRefresh();
            })
        .setNegativeButtonRes(R.string.action_close, null)
        .show();
  }


    private void confirmDeleteEntry(IconItemAdapter.ExpandableItem<PreferenceEntry> item) {
		final PreferenceEntry entry = item.value;
		new AlertDialogFragment()
				.setActivity(getActivity())
				.setTitle("[" + entry.getType() + "] " + entry.getKey())
				.setMessageRes(R.string.editPrefs_dialog_deleteEntry_message)
				.setPositiveButtonRes(R.string.action_delete, (fragment, which) -> {
                    // The entry leaves the DOM, the backing list and the view, so the saved file
                    // and the list stay the same.
                    mapNode.removeChild(entry.node);
                    preferenceItems.remove(item);
                    // removeItems takes a set, so the single item is wrapped in one.
                    java.util.Set<IconItemAdapter.ExpandableItem> items = new java.util.HashSet<>();
                    items.add(item);
                    preferencesListView.removeItems(items);
                    markModifiedAndRefresh();
                })
				.setNegativeButtonRes(R.string.action_close, null)
				.show();
	}

}
