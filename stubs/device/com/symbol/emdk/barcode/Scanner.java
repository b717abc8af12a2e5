// Stand-in for the Zebra EMDK scanner (not served by any registry): only the members the app calls,
// plus pullTrigger(), which plays the device's hardware trigger in a run.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

	public enum TriggerType { HARD, SOFT_ALWAYS }

	public interface DataListener {
		void onData(ScanDataCollection scanDataCollection);
	}

	public interface StatusListener {
		void onStatus(StatusData statusData);
	}

	/** The one enabled scanner of the device, the one that the hardware trigger reaches. */
	private static Scanner enabledScanner;

	public TriggerType triggerType = TriggerType.HARD;

	private final List<DataListener> dataListeners = new ArrayList<>();
	private final List<StatusListener> statusListeners = new ArrayList<>();
	private ScannerConfig config = new ScannerConfig();
	private boolean enabled;
	private boolean readPending;

	public void addDataListener(DataListener listener) {
		dataListeners.add(listener);
	}

	public void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	/** The scanner enabled last takes the hardware trigger. */
	public void enable() throws ScannerException {
		enabled = true;
		enabledScanner = this;
		status(StatusData.ScannerStates.IDLE);
	}

	/** Arms one decode, which the hardware trigger then performs. */
	public void read() throws ScannerException {
		if (!enabled) {
			throw new ScannerException("Scanner is not enabled");
		}
		readPending = true;
		status(StatusData.ScannerStates.WAITING);
	}

	public void release() {
		enabled = false;
		readPending = false;
		dataListeners.clear();
		statusListeners.clear();
		if (enabledScanner == this) {
			enabledScanner = null;
		}
	}

	public ScannerConfig getConfig() throws ScannerException {
		return config;
	}

	public void setConfig(ScannerConfig config) throws ScannerException {
		this.config = config;
	}

	/**
	 * Plays a press of the hardware trigger with the given code in front of the scanner: decoded
	 * only when an enabled scanner has a read pending. Returns whether it was decoded.
	 */
	public static boolean pullTrigger(String code) {
		Scanner scanner = enabledScanner;
		if (scanner == null || !scanner.readPending) {
			return false;
		}
		scanner.readPending = false;
		scanner.status(StatusData.ScannerStates.SCANNING);
		ScanDataCollection collection = new ScanDataCollection(ScannerResults.SUCCESS, code);
		// Data and status listeners run synchronously here, on the thread that calls pullTrigger,
		// enable or read; the EMDK calls onData and onStatus on a background thread.
		for (DataListener listener : new ArrayList<>(scanner.dataListeners)) {
			listener.onData(collection);
		}
		scanner.status(StatusData.ScannerStates.IDLE);
		return true;
	}

	private void status(StatusData.ScannerStates state) {
		for (StatusListener listener : new ArrayList<>(statusListeners)) {
			listener.onStatus(new StatusData(state, "Scanner"));
		}
	}
}
