/*
 * Starts MainActivity_ the way a phone launch would and provides the shared helpers the other test
 * classes use. The one test installs two fake packages into the shadow package manager, starts the
 * activity, checks that the root-check progress dialog comes first, and then waits until the app
 * list shows those packages. The static helpers build and install fake packages, open an editor
 * fragment on a file inside a running activity, poll a condition while pumping the main looper,
 * and collect the visible text of a window. The controller field is shared state: open sets it and
 * other classes use it to drive the activity lifecycle.
 */
package com.dorvorix.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvorix.appmanager.fragments.FilteredAppsFragment;
import com.dorvorix.appmanager.gui.dialogs.ProgressDialog;
import com.felixheller.sharedprefseditor.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the launcher activity as the phone would: root check through su, then the app list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startFindsRootAndListsInstalledApps() throws Exception {
        install(app(tmp, "com.example.notes", "Notes"));
        install(app(tmp, "com.example.weather", "Weather"));

        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // The first dialog shown during setup is expected to be the progress dialog for the root
        // check.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.tasks_checkingRoot), progress.getMessage().toString());

        // Waiting until the progress dialog is gone as well ensures the root check has finished
        // before hasRootAccess is read.
        waitFor(() -> StartupTest.current(activity) instanceof FilteredAppsFragment
                && texts(activity).contains("Weather") && !progress.isShowing());
        assertTrue(MainActivity.hasRootAccess());
        assertNull(StartupTest.dialog(R.string.dialog_noRoot_title));
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("Notes"));
        // The row subtitle is "v", the version name, " - " and the package name, giving "v1.0 -
        // com.example.notes".
        assertTrue(texts.toString(), texts.contains("v1.0 - com.example.notes"));
    }

    /** An app, version 1.0 (code 3), with a data folder and an apk that holds "apk"; not installed yet. */
    static PackageInfo app(TemporaryFolder tmp, String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.versionCode = 3;
        ApplicationInfo app = info.applicationInfo = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        // newFolder and newFile fail if the name already exists, so each package name can be built
        // once per temporary folder.
        app.dataDir = tmp.newFolder(packageName).getPath();
        File apk = tmp.newFile(packageName + ".apk");
        Files.write(apk.toPath(), "apk".getBytes());
        // Both source paths point to the same small file, so anything that reads the apk from
        // either one gets the same bytes.
        app.sourceDir = app.publicSourceDir = apk.getPath();
        return info;
    }

    static void install(PackageInfo info) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Holds the controller of the activity most recently started by open. It is static, so it
     * keeps that value into later tests until open runs again.
     */
    static org.robolectric.android.controller.ActivityController<MainActivity_> controller;

    /** Starts the app and shows the editor on the file, as the file list does. */
    static MainActivity_ open(Fragment editor, File file) throws Exception {
        // Waits for the app list first so the editor is shown on top of a finished start-up and
        // not in the middle of it.
        MainActivity_ activity = (controller = Robolectric.buildActivity(MainActivity_.class)).setup().get();
        waitFor(() -> StartupTest.current(activity) instanceof FilteredAppsFragment);
        Bundle args = new Bundle();
        // The editor receives its file through the filePath argument, which is set before
        // showFragment adds the fragment.
        args.putString("filePath", file.getPath());
        editor.setArguments(args);
        activity.showFragment(editor);
        return activity;
    }

    /**
     * Polls every 50 ms for up to 30 seconds, running queued main-looper tasks between checks, so
     * work posted from background threads can land. That is at most about 600 rounds before the
     * test fails with a timeout.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Lays the window out and returns the text of every visible TextView. */
    static List<String> texts(android.app.Activity activity) {
        // Measuring and laying out at a fixed 480 by 1600 pixels makes lists create their row
        // views even though no real screen draws them.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so visible children of a
        // hidden parent are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
