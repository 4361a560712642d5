/*
 * Runs once the SaveFileTask work has finished, then offers the user every app that can edit or
 * view file in a single chooser. It first stores an MD5 of file on filesFragment.editationInfo,
 * the state shared with the fragment, and then maps mimeIndex to a MIME type. It asks
 * PackageManager which activities handle ACTION_EDIT and ACTION_VIEW for that type and wraps each
 * one in a LabeledIntent whose label ends in an "editor" or "viewer" suffix. It starts the chooser
 * through filesFragment.startActivityForResult and cancels timer as the last step.
 */
package com.dorvorix.appmanager.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.LogBuilder;
import com.dorvorix.appmanager.tasks.SaveFileTask;
import com.dorvorix.appmanager.utils.FileHasher;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class CopyFileTask extends SaveFileTask {
    final File file;
    final ShowFilesFragment filesFragment;
    final int mimeIndex;
    final CountDownTimer timer;

    CopyFileTask(ShowFilesFragment filesFragment, androidx.fragment.app.Fragment caller, String sourcePath, String tempPath, File file, int mimeIndex, CountDownTimer timer) {
        super(caller, sourcePath, tempPath);
        this.filesFragment = filesFragment;
        this.file = file;
        this.mimeIndex = mimeIndex;
        this.timer = timer;
    }

    @Override
    protected void onFinished(List<String> result) {
        super.onFinished(result);

        // The digest is taken after super.onFinished(result) has run.
        filesFragment.editationInfo.originalMd5 = FileHasher.md5(file.getPath());
        new LogBuilder("originalMd5 = " + filesFragment.editationInfo.originalMd5).print();

        final String mime = mimeIndex == 0 ? "text/*" : mimeIndex == 1 ? "image/*" : mimeIndex == 2 ? "audio/*" : mimeIndex == 3 ? "video/*" : mimeIndex == 4 ? "application/*" : "*/*";
        final Uri uri = Uri.fromFile(file);

        Intent intentView = new Intent(Intent.ACTION_VIEW);
        intentView.setDataAndType(uri, mime);

        Intent intentEdit = new Intent(Intent.ACTION_EDIT);
        intentEdit.setDataAndType(uri, mime);

        List<ResolveInfo> editorList, viewerList ;
        // A TreeMap sorts the entries by key, so the chooser order does not depend on query order.
        // An entry whose key repeats replaces the earlier one.
        TreeMap<String, LabeledIntent> chooserIntents = new TreeMap<>();

        // The leading space separates the suffix from the app label it is appended to. Both
        // suffixes share the same secondary text colour.
        CharSequence openAsEditor = new SpannableString(" " + filesFragment.getString(R.string.showFiles_openAs__editor));
        ((Spannable) openAsEditor).setSpan(
                new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textColorSecondaryInverted)),
                0,
                openAsEditor.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        CharSequence openAsViewer = new SpannableString(" " + filesFragment.getString(R.string.showFiles_openAs__viewer));
        ((Spannable) openAsViewer).setSpan(
                new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textColorSecondaryInverted)),
                0,
                openAsViewer.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        PackageManager pm = getContext().getPackageManager();
        editorList = pm.queryIntentActivities(intentEdit, 0);
        // Entries below this index are editors. Once the viewers are appended below, every index
        // at or above it is a viewer.
        int editorCount = editorList.size();

        viewerList = pm.queryIntentActivities(intentView, 0);

        // Appending the viewers after the editors keeps editorCount valid as the boundary between
        // the two groups. An app that both edits and views appears twice, once with each suffix.
        editorList.addAll(viewerList);

        for (int i = 0; i < editorList.size(); i++) {
            ResolveInfo resolveInfo = editorList.get(i);
            String packageName = resolveInfo.activityInfo.packageName;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
            // Viewers get the action they resolved for.
            intent.setAction(i >= editorCount ? Intent.ACTION_VIEW : Intent.ACTION_EDIT);
            intent.setDataAndType(uri, mime);

            CharSequence name = TextUtils.concat(resolveInfo.loadLabel(pm), i >= editorCount ? openAsViewer : openAsEditor);
            // The key is the visible label plus the package name. For example, an app labelled
            // "Notes" that is an editor gets the key "Notes editor" followed by its package, so
            // its viewer entry gets a different key. Two activities of one package with the same
            // label and role collapse into one entry.
            chooserIntents.put(name.toString() + packageName, new LabeledIntent(intent, packageName, name, resolveInfo.icon));
        }

        // The largest key becomes the chooser's main intent and the rest become its initial
        // intents. If nothing resolves, the plain view intent goes to the chooser, which says so.
        Intent selectorIntent = chooserIntents.isEmpty() ? intentView : chooserIntents.remove(chooserIntents.lastKey());

        Intent chooserIntent = Intent.createChooser(selectorIntent, filesFragment.getString(R.string.showFiles_openWith));

        // The entries left in the map become the extra rows. This is an empty array when only one
        // entry resolved.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntents.values().toArray(new Parcelable[0]));
        filesFragment.startActivityForResult(chooserIntent, 0);

        // The timer is cancelled only after the chooser has been started.
        timer.cancel();
    }
}
