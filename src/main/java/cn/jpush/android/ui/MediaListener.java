package cn.jpush.android.ui;

/**
 * Told by a {@link MediaView} when its media has played to the end (or was
 * closed) and when it cannot be played.
 */
public interface MediaListener {
	void onMediaCompleted();

	void onMediaFailed();
}
