package cn.jpush.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.net.URLConnection;

import cn.jpush.android.data.CustomPushMessage;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.data.RichPushEntity;
import cn.jpush.android.data.WebContentView;

/**
 * Shows an opened push message: its media full screen in a MediaView, or its
 * page in a WebContentView on a dialog.
 */
public class PushActivity extends Activity implements MediaListener {
	public Handler handler;
	Dialog dialog;
	String messageId;
	PushEntity pushEntity;
	WebContentView webView;
	MediaView mediaView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new PushActivityHandler(this);
		// the message is the PushEntity among the intent's extras
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			for (String key : extras.keySet())
				if (extras.get(key) instanceof PushEntity)
					pushEntity = (PushEntity) extras.get(key);
		if (pushEntity == null) {
			finish();
			return;
		}
		messageId = pushEntity.messageId;
		// an entry of the message list shows its rich content
		PushEntity shown = pushEntity instanceof RichPushEntity
		        ? ((RichPushEntity) pushEntity).richContent : pushEntity;
		String url = shown instanceof CustomPushMessage ? ((CustomPushMessage) shown).showUrl : null;
		String type = url == null ? null : URLConnection.guessContentTypeFromName(url);
		if (type != null && (type.startsWith("video/") || type.startsWith("audio/"))) {
			mediaView = new MediaView(this);
			mediaView.setCallback(this);
			mediaView.setUrl(url);
			mediaView.buildLayout();
			mediaView.messageView.setOnClickListener(new FinishClickListener(this));
			setContentView(mediaView);
			handler.sendEmptyMessage(0);
		} else {
			webView = new WebContentView(this, pushEntity);
			webView.setConfirmListener(new ActionClickListener(this));
			if (url != null)
				webView.loadPage(url, true, true);
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(webView);
			// leaving the dialog (back key, a touch outside) dismisses the message
			dialog.setOnCancelListener(d -> new DismissClickListener(this).onClick(webView));
			dialog.show();
		}
	}

	// Closes the message's screen; PushActivityHandler calls it a second after
	// the screen went back to portrait.
	void closePage() {
		if (dialog != null)
			dialog.dismiss();
		finish();
	}

	// The media has ended or was closed: back to portrait, then closePage().
	public void onMediaCompleted() {
		handler.sendEmptyMessage(4);
	}

	// The media cannot be played: back to portrait and show the hint, a tap on
	// which leaves the screen.
	public void onMediaFailed() {
		mediaView.setHintVisible(true);
		handler.sendEmptyMessage(2);
	}

	@Override
	protected void onDestroy() {
		if (webView != null)
			webView.destroyWebView();
		if (mediaView != null)
			mediaView.stop();
		super.onDestroy();
	}
}
