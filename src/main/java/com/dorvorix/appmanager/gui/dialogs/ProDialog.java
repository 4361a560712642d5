/*
 * Promotes the paid edition with one button that either opens the license screen or opens the
 * store page for the package named in a string resource. Which one happens depends on whether
 * MainActivity reports license checking as enabled when the button is pressed. attachWithSubtitle
 * builds the same dialog and replaces the message with a subtitle placed in front of it.
 */
package com.dorvorix.appmanager.gui.dialogs;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;
import com.dorvorix.appmanager.MainActivity;
import com.dorvorix.appmanager.utils.FeedbackHelper;

public class ProDialog extends AlertDialogFragment {
	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		// Any attachment installs the full default content.
		return attachWithDefaults(activity);
	}

	public ProDialog attachWithDefaults(FragmentActivity activity) {
		super.setActivity(activity);
		setTitleRes(R.string.dialog_pro_title);
		setMessage(activity.getText(R.string.dialog_pro_message));
		setPositiveButtonRes(R.string.settings_goPro,
				(dialog, which) -> {
					if (MainActivity.isLicenseCheckEnabled()) {
						FeedbackHelper.openLicenseActivity(dialog.getContext());
					} else {
						FeedbackHelper.openStorePage(dialog.getContext(), dialog.getString(R.string.app_StorePackageNamePro));
					}
				}
		);
		setNegativeButtonRes(R.string.action_close, null);
		return this;
	}

	public ProDialog attachWithSubtitle(FragmentActivity activity, boolean setSubtitle) {
		attachWithDefaults(activity);
		// The subtitle text is joined directly to the message with nothing between them, and the
		// result replaces the message set by attachWithDefaults.
		setMessage(TextUtils.concat(activity.getText(R.string.dialog_pro_subtitle), activity.getText(R.string.dialog_pro_message)));
		return this;
	}
}
