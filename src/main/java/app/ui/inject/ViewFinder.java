/*
 * Looks up a view by id, typed as the caller expects.
 */
package app.ui.inject;

import android.view.View;

public interface ViewFinder {
    <T extends View> T findView(int viewId);
}
