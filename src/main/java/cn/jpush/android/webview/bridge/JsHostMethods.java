package cn.jpush.android.webview.bridge;

import android.webkit.WebView;

import cn.jpush.android.data.WebContentView;
import cn.jpush.android.ui.PushActivity;

/**
 * The host methods a message page calls through {@link JsChromeClient}; each
 * takes the page's WebView first.
 */
public class JsHostMethods {

	// Hands the page's text to the app; the screen then closes the message.
	public static void handleResult(WebView view, String text) {
		((PushActivity) WebContentView.jsBridge.context).handler.obtainMessage(6, text)
		        .sendToTarget();
	}
}
