package cn.jpush.android.service;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.util.JsonCache;

// What the screens and the notification code report about a message: each report joins the upload cache
public final class ServiceInterface {

	public static void reportAction(String messageId, int code, Context context) {
		reportActionContent(messageId, code, null, context);
	}

	public static void reportActionContent(String messageId, int code, String content, Context context) {
		try {
			JSONObject report = new JSONObject();
			report.put("msg_id", messageId);
			report.put("result", code);
			if (content != null) {
				report.put("data", content);
			}
			report.put("time", System.currentTimeMillis() / 1000L);
			JsonCache.saveObject(context, report);
		} catch (JSONException ignored) {
		}
	}

	public static void reportMessageStatus(String messageId, int code, Context context) {
		reportActionContent(messageId, code, null, context);
	}
}
