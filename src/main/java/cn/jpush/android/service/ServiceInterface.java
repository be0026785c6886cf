package cn.jpush.android.service;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.TagAliasBean;
import cn.jpush.android.util.JsonCache;

// What the screens and the notification code report about a message: each report joins the upload cache
public final class ServiceInterface {

	// The push server: a setting that the app (or the example) points at its server, here this machine
	public static String primaryHost = "localhost";
	public static int primaryPort;
	public static String secondaryHost = "localhost";
	public static int secondaryPort;

	// tag/alias requests waiting for the server's answer, by sequence number
	static final Map<Integer, TagAliasBean> tagAliasBeans = new ConcurrentHashMap<>();

	public static void addTagAliasBean(int sequence, TagAliasBean bean) {
		tagAliasBeans.put(sequence, bean);
	}

	public static TagAliasBean getTagAliasBean(int sequence) {
		return tagAliasBeans.get(sequence);
	}

	public static void removeTagAliasBean(int sequence) {
		tagAliasBeans.remove(sequence);
	}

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
