/*
 * Holds a count and a list of Sample objects along with the JRecorder given at construction;
 * samples is null until assigned.
 */
package cn.jpush.android.util;

import java.util.ArrayList;

final class SampleGroup {

	public int count;

	public ArrayList<Sample> samples;

	final JRecorder recorder;

	private SampleGroup(JRecorder recorder) {
		this.recorder = recorder;
	}

	SampleGroup(JRecorder recorder, byte b) {
		this(recorder);
	}
}
