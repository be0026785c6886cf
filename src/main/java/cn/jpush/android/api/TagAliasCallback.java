package cn.jpush.android.api;

import java.util.Set;

// What the app hands in with a tag/alias request: told the result code with the alias and tags it asked for
public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
