package cn.jpush.android.webview.bridge;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.util.Logger;

/**
 * The host side of a page's calls: holds the screen and the message the page
 * belongs to, and runs a call on the host methods of a class.
 */
public class JsBridge {
	public final Context context;
	public final PushEntity pushEntity;

	public JsBridge(Context context, PushEntity pushEntity) {
		this.context = context;
		this.pushEntity = pushEntity;
	}

	/**
	 * Runs a call {"method": name, "args": [...]} on the public static method
	 * of host with that name whose parameters are the WebView and then one
	 * per argument; returns its result as text, or null.
	 */
	public String call(WebView view, Class<?> host, String json) {
		try {
			JSONObject call = new JSONObject(json);
			String name = call.getString("method");
			JSONArray args = call.optJSONArray("args");
			int count = args == null ? 0 : args.length();
			for (Method method : host.getMethods()) {
				if (!method.getName().equals(name)
				        || !Modifier.isStatic(method.getModifiers())
				        || method.getParameterTypes().length != count + 1)
					continue;
				Object[] values = new Object[count + 1];
				values[0] = view;
				for (int i = 0; i < count; i++)
					values[i + 1] = args.isNull(i) ? null : String.valueOf(args.get(i));
				Object result = method.invoke(null, values);
				return result == null ? null : String.valueOf(result);
			}
		} catch (Exception e) {
			Logger.error();
		}
		return null;
	}
}
