/*
 * Holds constants shared across the app: the log tag and the error vibration pattern.
 */
package util;

public final class Constants {

	public static final String TAG = "OnlineCheckin";

	/**
	 * Error vibration: two pulses, off and on times in milliseconds with matching amplitudes.
	 */
	public static final long[] ERROR_VIBRATION_TIMINGS = {0, 200, 100, 200};
	/**
	 * Pairs index by index with the timings. Amplitude 0 covers the off phases and 255, the
	 * largest vibrator amplitude, covers the two 200 ms pulses.
	 */
	public static final int[] ERROR_VIBRATION_AMPLITUDES = {0, 255, 0, 255};

	private Constants() {
	}
}
