/*
 * Static helpers for the decoder: copying boxed lists into primitive arrays, linear scans over int
 * arrays, and opening a mono 16-bit microphone recorder.
 */
package org.telrofen;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;

public class ArrayUtils {

	public static String[] toStringArray(ArrayList<String> ary) {
		final String[] result = new String[ary.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ary.get(i);
		}
		return result;
	}

	public static int[] toIntArray(ArrayList<Integer> ary) {
		final int[] result = new int[ary.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ary.get(i);
		}
		return result;
	}

	/**
	 * Scans forward from startpos and returns -1 when no match exists or startpos is at or past
	 * the end.
	 */
	public static int indexOf(int []ary, int startpos, int val) {
		int i = startpos;
		while (i < ary.length) {
			if (ary[i] == val) {
				return i;
			}
			++i;
		}
		return -1;
	}

	public static int indexOfDifferent(int []ary, int startpos, int val) {
		int i = startpos;
		while (i < ary.length) {
			if (ary[i] != val) {
				return i;
			}
			++i;
		}
		return -1;
	}

	/**
	 * Adds val to the first count entries, walking down from count - 1 to 0; a count of 0 changes
	 * nothing.
	 */
	public static void addToPrefix(int []ary, int count, int val) {
		while (count-- > 0) {
			ary[count] += val;
		}
	}

	/**
	 * Returns a recording AudioRecord, or null when construction or starting fails; a rate of 0
	 * probes at 16000 Hz.
	 */
	public static AudioRecord openRecorder(int sr) {
		boolean fromSys;
		if (sr == 0) {
			sr = 16000;
			fromSys = true;
		} else {
			fromSys = false;
		}
		AudioRecord rec = null;
		try {
			// The buffer holds 500 ms of 16-bit mono audio, for example 16000 * 2 * 500 / 1000 =
			// 16000 bytes.
			rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, sr * 2 * 500 / 1000);
			rec.startRecording();
			if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				rec.release();
				rec = null;
			}
		} catch (Exception e) {
			if (rec != null) {
				rec.release();
				rec = null;
			}
		}
		// probe mode: the recorder is released but still returned
		if (fromSys && rec != null) {
			rec.release();
		}
		return rec;
	}
}
