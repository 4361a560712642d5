/*
 * Builds a rating-style prompt that appears only after the app has been launched enough times over
 * enough days, and stops appearing once the user opts out. Its counters live in SharedPreferences:
 * the default file, or a named file chosen with setDialogId. showIfNeeded is called on each
 * launch. It counts the launch and decides whether to show the dialog. The button setters are
 * overridden so each button also updates those counters. "Never" and the positive button set the
 * opt-out flag. "Not now" and cancelling clear all three keys, so counting starts over.
 */
package com.dorvorix.appmanager.gui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.SharedPreferencesCompat;
import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;

import java.util.Date;

public class ConditionalOptOutDialog extends AlertDialogFragment {
	/**
	 * Preference file holding firstLaunchDate, launchCount and optOut. It is assigned on attach
	 * and assigned again in onCreateDialog, because fields do not survive when the framework
	 * recreates the fragment.
	 */
	private SharedPreferences prefs;

	/**
	 * Days since the first launch that must pass before showing. A value of zero or less turns
	 * this check off.
	 */
	private int minDays = 3;
	/**
	 * Number of counted launches needed before showing. A value of zero or less turns this check
	 * off.
	 */
	private int minLaunches = 10;

	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		// Every attachment goes through attachWithDefaults, so the default file and the "never"
		// and "not now" buttons are always installed.
		return attachWithDefaults(activity);
	}

	public ConditionalOptOutDialog setDialogId(String identifier) {
		// Needs setActivity first, because the file comes from activity. The id also goes into the
		// arguments so onCreateDialog can reopen the same file.
		prefs = activity.getSharedPreferences(identifier, Context.MODE_PRIVATE);
		args.putString("dialogId", identifier);
		return this;
	}

	@Override
	public AlertDialogFragment setMessage(CharSequence message) {
		// The overrides below redirect the base setters to this class's variants. A caller using
		// the generic API still gets the opt-out and reset wrappers and gets this subclass back.
		return setMessageText(message);
	}
	@Override
	public AlertDialogFragment setNeutralButton(CharSequence label, ClickListener callback) {
		// The neutral slot always resets this dialog's state (launch count, first launch date and
		// opt-out) before it runs the caller's listener.
		return setNeutralButtonWithReset(label, callback);
	}
	@Override
	public AlertDialogFragment setPositiveButton(CharSequence label, ClickListener callback) {
		return setPositiveButtonWithOptOut(label, callback);
	}
	@Override
	public AlertDialogFragment setMessageRes(int resid) {
		return setMessageResValue(resid);
	}
	@Override
	public AlertDialogFragment setNeutralButtonRes(int resid, ClickListener callback) {
		return setNeutralButtonWithReset(activity.getString(resid), callback);
	}
	@Override
	public AlertDialogFragment setTitleRes(int resid) {
		return setTitleResValue(resid);
	}
	@Override
	public AlertDialogFragment setNegativeButton(CharSequence label, ClickListener callback) {
		return setNegativeButtonWithOptOut(label, callback);
	}
	@Override
	public AlertDialogFragment setTitle(CharSequence label) {
		return setTitleTextOnly(label);
	}
	@Override
	public AlertDialogFragment setPositiveButtonRes(int resid, ClickListener callback) {
		return setPositiveButtonWithOptOut(activity.getString(resid), callback);
	}
	@Override
	public AlertDialogFragment setNegativeButtonRes(int resid, ClickListener callback) {
		return setNegativeButtonWithOptOut(activity.getString(resid), callback);
	}

	@SuppressLint("CommitPrefEdits")
	private void commitEditor(SharedPreferences.Editor e) {
		// Hands the editor to apply(), which updates the in-memory values at once and writes to
		// disk in the background. The lint suppression exists because the edits are started in
		// other methods and finished here.
		SharedPreferencesCompat.EditorCompat.getInstance().apply(e);
	}
	// Removes only this dialog's own keys, whichever file holds them.
	private void resetState() {
		commitEditor(prefs.edit().remove("firstLaunchDate").remove("launchCount").remove("optOut"));
	}
	public ConditionalOptOutDialog setNegativeButtonWithOptOut(CharSequence label, ClickListener callback) {
		super.setNegativeButton(label, (dialog, which) -> {
			// The negative button records the opt-out before calling the caller's listener. A null
			// listener is allowed.
			commitEditor(prefs.edit().putBoolean("optOut", true));
			if (callback != null)
				callback.onClick(dialog, which);
		});
		return this;
	}
	public ConditionalOptOutDialog setNeutralButtonWithReset(CharSequence label, ClickListener callback) {
		super.setNeutralButton(label, (dialog, which) -> {
			resetState();
			if (callback != null)
				callback.onClick(dialog, which);
		});
		return this;
	}
	public ConditionalOptOutDialog setPositiveButtonWithOptOut(CharSequence label, ClickListener callback) {
		// The positive button also opts out, so after the user accepts, the dialog is never shown
		// again.
		super.setPositiveButton(label, (dialog, which) -> {
			commitEditor(prefs.edit().putBoolean("optOut", true));
			if (callback != null)
				callback.onClick(dialog, which);
		});
		return this;
	}

	public ConditionalOptOutDialog attachWithDefaults(FragmentActivity activity) {
		super.setActivity(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The defaults rely on the overridden setters. "Never" therefore opts out and "Not now"
		// resets the counters.
		setNegativeButtonRes(R.string.dialog_conditionalOptOut_never, null);
		setNeutralButtonRes(R.string.dialog_conditionalOptOut_notNow, null);
		// Applies the current field values again, which are 10 launches and 3 days unless they
		// were changed earlier.
		setMinLaunches(minLaunches);
		setMinDays(minDays);
		return this;
	}
	public ConditionalOptOutDialog setMinLaunches(int minLaunches) {
		this.minLaunches = minLaunches;
		return this;
	}
	public ConditionalOptOutDialog setMinDays(int minDays) {
		this.minDays = minDays;
		return this;
	}


	public ConditionalOptOutDialog setMessageText(CharSequence label) {
		super.setMessage(label);
		return this;
	}
	public ConditionalOptOutDialog setMessageResValue(int resid) {
		super.setMessageRes(resid);
		return this;
	}
	public ConditionalOptOutDialog setTitleTextOnly(CharSequence label) {
		super.setTitle(label);
		return this;
	}
	public ConditionalOptOutDialog setTitleResValue(int resid) {
		super.setTitleRes(resid);
		return this;
	}

	// Counts the launch and shows the dialog only once enough days and launches have passed and the user has not opted out
	public AlertDialogFragment showIfNeeded() {
		// The first call records the first launch date.
		if (!prefs.contains("firstLaunchDate"))
			commitEditor(prefs.edit().putLong("firstLaunchDate", new Date().getTime()));
		// The fallback of "now" only matters if the key vanished between the write above and this
		// read.
		Date firstLaunch = new Date(prefs.getLong("firstLaunchDate", new Date().getTime()));
		// The count includes this call. With minLaunches 10, calls 1 to 9 hold the dialog back and
		// the 10th call passes the check.
		int launchCount = prefs.getInt("launchCount", 0) + 1;
		commitEditor(prefs.edit().putInt("launchCount", launchCount));
		boolean hasOptedOut = prefs.getBoolean("optOut", false);
		// The 24L makes the product a long. minDays 30 gives 2,592,000,000 ms, which is more than
		// the int maximum of 2,147,483,647. The cutoff is "now minus minDays"; while the first
		// launch is still later than that cutoff, the dialog waits. With 3 days the cutoff is now
		// minus 259,200,000 ms.
		boolean waitDaysFromFirstLaunch = minDays > 0 && new Date(new Date().getTime() - minDays * 24L * 60 * 60 * 1000).before(firstLaunch);
		boolean waitLaunches = minLaunches > 0 && launchCount < minLaunches;
		if (!hasOptedOut && !waitDaysFromFirstLaunch && !waitLaunches) {
			super.show();
			return this;
		} else return null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing id means the default preference file, which matches what attachWithDefaults
		// uses.
		String name = getArguments().getString("dialogId");
		if (name == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		else
			prefs = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Cancelling resets this dialog's keys in that file, as "not now" does.
		builder.setOnCancelListener(dialog -> resetState());
		// showIfNeeded has recorded the first launch date; a dialog shown without it records it here.
		if (!prefs.contains("firstLaunchDate"))
			commitEditor(prefs.edit().putLong("firstLaunchDate", new Date().getTime()));
		configureBuilder(builder);
		return builder.create();
	}
}
