/*
 * Runs the activity's timed message codes on the handler's thread. Codes 0, 2 and 4 set a
 * requested orientation and post a follow-up code 1000 ms later, and code 5 closes the page. Code
 * 6 dismisses the dialog, passes the message text on, reports action 1007 and finishes. Codes that
 * have no case here, such as 1 and 3, do nothing in this handler.
 */
package cn.jpush.android.ui;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.AppUtil;

final class PushActivityHandler extends Handler {
	final PushActivity activity;

	PushActivityHandler(PushActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message msg) {

		switch (msg.what) {

			// Rotation requests: set the orientation, then post the follow-up code a second later.
			case 0 :
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				// Clears queued copies of code 0 and its follow-up on the activity's handler
				// before posting the follow-up, so repeated requests do not pile up delayed
				// messages there.
				activity.handler.removeMessages(0);
				activity.handler.removeMessages(1);
				sendEmptyMessageDelayed(1, 1000L);
				break;

			case 2 :
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				activity.handler.removeMessages(2);
				activity.handler.removeMessages(3);
				sendEmptyMessageDelayed(3, 1000L);
				break;

			case 4 :
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				activity.handler.removeMessages(4);
				activity.handler.removeMessages(5);
				sendEmptyMessageDelayed(5, 1000L);
				break;

			case 5 :
				activity.closePage();
				break;

			// Closes the dialog, hands over the message text, reports and finishes.
			case 6 :
				// When no dialog is set, code 6 does nothing, not even finish; msg.obj must be a
				// String or the cast throws.
				if (null != activity.dialog) {
					activity.dialog.dismiss();
					AppUtil.handleResult(activity.getApplicationContext(),
					        (String) msg.obj);
					ServiceInterface.reportAction(activity.messageId, 1007,
					        this.activity);

					activity.finish();
				}
				break;
		}

	}
}
