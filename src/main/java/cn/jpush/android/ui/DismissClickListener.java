/*
 * On click, reports action code 1006 for the activity's message, cancels that message's
 * notification through the helper, and finishes the activity, in that order.
 */
package cn.jpush.android.ui;

import android.view.View;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.service.ServiceInterface;

final class DismissClickListener implements View.OnClickListener {
	final PushActivity activity;

	DismissClickListener(PushActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		ServiceInterface.reportAction(activity.messageId, 1006, activity);
		NotificationHelper.cancelNotificationForMessage(activity, activity.pushEntity,
		        0);
		activity.finish();
	}
}
