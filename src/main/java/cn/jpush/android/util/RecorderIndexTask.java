/*
 * Runnable that, when run, passes the stored recorder and index to JRecorder.access$000.
 */
package cn.jpush.android.util;

final class RecorderIndexTask implements Runnable {

	final int _index;

	final JRecorder _recorder;

	RecorderIndexTask(JRecorder recorder, int index) {
		_recorder = recorder;
		_index = index;
	}

	public void run() {
		JRecorder.access$000(_recorder, _index);
	}
}
