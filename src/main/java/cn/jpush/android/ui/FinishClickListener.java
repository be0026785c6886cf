/*
 * On click, writes a debug log entry and finishes the owning activity without reporting any
 * action.
 */
package cn.jpush.android.ui;

import android.view.View;

import cn.jpush.android.util.Logger;

final class FinishClickListener implements View.OnClickListener {
	final PushActivity activity;

	FinishClickListener(PushActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		Logger.debug();
		activity.finish();
	}
}
