// Stand-in for Urovo's android.device.ScanManager (part of the device's firmware, not served by any
// registry): only the members the app calls. On a device a decode is delivered as a broadcast
// (action android.intent.ACTION_DECODE_DATA, extras barcode, length, barcodeType, barcode_string);
// in a run, the run sends that broadcast itself.
package android.device;

public class ScanManager {

	/** Parameter ids of the decode broadcast's action and of its string extra. */
	private static final int ACTION_PARAMETER = 200000;
	private static final int STRING_EXTRA_PARAMETER = 200002;

	/** The scanner is one device for every ScanManager instance. */
	private static boolean open;

	public boolean getScannerState() {
		return open;
	}

	public boolean openScanner() {
		open = true;
		return true;
	}

	/** 0 delivers decodes as broadcasts (the only mode this stand-in has). */
	public boolean switchOutputMode(int mode) {
		return mode == 0;
	}

	/**
	 * Only the two ids above get a value; every other id gives null in this stub, whereas the
	 * device returns its setting.
	 */
	public String[] getParameterString(int[] ids) {
		String[] values = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == ACTION_PARAMETER) {
				values[i] = "android.intent.ACTION_DECODE_DATA";
			} else if (ids[i] == STRING_EXTRA_PARAMETER) {
				values[i] = "barcode_string";
			}
		}
		return values;
	}

	/** Starts a decode, as the trigger key does; only an open scanner decodes. */
	public boolean startDecode() {
		return open;
	}

	public boolean stopDecode() {
		return open;
	}
}
