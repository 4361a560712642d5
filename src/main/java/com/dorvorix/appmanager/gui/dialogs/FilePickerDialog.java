/*
 * Browses the file system as a chain of dialogs, one dialog per directory. Each dialog lists the
 * readable entries of its directory, with ".." first when a parent exists and a trailing "/" on
 * subdirectories. Tapping a directory opens a new dialog with a copy of these arguments aimed at
 * that directory. Tapping a file reports it to the file callback. In folder mode the list shows
 * directories only, and a positive button reports the directory being shown. The current directory
 * and its entries are kept in static fields, so click handlers read the values of the most
 * recently created dialog.
 */
package com.dorvorix.appmanager.gui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilePickerDialog extends AlertDialogFragment {
    private String[] listEntries(File currentDir) {
        final List<String> contents = new ArrayList<>();
        // In folder mode, files are hidden. Otherwise a file is kept when no suffix is set, or
        // when its lower-cased name ends with the "fileEndsWith" suffix. Directories are always
        // kept.
        boolean pickDirectoryOnly = getArguments().getBoolean("pickDirectory", false);
        String[] s;
        String fileEndsWith = getArguments().getString("fileEndsWith");
        // A directory that does not exist gives an empty list, without even "..".
        if(currentDir.exists()){
            if (currentDir.getParentFile() != null) contents.add(PARENT_DIR);
            s = currentDir.list((dir, filename) -> {
                File sel = new File(dir, filename);
                if (!sel.canRead())
                    return false;
                return pickDirectoryOnly ? sel.isDirectory() : ((fileEndsWith == null || filename.toLowerCase(Locale.US).endsWith(fileEndsWith)) || sel.isDirectory());
            });
            // A directory that cannot be listed gives null, and then only ".." is offered.
            for (String entry : s != null ? s : new String[0]) {
                File file = new File(currentDir + "/" + entry);
                if (file.isDirectory()) {
                    // The trailing "/" marks directories in the list. java.io.File drops the slash
                    // again when resolveChild builds the path.
                    entry = entry + "/";
                }
                contents.add(entry);
            }
        }
        return contents.toArray(new String[contents.size()]);
    }
	// shared with the dialogs opened for subdirectories
	private static File currentDir;
	/**
	 * Indexed by the clicked position, so it must match the list shown by the dialog the user is
	 * tapping.
	 */
	private static String[] entries;
    private static final String PARENT_DIR = "..";

	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		return attachWithDefaults(activity);
	}

	public FilePickerDialog setPickDirectory(boolean enabled) {
		args.putBoolean("pickDirectory", enabled);
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Starts at external storage unless the arguments hold an initialPath. The static
		// currentDir is overwritten each time a dialog is created.
		currentDir = Environment.getExternalStorageDirectory();
		if (getArguments().containsKey("initialPath"))
			currentDir = new File(getArguments().getString("initialPath"));
		builder.setTitle(currentDir.getPath());
		// Outside folder mode, the stored label for the "select directory" button is removed
		// before configureBuilder runs.
		if (!getArguments().getBoolean("pickDirectory", false))
			getArguments().remove("positiveButtonText");
		entries = listEntries(currentDir);
        // Clicks are sent under the key where setFileSelectedCallback stored its wrapped listener.
        builder.setItems(entries, (dialog, which) -> dispatchClick("onFileSelectedListener", which));
		configureBuilder(builder);
		return builder.create();
	}

    public FilePickerDialog attachWithDefaults(FragmentActivity activity) {
        super.setActivity(activity);
        // Both handlers are installed with null listeners, so the list click and the positive
        // button always exist.
        setFileSelectedCallback(null);
        setDirectoryPickedCallback(null);
        return this;
    }

	private FilePickerDialog copyForDirectory(FragmentActivity activity, FilePickerDialog currentDialog) {
		FilePickerDialog dialog = new FilePickerDialog().attachWithDefaults(activity);
		// Cloning the arguments carries over the listener, the mode, the suffix and the labels. It
		// replaces the arguments that attachWithDefaults just installed.
		dialog.args = (Bundle) currentDialog.getArguments().clone();
		return dialog;
	}

	public FilePickerDialog setInitialPath(File currentDir) {
		args.putString("initialPath", currentDir.getAbsolutePath());
		return this;
	}

	public FilePickerDialog setFileSelectedCallback(final FileSelectedCallback listener) {
		args.putParcelable("onFileSelectedListener",
				wrapListener((dialog, which) -> {
					String selectedFile = entries[which];
					// ".." resolves to the parent directory, and any other entry resolves to a
					// child of the static currentDir.
					File sel = resolveChild(currentDir, selectedFile);
                    if (sel.isDirectory()) {
						// Also moves this dialog's own initial path to the chosen directory,
						// before the copy is made.
						setInitialPath(sel);
						FilePickerDialog nextDialog = new FilePickerDialog().copyForDirectory(dialog.getActivity(), this);
						nextDialog.setInitialPath(sel);
						nextDialog.show();
                    } else {
						if (listener != null)
							listener.onFileSelected(sel);
                    }
                })
		);
		return this;
	}

	public FilePickerDialog setDirectoryPickedCallback(final DirectoryPickedCallback listener) {
		setPositiveButtonRes(R.string.dialog_filePicker_selectDirectory,
				(dialog, which) -> {
					if (listener != null)
						listener.onDirectoryPicked(currentDir);
				}
		);
		return this;
	}

	private File resolveChild(File parent, String child) {
		if (child.equals(PARENT_DIR))
			return parent.getParentFile();
		else
			return new File(parent, child);
	}

	public interface DirectoryPickedCallback {
		void onDirectoryPicked(File directory);
	}

	public interface FileSelectedCallback {
		void onFileSelected(File file);
	}
}
