package cn.jpush.android.api;

// Result codes given to a TagAliasCallback
public final class TagAliasCode {
	// no answer from the server in time
	public static final int TIMEOUT = 1;
}
