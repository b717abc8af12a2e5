/*
 * Detects a built-in scanner from Build.MANUFACTURER. The name is matched by upper-case prefix,
 * and the result tells callers which scanning API to use.
 */
package util;

import android.os.Build;

import java.util.Locale;

/**
 * Tells the devices with a built-in scanner apart by their manufacturer.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	private static boolean madeBy(String manufacturer) {
		// String.valueOf turns a null manufacturer into "null", which matches nothing. "Zebra
		// Technologies" becomes "ZEBRA TECHNOLOGIES", which starts with "ZEBRA".
		return String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT).startsWith(manufacturer);
	}

	/** Zebra devices ("Zebra Technologies") scan through the EMDK. */
	public static boolean isEmdkDevice() {
		return madeBy("ZEBRA");
	}

	/** Urovo devices scan through android.device.ScanManager. */
	public static boolean isScanManagerDevice() {
		return madeBy("UROVO");
	}
}
