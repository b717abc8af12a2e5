// Stand-in for the Zebra EMDK (not served by any registry): only the members the app calls.
package com.symbol.emdk.barcode;

public class StatusData {

	public enum ScannerStates { IDLE, WAITING, SCANNING, ERROR }

	private final ScannerStates state;
	private final String friendlyName;

	StatusData(ScannerStates state, String friendlyName) {
		this.state = state;
		this.friendlyName = friendlyName;
	}

	public ScannerStates getState() {
		return state;
	}

	public String getFriendlyName() {
		return friendlyName;
	}
}
