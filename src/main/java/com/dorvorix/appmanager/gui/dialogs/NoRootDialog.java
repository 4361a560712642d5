/*
 * Tells the user that root access is unavailable and offers a link. The positive button opens,
 * through an ACTION_VIEW intent, a URL taken from a string resource. The negative button only
 * closes the dialog.
 */
package com.dorvorix.appmanager.gui.dialogs;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.felixheller.sharedprefseditor.R;

public class NoRootDialog extends AlertDialogFragment {
	@Override
	public AlertDialogFragment setActivity(FragmentActivity activity) {
		// Any attachment also installs the title, message and buttons.
		return attachWithDefaults(activity);
	}

	public NoRootDialog attachWithDefaults(final FragmentActivity activity) {
		super.setActivity(activity);
		setTitleRes(R.string.dialog_noRoot_title);
		setMessage(activity.getText(R.string.dialog_noRoot_message));
		setPositiveButtonRes(R.string.dialog_noRoot_tryOneClickRoot,
				(dialog, which) -> dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dialog.getString(R.string.app_rootAffiliateUrl_apk)))
		));
		setNegativeButtonRes(R.string.action_close, null);
		return this;
	}
}
