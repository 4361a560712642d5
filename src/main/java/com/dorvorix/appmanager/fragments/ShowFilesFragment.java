package com.dorvorix.appmanager.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.AppComparator;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.gui.CustomListView;
import com.dorvorix.appmanager.gui.IconItemAdapter;
import com.dorvorix.appmanager.gui.dialogs.AlertDialogFragment;
import com.dorvorix.appmanager.gui.dialogs.DeleteFileDialog;
import com.dorvorix.appmanager.gui.dialogs.ExportFileDialog;
import com.dorvorix.appmanager.gui.dialogs.FilePickerDialog;
import com.dorvorix.appmanager.utils.FileHasher;
import com.dorvorix.appmanager.tasks.BackgroundTask;
import com.dorvorix.appmanager.tasks.ListFilesTask;
import com.dorvorix.appmanager.tasks.RootTask;
import com.dorvorix.appmanager.tasks.SaveFileTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ShowFilesFragment extends NavigationListFragment {
	
	/** package of the app whose files are shown */
	String packageName;
	PackageInfo packageInfo;
	FileListTask fileLoader;
	
	List<IconItemAdapter.ExpandableItem> fileItems;
	
	/** temporary directory used to store a copy of files which user opened in a third party app (see {@link #openWithThirdPartyApp(String)}) **/
	File tmpDir;
	/** additional information about a third party app which is currently editing a file **/
	ThirdPartyEditationInfo editationInfo = new ThirdPartyEditationInfo();
	
	static class ThirdPartyEditationInfo implements Parcelable {
		/** MD5-hash of the original version of the file before editation by third party app (see {@link FileHasher#md5(String)}) */
		public String originalMd5;
		/** path of file which is being edited by third party app */
		public String fileToBeReplaced;
		/** name of file in {@link ShowFilesFragment#tmpDir} which is a copy of {@link #fileToBeReplaced} */
		public String tmpFileName;
		
		ThirdPartyEditationInfo() {}
		
		@Override
		public int describeContents () {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Write order must match the read order in the Parcel constructor.
			dest.writeString(originalMd5);
			dest.writeString(fileToBeReplaced);
			dest.writeString(tmpFileName);
		}
		
		ThirdPartyEditationInfo(Parcel in) {
			// Reads in the same order writeToParcel writes.
			originalMd5 = in.readString();
			fileToBeReplaced = in.readString();
			tmpFileName = in.readString();
		}
		
		public static final Parcelable.Creator<ThirdPartyEditationInfo> CREATOR = new Parcelable.Creator<ThirdPartyEditationInfo>() {
			@Override
			public ThirdPartyEditationInfo createFromParcel(Parcel in) {
				return new ThirdPartyEditationInfo(in);
			}

			@Override
			public ThirdPartyEditationInfo[] newArray(int size) {
				return new ThirdPartyEditationInfo[size];
			}
		};
		
		@Override
		public String toString() {
			return "ThirdPartyEditationInfo{" +
					"originalMd5='" + originalMd5 + '\'' +
					", fileToBeReplaced='" + fileToBeReplaced + '\'' +
					", tmpFileName='" + tmpFileName + '\'' +
					'}';
		}
	}
	
	static class FileTypeInfo {
		private Drawable icon;
		private Class editorClass;

		public FileTypeInfo(Drawable icon, Class editorClass) {
			this.icon = icon;
			this.editorClass = editorClass;
		}
		
		public Class getEditorClass() {
			return editorClass;
		}
		
		public Drawable getIcon() {
			return icon;
		}
		
		public static FileTypeInfo forFile(Context context, String filePath) {
			Drawable icon;
			Class editorClass = null;
			
			int iconId;
			int colorId;
			
			// The shared_prefs test comes first, so any file under shared_prefs/, even one ending
			// in .db, opens in the prefs editor. The MIME test is only reached when the path test
			// and the .db test both fail.
			if(filePath.contains("shared_prefs/")) {
				iconId = R.drawable.ic_settings;
				colorId = R.color.editPreferences_primary;
				editorClass = EditPreferencesStateFragment.class;
			}
			else if(filePath.endsWith(".db")) {
				iconId = R.drawable.ic_database;
				colorId = R.color.editDatabase_primary;
				editorClass = TableBrowseFragment.class;
			}
			else if(FileHasher.getMimeType(filePath).contains("text/")) {
				iconId = R.drawable.ic_text_file;
				colorId = R.color.editFile_primary;
				editorClass = EditFileStateFragment.class;
			}
			else {
				iconId = R.drawable.ic_file;
				colorId = R.color.showFiles_unknownFileType;
			}
			
			icon = ContextCompat.getDrawable(context, iconId);
			icon = androidx.core.graphics.drawable.DrawableCompat.wrap(icon);
			androidx.core.graphics.drawable.DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorId));
			
			return new FileTypeInfo(icon, editorClass);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search:
				return true;
			case R.id.action_viewExportedFiles:
					try {
						File exportedFilesDirectory = getContext().getExternalFilesDir(null);
						
						// A missing or empty export directory is reported as an error toast
						// instead of opening a viewer.
						if(exportedFilesDirectory == null || !exportedFilesDirectory.exists() || exportedFilesDirectory.list().length == 0)
							throw new Exception(getString(R.string.showFiles_exception_noExportedFiles));
						
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(exportedFilesDirectory), "resource/folder");
						
						// Without an app that handles the folder type, the user sees an error
						// toast instead of an activity start failure.
						if(intent.resolveActivityInfo(getContext().getPackageManager(), 0) == null)
							throw new Exception(getString(R.string.showFiles_exception_noFileExplorer));
						
						startActivity(intent);
					}
					catch (Exception ex) {
						Toast.makeText(getActivity(), getString(R.string.tasks_error_, ex.getMessage()), Toast.LENGTH_SHORT).show();
					}
		}
		// Both handled actions still pass through to the base class, except search, which returns
		// early.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchAvailable = false;
		
		try {
			new LogBuilder("getting list of files for " + packageName).print();
			packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException ex) {}
		
		tmpDir = getContext().getExternalCacheDir();
		// Lists the target app's data directory.
		fileLoader = new FileListTask(this, packageInfo.applicationInfo.dataDir);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		fileLoader.execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (CustomListView) inflater.inflate(R.layout.fragment_show_files, container, false);
		listView.setOnItemClickListener((adapter, view, item, position) -> {
			
			if(item instanceof IconItemAdapter.ExpandableItem) {
				IconItemAdapter.ExpandableItem eitem = (IconItemAdapter.ExpandableItem) item;
				Object value = eitem.value;
				
				if(value instanceof String) {
					openFile((String) value);
					return true;
				}
			}
			
			return false;
		});
		listView.setSaveEnabled(true);
		return listView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_show_files, menu);
		
		setupSearch(menu, listView, R.id.action_search);
	}

	@Override
	protected int getPrimaryColor() {
		// fall back to the primary color if the app icon is no bitmap
		
		if(!(packageInfo.applicationInfo.loadIcon(getContext().getPackageManager()) instanceof BitmapDrawable))
			return ContextCompat.getColor(getContext(), R.color.primary);
		
		Bitmap iconBmp = ((BitmapDrawable) packageInfo.applicationInfo.loadIcon(getContext().getPackageManager())).getBitmap();
		
		return androidx.palette.graphics.Palette.from(iconBmp).generate().getVibrantColor(ContextCompat.getColor(getContext(), R.color.primary));
	}
	
	@Override
	protected String getToolbarTitle() {
		return packageInfo.applicationInfo.loadLabel(getContext().getPackageManager()).toString();
	}
	
	private void startEditor(String filePath, Class editor) {
		try {
			new LogBuilder("creating " + editor.getName() + "  with filePath = " + filePath).print();
			
			// The editor class must extend NavigationListFragment and have a public no-argument constructor.
			// Any exception is swallowed, and nothing opens.
			NavigationListFragment fragment = (NavigationListFragment) editor.newInstance();
			Bundle args = new Bundle();
			// The file path reaches the editor only through this argument key.
			args.putString("filePath", filePath);
			fragment.setArguments(args);
			
			showFragment(fragment);
		}
		catch (Exception ex) {}
	}
	
	/** Opens a dialog so that the user can choose in which editor he wants to open the file with the path specified by parameter filePath */
	private void showOpenWithDialog(String filePath) {
		AlertDialogFragment dlg = new AlertDialogFragment().setActivity(getActivity()).setTitleRes(R.string.showFiles_openWith);
		dlg.setItems(
				new String[] {
						getString(R.string.showFiles_openWith_plainTextEditor),
						getString(R.string.showFiles_openWith_sharedPrefsEditor),
						getString(R.string.showFiles_openWith_sqliteEditor),
						getString(R.string.showFiles_openWith_thirdPartyApps),
				},
				(dialog, which) -> {
					// The indices follow the order of the item array above; keep both in sync.
					switch (which) {
						case 0: //plain text editor
							openFileWithEditor(filePath, EditFileStateFragment.class);
							break;
						case 1: //shared prefs editor
							openFileWithEditor(filePath, EditPreferencesStateFragment.class);
							break;
						case 2: //sqlite editor
							openFileWithEditor(filePath, TableBrowseFragment.class);
							break;
						case 3: //third party apps
							openWithThirdPartyApp(filePath);
							break;
					}
				});
		dlg.show();
	}
	
	/**
	 * Lets the user edit the file with the path specified by parameter filePath in a third party app.
	 * After the user chose as which type the file should be opened, the file is copied to {@link #tmpDir}
	 * and opened from there; changes can be adopted afterwards (see {@link #onActivityResult(int, int, Intent)}).
	 */
	private void openWithThirdPartyApp(String filePath) {
		// tmpDir lives on external storage, so nothing is copied when it is not mounted.
		if (!isSdCardMounted()) return;
		
		// Without an external cache dir there is nowhere to put the copy.
		if (tmpDir == null) {
			Toast.makeText(getActivity(), R.string.tasks_error, Toast.LENGTH_LONG).show();
			return;
		}
		
		tmpDir.mkdirs();
		// Clearing here lets onActivityResult treat whatever is left in tmpDir as the copy from
		// this edit.
		FileHasher.clearDirectory(tmpDir);
		
		editationInfo.fileToBeReplaced = filePath;
		
		//keep showing the hint for a few seconds
		final Toast toast = Toast.makeText(getActivity(), R.string.showFiles_openWith_thirdPartyApps_hint, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		// Ticks every 500 ms for 7.5 s, so the short toast is shown again about 15 times and stays
		// visible. The timer is also handed to the copy task.
		CountDownTimer timer = new CountDownTimer(7500, 500) {
			/** shows the hint again on every tick so that it stays visible **/
			@Override
			public void onTick(long millisUntilFinished) {
				toast.show();
			}
			
			@Override
			public void onFinish()	{
				toast.cancel();
			}	
		};
		timer.start();
		
		String[] openAsLabels = {
				getString(R.string.showFiles_openAs_text),
				getString(R.string.showFiles_openAs_image),
				getString(R.string.showFiles_openAs_audio),
				getString(R.string.showFiles_openAs_package),
				getString(R.string.showFiles_openAs_undefined)
		};
		AlertDialogFragment dialog = new AlertDialogFragment().setActivity(getActivity()).setTitleRes(R.string.showFiles_openAs);
		dialog.setItems(openAsLabels, (d, mimeIndex) -> {
			String fileName = new File(filePath).getName();
			// The timestamp prefix keeps copies of files with the same name apart, e.g.
			// "tmp_<millis>_settings.xml".
			editationInfo.tmpFileName = "tmp_" + new Date().getTime() + "_" + fileName;
			
			File tmpFile = new File(tmpDir, editationInfo.tmpFileName);
			
			// The copy target handed to the task uses the /mnt/shell/emulated/ form of the path,
			// while tmpFile keeps the /storage/emulated/ form. The rewrite on the way back in
			// onActivityResult must stay the same so both sides name the same file.
			String tmpFilePath = tmpFile.getPath().replace("/storage/emulated/", "/mnt/shell/emulated/");
			CopyFileTask task = new CopyFileTask(this, this, filePath, tmpFilePath, tmpFile, mimeIndex, timer);
			task.setCancelable(true);
			task.startLoader();
		});
		dialog.show();
	}
	
	/** Opens a file with the editor matching its type */
	private void openFile(String filePath) {
		openFileWithEditor(filePath, null);
	}
	
	/** Opens a file in the editor specified by the parameter editor
	 * @param editor The editor to use to open the file specified by parameter filePath. If null, tries to choose an appropriate editor for the type of file
	 * */
	private void openFileWithEditor(final String filePath, final Class editor) {
		Class editorClass = editor;
		
		if(editorClass == null) {
			editorClass = FileTypeInfo.forFile(getContext(), filePath).getEditorClass();
			if (editorClass == null) {
				//there is no editor for this file type, so we show the user a list to open the file with
				showOpenWithDialog(filePath);
				return;
			}
		}
		
		// While the target app runs, the user must confirm killing it before the editor opens.
		// Cancel opens nothing.
		if(isAppRunning()) {
			final Class finalEditorClass = editorClass;
			AlertDialogFragment dialog = new AlertDialogFragment()
					.setActivity(getActivity())
					.setTitleRes(R.string.showFiles_dialog_appRunning_title)
					.setMessage(getString(R.string.showFiles_dialog_appRunning_message, getToolbarTitle()))
					.setPositiveButtonRes(R.string.action_continue, (dlgInterface, which) -> {
						killApp();
						startEditor(filePath, finalEditorClass);
					})
					.setNegativeButtonRes(R.string.action_cancel, null);
			dialog.show();
		}
		else startEditor(filePath, editorClass);
	}
	
	/** Lets the user choose a file from the external app directory which should replace the file with the path specified by parameter filePath */
	private void importFile(String filePath) {
		if(!isSdCardMounted()) return;
		
		FilePickerDialog dlg = new FilePickerDialog();
		dlg.attachWithDefaults(getActivity());
		dlg.setInitialPath(getContext().getExternalFilesDir(null));
		// The chosen file is the source and filePath the target of the import.
		dlg.setFileSelectedCallback(file -> {
			confirmImportFile(filePath, file.getAbsolutePath());
		});
		dlg.show();
	}
	
	/** Shows the dialog for exporting the file with the path specified by parameter filePath **/
	private void showExportDialog(String filePath) {
		if(!isSdCardMounted()) return;
		
		ExportFileDialog dlg = new ExportFileDialog();
		dlg.show(getActivity(), filePath);
		dlg.setPackageName(packageName);
		dlg.show();
	}
	
	/** Called when the third party app returns; asks the user whether a changed copy in {@link #tmpDir} should replace the original file */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 is handled; other results are ignored.
		if(requestCode == 0) {
			// A missing or empty tmp directory is reported as an error.
			String[] files = tmpDir != null ? tmpDir.list() : null;
			if(files == null || files.length == 0) {
				Toast.makeText(getActivity(), R.string.tasks_error, Toast.LENGTH_SHORT).show();
			}
			else {
				// The tmp directory is cleared before each third-party edit, so normally only the
				// copy from this round is listed. With one entry or three or more, the recorded
				// copy name is kept if it is still there; otherwise the first listed entry is
				// used.
				if(files.length == 1 || files.length >= 3) {
					//keep the known name of the edited copy if it is still there, otherwise use the first file
					boolean foundFilePath = false;
					for (String file : files) {
						if (file.equals(editationInfo.tmpFileName)) {
							foundFilePath = true;
							break;
						}
					}
					
					if (!foundFilePath)
						editationInfo.tmpFileName = files[0];
				}
				else if(files.length == 2) {
					// With exactly two entries the one that is not the recorded copy wins: the
					// third-party app saved its edit beside the copy.
					String recordedName = editationInfo.tmpFileName;
					editationInfo.tmpFileName = files[0];
					if (!files[1].equals(recordedName))
						editationInfo.tmpFileName = files[1];
				}
				
				// Any difference from the hash recorded before editing counts as a change. An
				// unchanged copy is discarded without asking.
				if(!FileHasher.md5(tmpDir + "/" + editationInfo.tmpFileName).equals(editationInfo.originalMd5)) {
					// data has changed -> ask user whether edited file should replace old file
					new AlertDialogFragment().setActivity(getActivity())
							.setTitleRes(R.string.dialog_adoptChanges_title)
							.setMessageRes(R.string.dialog_adoptChanges_message)
							.setPositiveButtonRes(R.string.action_yes, (dialog, which) -> {
								// Same path rewrite as in openWithThirdPartyApp, so the import
								// reads from the location the copy was written to.
								confirmImportFile(editationInfo.fileToBeReplaced,
												  (tmpDir + "/" + editationInfo.tmpFileName).replace("/storage/emulated/", "/mnt/shell/emulated/"));
							})
							.setNegativeButtonRes(R.string.action_cancel, null)
							.show();
				}
				else {
					// data hasn't changed -> clear the tmp directory
					FileHasher.clearDirectory(tmpDir);
				}
			}
		}
	}
	
	/**
	 * Shows a dialog to the user, which asks the user whether he really wants to replace the file specified by the first parameter with the file specified by the second parameter.
	 * @param importTo path of the file which should be deleted/replaced
	 * @param importFrom path of that file which should be copied to the location specified by importTo
	 */
	private void confirmImportFile(final String importTo, final String importFrom) {
		//ask whether user really wants to import file
		AlertDialogFragment dialog = new AlertDialogFragment().setActivity(getActivity())
				.setTitleRes(R.string.dialog_importFile_areYouSure_title)
				.setMessage(Html.fromHtml(getString(R.string.dialog_importFile_areYouSure_message, importTo, importFrom)))
				.setPositiveButtonRes(R.string.action_yes, (d, which) -> {
					SaveFileTask task = new SaveFileTask(this, importFrom, importTo);
					task.setMessageResource(R.string.tasks_importFile_success);
					task.startLoader();
				})
				.setNegativeButtonRes(R.string.action_cancel, null);
		dialog.show();
	}
	
	/**
	 * Shows a dialog to the user, which asks the user whether he really wants to delete a file.
	 * @param filePath path of the file which should be deleted
	 * @param fileItem item that is supposed to be deleted
	 */
	private void confirmDeleteFile(String filePath, IconItemAdapter.ExpandableItem fileItem) {
		// After a successful delete, the callback removes the item and refreshes the list.
		DeleteFileDialog dialog = new DeleteFileDialog();
		dialog.show(getActivity(), filePath);
		dialog.setOnDeletedCallback(() -> {
			((IconItemAdapter.ExpandableItem) fileItem.getParent()).getChildren().remove(fileItem);
			listView.setItems(fileItems);
			listView.setExpandedState(CustomListView.saveExpandedState(fileItems, ""));
		});
		dialog.show();
	}
	
	private boolean isSdCardMounted() {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getActivity(), R.string.showFiles_error_sdCardUnavailable, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	/** Returns the pid of the currently running app (if there is one) and -1 otherwise */
	@Deprecated
	private int getRunningPid() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		if(am != null) {
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// The name is compared case-insensitively, and entries with pid -1 are skipped.
				if (process.processName.equalsIgnoreCase(packageName) && process.pid != -1) return process.pid;
			}
		}
		
		return -1;
	}
	
	/** Whether the currently running process of the app is active */
	private boolean isAppRunning() {
		return getRunningPid() != -1 || app.root.RootCommands.isProcessRunning(packageName);
	}
	
	/** Closes the currently running process of the app
	 * @return true if the app is still running, false otherwise
	 * */
	private boolean killApp() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		if(am != null) am.killBackgroundProcesses(packageName);
		
		// The second attempt runs only if the process survived killBackgroundProcesses.
		if(isAppRunning()) app.root.RootCommands.killProcess(packageName);
		
		return isAppRunning();
	}
	
	private static class FileListTask extends BackgroundTask<String, List<IconItemAdapter.ExpandableItem>> {
		String path;
		
		public FileListTask(androidx.fragment.app.Fragment fragment, String path) {
			super(fragment, path.hashCode());
			this.path = path;
			updateMessage(fragment.getString(R.string.tasks_loadingFiles));
		}
		
		@Override
		protected List<IconItemAdapter.ExpandableItem> doInBackground(String... params) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					BackgroundTask<RootTask.LoggingCommand, List<String>> task = new ListFilesTask(getFragment(), path) {
						@Override
						protected List<String> doInBackground(RootTask.LoggingCommand... commands) {
							List<String> files = super.doInBackground(commands);
							
							//sort files alphabetically, but put files inside shared_prefs, databases, .db files and files dir first and files from cache last
							Collections.sort(files, (s1s, s2s) -> {
								String s1 = s1s.toLowerCase(Locale.US);
								String s2 = s2s.toLowerCase(Locale.US);
								
								if(s1.contains("shared_prefs/") && !s2.contains("shared_prefs/")) return -1;
								else if(!s1.contains("shared_prefs/") && s2.contains("shared_prefs/")) return 1;
								else if(s1.contains("databases/") && !s2.contains("databases/")) return -1;
								else if(!s1.contains("databases/") && s2.contains("databases/")) return 1;
								else if(s1.matches("^.*\\.db(-[a-zA-Z]+)?$") && !s2.matches("^.*\\.db(-[a-zA-Z]+)?$")) return -1;
								else if (!s1.matches("^.*\\.db(-[a-zA-Z]+)?$") && s2.matches("^.*\\.db(-[a-zA-Z]+)?$")) return 1;
								else if(s1.contains("files/") && !s2.contains("files/")) return -1;
								else if (!s1.contains("files/") && s2.contains("files/")) return 1;
								else if (s1.contains("cache/") && !s2.contains("cache/")) return 1;
								else if (!s1.contains("cache/") && s2.contains("cache/")) return -1;
								else return s1.compareTo(s2);
							});
							
							List<IconItemAdapter.ExpandableItem> groups = new ArrayList<>();
							
							Context context = getFragment().getContext();
							// Groups take ids 1 to 4, so the first file gets id 5.
							AtomicInteger itemId = new AtomicInteger(1); //used to give every item a unique id
							//group of files inside shared_prefs
							IconItemAdapter.IconItem<String> sharedItemsGroup = new IconItemAdapter.IconItem<>(context.getString(R.string.showFiles_sharedPrefsGroup), context.getString(R.string.showFiles_sharedPrefsGroup_description));
							// Only the shared prefs and database groups start expanded.
							sharedItemsGroup.setExpanded(true);
							sharedItemsGroup.setId(itemId.getAndIncrement());
							List<IconItemAdapter.IconItem> sharedItems = new LinkedList<>();
							//group of database files
							IconItemAdapter.IconItem<String> dbItemsGroup = new IconItemAdapter.IconItem<>(context.getString(R.string.showFiles_dbFilesGroup), context.getString(R.string.showFiles_dbFilesGroup_description));
							// Database group starts expanded, like the shared prefs group.
							dbItemsGroup.setExpanded(true);
							dbItemsGroup.setId(itemId.getAndIncrement());
							List<IconItemAdapter.IconItem> dbItems = new LinkedList<>();
							//group of files that fit in no other group
							IconItemAdapter.IconItem<String> uncategorizedItemsGroup = new IconItemAdapter.IconItem<>(context.getString(R.string.showFiles_uncategorizedFilesGroup), context.getString(R.string.showFiles_uncategorizedFilesGroup_description));
							// Uncategorized and cache groups start collapsed.
							uncategorizedItemsGroup.setId(itemId.getAndIncrement());
							List<IconItemAdapter.IconItem> uncategorizedItems = new LinkedList<>();
							//group of files from cache dir
							IconItemAdapter.IconItem<String> cacheItemsGroup =  new IconItemAdapter.IconItem<>(context.getString(R.string.showFiles_cacheFilesGroup), context.getString(R.string.showFiles_cacheFilesGroup_description));
							cacheItemsGroup.setId(itemId.getAndIncrement());
							List<IconItemAdapter.IconItem> cacheItems = new LinkedList<>();
							
							for(final String path : files) {
								// The subtitle is the path relative to the data dir, e.g.
								// "<dataDir>/shared_prefs/a.xml" becomes "shared_prefs/a.xml".
								IconItemAdapter.IconItem<String> i = new IconItemAdapter.IconItem<>(new File(path).getName(),
										path.replace(((ShowFilesFragment)getFragment()).packageInfo.applicationInfo.dataDir + "/", ""),
										FileTypeInfo.forFile(context, path).getIcon(), path);
								i.addMenuAction(context.getString(R.string.showFiles_openWith), (viw, item) -> ((ShowFilesFragment)getFragment()).showOpenWithDialog(path));
								i.addMenuAction(context.getString(R.string.showFiles_export), (viw, item) -> ((ShowFilesFragment)getFragment()).showExportDialog(path));
								i.addMenuAction(context.getString(R.string.showFiles_import), (viw, item) -> ((ShowFilesFragment)getFragment()).importFile(path));
								i.addMenuAction(context.getString(R.string.showFiles_delete), (viw, item) -> ((ShowFilesFragment)getFragment()).confirmDeleteFile(path, item));
								i.setId(itemId.getAndIncrement());
								// The grouping checks mirror the sort order, so each group's
								// children stay alphabetical. The .db pattern here runs on the
								// path as given, so only a lowercase "db" suffix counts. A cache/
								// path ending in .db lands in the db group, because that test
								// comes first.
								if(path.toLowerCase().contains("shared_prefs/")) sharedItems.add(i);
								else if(path.toLowerCase().contains("databases/") || path.matches("^.*\\.db(-[a-zA-Z]+)?$")) dbItems.add(i);
								else if(path.toLowerCase().contains("cache/")) cacheItems.add(i);
								else uncategorizedItems.add(i);
							}
							
							//add items to their groups
							sharedItemsGroup.setChildren(sharedItems);
							// Each group title gets its child count appended, e.g. " (3)" for
							// three files.
							sharedItemsGroup.title += " (" + sharedItems.size() + ")";
							dbItemsGroup.setChildren(dbItems);
							dbItemsGroup.title += " (" + dbItems.size() + ")";
							uncategorizedItemsGroup.setChildren(uncategorizedItems);
							uncategorizedItemsGroup.title += " (" + uncategorizedItems.size() + ")";
							cacheItemsGroup.setChildren(cacheItems);
							cacheItemsGroup.title += " (" + cacheItems.size() + ")";
							
							//add created categories to list of groups
							groups.add(sharedItemsGroup);
							groups.add(dbItemsGroup);
							groups.add(uncategorizedItemsGroup);
							groups.add(cacheItemsGroup);
							
							// Delivers the groups to the loader first, then fills the list on the
							// main thread, because this code runs off the main thread.
							FileListTask.this.loader.deliverResult(groups);
							
							new Handler(Looper.getMainLooper()).post(() -> FileListTask.this.onFinished(groups));
							return files;
						}
					};
					task.setShowProgress(false);
					task.execute();
				}
			});
			// Returns null at once. The real groups arrive later through the main-thread post
			// after the listing finishes, and onFinished ignores this null result.
			return null;
		}
		
		@Override
		protected void onFinished(List<IconItemAdapter.ExpandableItem> groups) {
			// Skips the null returned by doInBackground.
			if(groups == null) return;
			ShowFilesFragment fragment = (ShowFilesFragment) getFragment();
			
			//only fill the list if it is still empty
			if(fragment.listView.getItemAdapter().getAdapterItemCount() <= 0) {
				fragment.fileItems = groups;
				fragment.listView.setItemsSorted(groups, new AppComparator.ParentSizeComparator());
				fragment.listView.setExpandedState(CustomListView.saveExpandedState(groups, ""));
			}
			super.onFinished(groups);
		}
	}
}
