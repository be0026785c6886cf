/*
 * Decides, for each link clicked in a push message's web page, whether the web view loads it or
 * another activity takes it. Links are routed first by the entity's open-externally flag, then by
 * suffix and prefix matches against a decoded string table; a matched link starts an activity with
 * the table's action and MIME type. Several paths report action 1016 with a formatted content
 * string, and any exception is logged and swallowed with a true result.
 */
package cn.jpush.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.PushConstants;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.Logger;

/**
 * WebViewClient that handles links opened from a push message page.
 */
final public class PushWebViewClient extends WebViewClient {
	private final PushEntity pushEntity;

	public PushWebViewClient(PushEntity pushEntity) {
		this.pushEntity = pushEntity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		Context context = webView.getContext();
		new StringBuilder(strings[0]).append(url).toString();
		Logger.info();
		try {
			// The report text is built before routing, so every path that reports sends the same
			// formatted URL.
			String reportContent = String.format(strings[2], url);

			// With openExternally set, every link goes to an outside activity and is reported;
			// returning true stops the web view from loading it.
			if (pushEntity.openExternally) {
				Intent intent = new Intent(strings[7], Uri.parse(url));
				context.startActivity(intent);
				ServiceInterface.reportActionContent(pushEntity.messageId,
				        1016, reportContent, PushConstants.appContext);
				return true;
			}
			// Links with these suffixes are handed to an outside viewer with a fixed MIME type,
			// and they are not reported.
			if (url.endsWith(strings[10])) {
				Intent intent = new Intent(strings[7])
				        .setDataAndType(Uri.parse(url), strings[12]);
				webView.getContext().startActivity(intent);
				return true;
			}

			if (url.endsWith(strings[21]) || url.endsWith(strings[6])) {
				Intent intent = new Intent(strings[7])
				        .setDataAndType(Uri.parse(url), strings[4]);
				webView.getContext().startActivity(intent);
				return true;
			} else if (url.startsWith(strings[17])) {
				webView.loadUrl(url);
				ServiceInterface.reportActionContent(pushEntity.messageId,
				        1016, reportContent, PushConstants.appContext);
				return false;
			} else if (url == null || !url.startsWith(strings[20])) {
				return false;
			}
			int lastIndex = url.lastIndexOf(strings[11]);
			if (lastIndex < 0 && !url.startsWith(strings[20])) {
				if (url.indexOf("") > 0) {
					url = url + strings[9];
				} else {
					url = url + strings[8];
				}
				lastIndex = url.lastIndexOf(strings[11]);
			}
			int idx = url.indexOf("");
			String action = url.substring(0, idx);
			String msg = url.substring(idx);
			new StringBuilder(strings[5]).append(action).toString();
			Logger.verbose();
			new StringBuilder(strings[16]).append(msg).toString();
			Logger.verbose();
			Intent intent = null;
			// An intent is built only when the action splits into exactly two parts; the second
			// part goes into a one-element array extra, and the middle and last slices of msg go
			// into two string extras.
			if (action.startsWith(strings[20])) {
				int idxStart, idxEnd;
				String middlePart, lastPart;
				String[] split = action.split("");
				if (null != split && 2 == split.length) {
					// If the strings[19] marker is missing, idxEnd is -1 and substring throws; the
					// catch below then returns true, so the link is neither loaded nor reported.
					idxStart = msg.indexOf(strings[14]) + 6;
					idxEnd = msg.indexOf(strings[19]);
					middlePart = msg.substring(idxStart, idxEnd);
					lastPart = msg.substring(idxEnd + 9);

					String[] extraArray = new String[1];
					extraArray[0] = split[1];
					intent = new Intent(strings[1]);
					intent.setType(strings[3]);
					intent.putExtra(strings[15], extraArray);
					intent.putExtra(strings[18], middlePart);
					intent.putExtra(strings[13], lastPart);
				}
			}

			// Even with no intent built, this path reports and returns true, so the web view never
			// loads such a link.
			if (null != intent) {
				context.startActivity(intent);
			}
			ServiceInterface.reportActionContent(pushEntity.messageId,
			        1016, reportContent, PushConstants.appContext);
			return true;
		} catch (Exception e) {
			Logger.error();
			return true;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	/**
	 * Filled once by the static initializer below with 22 entries, which are used only by index in
	 * shouldOverrideUrlLoading.
	 */
	private static final String[] strings;

	// The strings are kept XOR-encoded and decoded when the class loads.
	static {
		String[] t = new String[22];
		t[0] = decode("");
		t[1] = decode("");
		t[2] = decode("");
		t[3] = decode("");
		t[4] = decode("");
		t[5] = decode("");
		t[6] = decode("");
		t[7] = decode("");
		t[8] = decode("");
		t[9] = decode("");
		t[10] = decode("");
		t[11] = decode("");
		t[12] = decode("");
		t[13] = decode("");
		t[14] = decode("");
		t[15] = decode("");
		t[16] = decode("");
		t[17] = decode("");
		t[18] = decode("");
		t[19] = decode("");
		t[20] = decode("");
		t[21] = decode("");
		strings = t;
	}

	/**
	 * Works like the adapter's decoder but cycles the masks 31, 99, 92, 92, 100; for example index
	 * 4 gives 4 % 5 = 4, so mask 100.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 99;
					break;
				case 2:
					mask = 92;
					break;
				case 3:
					mask = 92;
					break;
				default:
					mask = 100;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
}
