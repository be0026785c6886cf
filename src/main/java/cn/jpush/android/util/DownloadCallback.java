package cn.jpush.android.util;

public interface DownloadCallback {
	// success return true else return false;
	public void onResult(boolean isSuccess, String localPath);
}
