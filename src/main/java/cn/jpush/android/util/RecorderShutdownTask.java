/*
 * Runnable that calls JRecorder.access$100 with false, then Logger.flushLogs, then
 * JRecorder.access$300 on JRecorder.context, in that order.
 */
package cn.jpush.android.util;

final class RecorderShutdownTask implements Runnable {

	public void run() {
		JRecorder.access$100(false);
		Logger.flushLogs();
		JRecorder.access$300(JRecorder.context);
	}
}
