package cn.jpush.android.api;

import java.util.Set;

// A tag/alias request waiting for the server's answer
public final class TagAliasBean {
	public final String alias;
	public final Set<String> tags;
	public final TagAliasCallback callback;

	public TagAliasBean(String alias, Set<String> tags, TagAliasCallback callback) {
		this.alias = alias;
		this.tags = tags;
		this.callback = callback;
	}
}
