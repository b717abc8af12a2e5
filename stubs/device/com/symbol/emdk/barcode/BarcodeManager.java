// Stand-in for the Zebra EMDK (not served by any registry): only the members the app calls.
package com.symbol.emdk.barcode;

public class BarcodeManager {

	public enum DeviceIdentifier { DEFAULT }

	private Scanner scanner;

	public Scanner getDevice(DeviceIdentifier identifier) {
		if (scanner == null) {
			scanner = new Scanner();
		}
		return scanner;
	}

	/** Releasing the manager releases its scanner. */
	public void release() {
		if (scanner != null) {
			scanner.release();
			scanner = null;
		}
	}
}
