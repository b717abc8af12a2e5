// Stand-in for the Zebra EMDK (not served by any registry): only the members the app calls.
package com.symbol.emdk.barcode;

public class ScannerConfig {

	public static class ScanParams {
		public boolean decodeHapticFeedback;
	}

	public final ScanParams scanParams = new ScanParams();

	/**
	 * Every other parameter name gives false in this stub, unlike the EMDK, where many more
	 * scanner parameters can be supported.
	 */
	public boolean isParamSupported(String name) {
		return "config.scanParams.decodeHapticFeedback".equals(name);
	}
}
