package cn.jpush.android.webview.bridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import cn.jpush.android.data.WebContentView;

/**
 * Gives the page an object under the given name with one function per host
 * method of the host class; each function hands its call to prompt(), which
 * this client routes to the bridge of the shown page.
 */
public class JsChromeClient extends WebChromeClient {
	private static final String CALL_MARK = "host-call";

	private final String name;
	private final Class<?> host;

	public JsChromeClient(String name, Class<?> host) {
		this.name = name;
		this.host = host;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (newProgress == 100)
			view.loadUrl(script());
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
	        String defaultValue, JsPromptResult result) {
		if (!CALL_MARK.equals(defaultValue) || WebContentView.jsBridge == null)
			return super.onJsPrompt(view, url, message, defaultValue, result);
		result.confirm(WebContentView.jsBridge.call(view, host, message));
		return true;
	}

	// The script that defines window[name]: a function for each public static
	// method of the host class that takes the WebView first.
	private String script() {
		StringBuilder js = new StringBuilder("javascript:(function(){var o=window[")
		        .append(JSONObject.quote(name)).append("]={};function f(m){return function(){")
		        .append("return prompt(JSON.stringify({method:m,args:Array.prototype.slice.call(arguments)}),")
		        .append(JSONObject.quote(CALL_MARK)).append(");};}");
		for (Method method : host.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (Modifier.isStatic(method.getModifiers()) && types.length > 0
			        && types[0] == WebView.class)
				js.append("o[").append(JSONObject.quote(method.getName())).append("]=f(")
				        .append(JSONObject.quote(method.getName())).append(");");
		}
		return js.append("})()").toString();
	}
}
