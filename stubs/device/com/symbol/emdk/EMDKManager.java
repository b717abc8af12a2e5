// Stand-in for the Zebra EMDK (not served by any registry): only the members the app calls.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

	public enum FEATURE_TYPE { BARCODE }

	public interface EMDKListener {
		void onOpened(EMDKManager emdkManager);

		void onClosed();
	}

	/** Whether the device offers the barcode feature; a run may play a device without it. */
	public static boolean barcodeFeature = true;

	private BarcodeManager barcodeManager = new BarcodeManager();

	/** Accepts the request; the manager reaches the listener later, on the main thread. */
	public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
		EMDKManager manager = new EMDKManager();
		new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
		return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
	}

	public Object getInstance(FEATURE_TYPE type) {
		return barcodeFeature ? barcodeManager : null;
	}

	public void release() {
		if (barcodeManager != null) {
			barcodeManager.release();
			barcodeManager = null;
		}
	}
}
