package com.dorvorix.appmanager.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.fragments.InflatedUnlockProFragment;

/**
 * Opens the store pages, the license screen and the feedback mail.
 */
public class FeedbackHelper {

    /**
     * Store page of the given package.
     */
    public static void openStorePage(Context context, String packageName) {
        start(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    /**
     * Store page of this app, where it can be rated.
     */
    public static void openRatingPage(Context context) {
        openStorePage(context, context.getPackageName());
    }

    /**
     * Store page of this app, where the newer version is installed from.
     */
    public static void openUpdatePage(Context context) {
        openStorePage(context, context.getPackageName());
    }

    /**
     * Store page of the pro version.
     */
    public static void openPurchasePage(Context context) {
        openStorePage(context, context.getString(R.string.app_StorePackageNamePro));
    }

    /**
     * The license screen is the unlock fragment of the main activity.
     */
    public static void openLicenseActivity(Context context) {
        ((MainActivity) context).openFragment(InflatedUnlockProFragment.builder().build(), false);
    }

    /**
     * Lets the user write a feedback mail, with the app name as subject.
     */
    public static void send(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // The context may be the application, which can only start activities in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
