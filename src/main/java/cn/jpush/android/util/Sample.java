/*
 * Pairs a double value with a long timestamp and keeps the JRecorder given to its constructor.
 */
package cn.jpush.android.util;

final class Sample {

	public double value;

	public long timestamp;

	final JRecorder recorder;

	private Sample(JRecorder recorder) {
		this.recorder = recorder;
	}

	Sample(JRecorder recorder, byte b) {
		this(recorder);
	}
}
