/*
 * Handles a click on the page's action control by stepping the activity's web view back one page
 * when it has history, and otherwise closing the page.
 */
package cn.jpush.android.ui;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
	final PushActivity activity;

	ActionClickListener(PushActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		if (activity.webView.canNavigateBack()) {
			activity.webView.navigateBack();
		} else {
			this.activity.closePage();
		}
	}
}
