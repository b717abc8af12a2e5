/*
 * Lets the user enter or scan the name, server URL, token and ID that set up the check-in client,
 * checks them and stores them in settings before opening MainActivity. Codes arrive from three
 * sources: the camera scan contract, the EMDK Scanner on devices DeviceUtils reports as EMDK, and
 * ScanManager broadcasts on ScanManager devices. All three paths end in applyScannedPayload, which
 * fills the fields from a JSON object or a bare URL. Hardware scanners are set up in onResume and
 * released in onPause, so they deliver codes only while the activity is in the foreground. The
 * options menu offers save, reset, settings and scan actions, and their visibility follows the
 * stored settings.
 */
package de.ixralio.onlinecheckin.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import de.ixralio.onlinecheckin.application.OnlineCheckinApp;

import base.BaseActivity;

import res.R;

import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.Locale;

import util.Constants;
import util.LogoUtils;
import util.DeviceUtils;
import util.Validator;

public class SetupActivity extends BaseActivity {

	EditText idField;
	EditText nameField;
	EditText serverField;
	EditText tokenField;
	ImageView logoImage;
	TextView statusText;
	TextView titleText;
	Button submitButton;
	MenuItem saveMenuItem;
	MenuItem scanMenuItem;

	private Vibrator vibrator;

	/**
	 * Created on each resume only on ScanManager devices and null otherwise; onScanMenuSelected
	 * relies on that null to fall back to the EMDK scanner.
	 */
	private ScanManager scanManager;

	/**
	 * A new receiver is built on every resume by initScanManager and is registered and
	 * unregistered together with the foreground lifetime.
	 */
	private BroadcastReceiver scanReceiver;

	/**
	 * Declare a variable emdkManager of type EMDKManager that will be initialized later.
	 */
	private EMDKManager emdkManager = null;

	/**
	 * Declare a BarcodeManager object. BarcodeManager provides access to the scan settings and events reporting.
	 */
	private BarcodeManager barcodeManager = null;

	/**
	 * Declare a Scanner object. Scanner controls scanner related operations such as decode, scanning parameters and
	 * so on
	 */
	private Scanner scanner = null;

	/**
	 * Registered in a field initializer because activity result launchers must be registered
	 * before the activity reaches STARTED; each result is handed to onCameraScanResult.
	 */
	private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(
			new ScanContract(),
			result -> onCameraScanResult(result)
	);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);

		// Vibrator for feedback when a scanned code is applied
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		nameField = findViewById(R.id.name_input);
		serverField = findViewById(R.id.server_url_input);
		tokenField = findViewById(R.id.token_input);
		idField = findViewById(R.id.id_input);
		submitButton = findViewById(R.id.submit_button);

		// Setup Logo
		logoImage = findViewById(R.id.logo_image);
		// The image view is shown only when a logo decodes for the brand name; otherwise it keeps
		// the visibility set in the layout.
		final Bitmap logo = LogoUtils.decodeLogo(OnlineCheckinApp.getBrandName(getApplicationContext()));
		if (logo != null) {
			logoImage.setImageBitmap(logo);
			logoImage.setVisibility(View.VISIBLE);
		}

		titleText = findViewById(R.id.title_text);
		// The brand name is the format argument of the setup_title string, formatted with the
		// device locale.
		titleText.setText(String.format(
				Locale.getDefault(),
				getString(R.string.setup_title),
				OnlineCheckinApp.getBrandName(getApplicationContext())
		));

		// The fields start with the stored values, so reopening setup shows the current
		// configuration for editing.
		nameField.setText(settings.getName());
		serverField.setText(settings.getServerUrl());
		tokenField.setText(settings.getToken());
		idField.setText(settings.getId());

		statusText = findViewById(R.id.status_text);
		submitButton.setOnClickListener(this::onSubmitClick);

		// Disabling the fields blocks typing only; the scan paths still call setText on them.
		if (!settings.isEditable()) {
			nameField.setEnabled(false);
			serverField.setEnabled(false);
			tokenField.setEnabled(false);
			idField.setEnabled(false);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_setup, menu);

		// Save is offered only once a configuration was stored, and the built-in scan action only
		// when scanning is enabled.
		this.saveMenuItem = menu.findItem(R.id.action_save);
		if (this.saveMenuItem != null) {
			this.saveMenuItem.setVisible(settings.isConfigured());
		}

		this.scanMenuItem = menu.findItem(R.id.action_scan);
		if (this.scanMenuItem != null) {
			this.scanMenuItem.setVisible(settings.isScanEnabled());
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled or not, is reported as consumed by returning true.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		} else if (item.getItemId() == R.id.action_camera_scan) {
			startCameraScan();
		} else if (item.getItemId() == R.id.action_save) {
			onSaveMenuSelected();
		} else if (item.getItemId() == R.id.action_reset) {
			showResetDialog();
		} else if (item.getItemId() == R.id.action_scan) {
			onScanMenuSelected();
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releasing EMDK here pairs with initEmdk in onResume, so each resume opens a fresh EMDK
		// session.
		if (DeviceUtils.isEmdkDevice()) {
			try {
				releaseScanner();
				if (scanner != null) {
					scanner.release();
				}
				if (emdkManager != null) {
					emdkManager.release();
					emdkManager = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (DeviceUtils.isScanManagerDevice()) {
			setScanReceiverRegistered(false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// permissions and grantResults are paired by index; only the camera entry is acted on, and
		// a grant starts the camera scan right away.
		if (requestCode == 815) {
			for (int i = 0, len = permissions.length; i < len; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				if (permission.equals(Manifest.permission.CAMERA)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						startCameraScan();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Invalidating makes the framework call onCreateOptionsMenu again, which recomputes both
		// items from the current settings after returning from another activity.
		invalidateOptionsMenu();

		if (this.scanMenuItem != null) {
			this.scanMenuItem.setVisible(settings.isScanEnabled());
		}

		if (DeviceUtils.isEmdkDevice()) {
			initEmdk();
		}

		if (DeviceUtils.isScanManagerDevice()) {
			initScanManager();
			setScanReceiverRegistered(true);
		}
	}

	/**
	 * Requests the EMDKManager asynchronously; the returned status only tells whether the request
	 * was accepted, while the manager itself arrives later in onOpened, which then sets up the
	 * barcode manager and scanner in that order.
	 */
	private void initEmdk() {
		// Request the EMDKManager; the listener receives it once it is opened.
		EMDKResults emdkResults = EMDKManager.getEMDKManager(
				getApplicationContext(),
				new EMDKManager.EMDKListener() {
					@Override
					public void onOpened(EMDKManager emdkManager) {
						SetupActivity.this.emdkManager = emdkManager;
						initBarcodeManager();
						enableBarcodeScanner();
					}

					@Override
					public void onClosed() {
						if (SetupActivity.this.emdkManager != null) {
							SetupActivity.this.emdkManager.release();
							SetupActivity.this.emdkManager = null;
						}
						showStatus(getString(R.string.emdk_closed));
					}
				}
		);

		if (emdkResults.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
			showStatus(getString(R.string.emdk_open_failed));
		} else {
			showStatus(getString(R.string.emdk_open_success));
		}
	}

	/**
	 * Initializes the barcodeManager instance of the emdkManager
	 */
	private void initBarcodeManager() {
		// A null barcode manager ends the activity, and enableBarcodeScanner then does nothing
		// because its guard needs a manager.
		barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
		if (barcodeManager == null) {
			showStatus(getString(R.string.barcode_manager_unavailable));
			finish();
		}
	}

	private void enableBarcodeScanner() {
		// Only one scanner is created per EMDK session. releaseScanner clears the field so a later
		// session can create a new one. Without a barcode manager the activity is finishing.
		if (scanner == null && barcodeManager != null) {
			scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);

			if (scanner != null) {
				scanner.addDataListener(this::onScanData);
				scanner.addStatusListener(this::onScannerStatus);
				// With a HARD trigger, reads are started by the device's trigger key, and
				// onScanMenuSelected can also start one in software.
				scanner.triggerType = Scanner.TriggerType.HARD;

				// If enabling fails, the whole session is torn down and a new EMDKManager is
				// requested, whose onOpened runs this setup again.
				try {
					scanner.enable();
				} catch (ScannerException e) {
					showStatus("Init scanner: " + e.getMessage());
					e.printStackTrace();
					// Release all scanners & Initialize again
					try {
						releaseScanner();
						if (scanner != null) {
							scanner.release();
						}
						if (emdkManager != null) {
							emdkManager.release();
							emdkManager = null;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Open EMDK again
					initEmdk();
				}
			} else {
				showStatus(getString(R.string.scanner_unavailable));
			}
		}
	}

	private void setStatusText(String s) {
		Log.e(Constants.TAG, s);
		statusText.setText(s);
	}

	private void onScanData(ScanDataCollection collection) {
		// Only successful collections are used; each item is posted to the UI thread because views
		// may only be changed there, and one collection can fill the fields more than once.
		if ((collection != null) && (collection.getResult() == ScannerResults.SUCCESS)) {
			ArrayList<ScanDataCollection.ScanData> scanDataList = collection.getScanData();
			for (ScanDataCollection.ScanData scanData : scanDataList) {
				final String code = scanData.getData();

				// The scanned code may contain the access token, so only its length is logged
				Log.e(Constants.TAG, "Scan data length: " + (code != null ? code.length() : 0));

				runOnUiThread(() -> handleScannedText(code));
			}
		}
	}

	private void onScannerStatus(StatusData statusData) {
		String statusStr = "";
		StatusData.ScannerStates state = statusData.getState();

		switch (state) {// Scanner ist bereit
			case IDLE:
				statusStr = statusData.getFriendlyName() + getString(R.string.scanner_idle);
				// Each time the scanner turns idle, haptic feedback is configured again and a new
				// read is issued, so the scanner stays armed for the next trigger press.
				enableHapticFeedback();
				try {// An dieser Stelle lesen wir die Daten
					scanner.read();
				} catch (ScannerException e) {
					showStatus("Read: " + e.getMessage());
				}
				break;
			case WAITING:
				statusStr = getString(R.string.scanner_waiting);
				break;
			case SCANNING:
				statusStr = getString(R.string.scanner_scanning);
				break;
			case ERROR:
				statusStr = getString(R.string.scanner_error);
				break;
			default:
				break;
		}

		// Change the status text
		showStatus(statusStr);
	}

	private void releaseScanner() {
		if (scanner != null) {
			try {
				scanner.release();
			} catch (Exception e) {
				showStatus("DeInitScanner: " + e.getMessage());
			}
			// The field is cleared even if release threw, so enableBarcodeScanner can create a new
			// scanner later.
			scanner = null;
		}
	}

	private void initScanManager() {
		scanReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				Log.e(Constants.TAG, "Action: " + action);

				byte[] barcode = intent.getByteArrayExtra("barcode");
				// The capture image result carries no barcode.
				if (barcode == null) {
					return;
				}
				// A missing length extra defaults to 0, which decodes to an empty string; the
				// bytes become text with the platform default charset.
				int barcodeLen = intent.getIntExtra("length", 0);
				byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);

				Log.e(Constants.TAG, "barcode type:" + barcodeType);
				String s = new String(barcode, 0, barcodeLen);

				// Broadcast receivers registered without a handler run on the main thread, so the
				// fields are filled directly without runOnUiThread.
				applyScannedPayload(s);

				// The scanned code may contain the access token, so only its length is logged
				String scanResult = " length：" + barcodeLen;

				Log.e(Constants.TAG, scanResult);
			}

		};
		scanManager = new ScanManager();
		openScannerDevice();
	}

	private void openScannerDevice() {
		// The scanner is opened only when it is closed; if opening fails a dialog is shown, but
		// the receiver is still registered by onResume.
		boolean isopen = scanManager.getScannerState();

		scanManager.switchOutputMode(0);
		if (!isopen) {
			boolean result = scanManager.openScanner();
			if (!result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Scanner cannot be turned on!");
				builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
				builder.create().show();
			}
		}

	}

	private void setScanReceiverRegistered(boolean registered) {
		if (registered && scanManager != null) {
			IntentFilter filter = new IntentFilter();
			// Only the first returned parameter is used, as the broadcast action; when it is
			// missing or empty the default decode action is used.
			int[] parameterIds = new int[]{200000, 200002};
			String[] parameterValues = scanManager.getParameterString(parameterIds);
			if (parameterValues != null && parameterValues[0] != null && !parameterValues[0].equals("")) {
				filter.addAction(parameterValues[0]);
			} else {
				filter.addAction("android.intent.ACTION_DECODE_DATA");
			}
			filter.addAction("scanner_capture_image_result");
			// The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older releases use the
			// two-argument overload.
			if (Build.VERSION.SDK_INT >= 33)
				registerReceiver(scanReceiver, filter, RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(scanReceiver, filter);
		} else if (scanManager != null) {
			// Any running decode is stopped before the receiver is removed, so no broadcasts
			// arrive while paused.
			scanManager.stopDecode();
			unregisterReceiver(scanReceiver);
		}
	}

	private void enableHapticFeedback() {
		if (scanner != null) {
			try {
				// Beim Erfassen einer Barcode wird die Vibrationsfunktion ausgelöst
				ScannerConfig config = scanner.getConfig();
				if (config.isParamSupported("config.scanParams.decodeHapticFeedback")) {
					config.scanParams.decodeHapticFeedback = true;
				}
				scanner.setConfig(config);
			} catch (ScannerException e) {
				showStatus("Set config: " + e.getMessage());
			}
		}
	}

	private void showStatus(final String status) {
		// Posting to the UI thread lets EMDK callbacks and listener threads report status without
		// touching views directly.
		runOnUiThread(() -> setStatusText(status));
	}

	private void showResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons; onResetConfirmed tells them apart by the button
		// constant.
		DialogInterface.OnClickListener dialogClickListener = this::onResetConfirmed;
		builder.setMessage(getText(R.string.reset_settings) + "?")
				.setTitle(R.string.app_name)
				.setPositiveButton(getText(android.R.string.yes), dialogClickListener)
				.setNegativeButton(getText(android.R.string.no), dialogClickListener)
				.show();
	}

	/**
	 * Launches the camera scan with the configured camera; the result arrives in onCameraScanResult.
	 */
	private void startCameraScan() {
		ScanOptions options = new ScanOptions();
		options.setOrientationLocked(true);
		// The camera comes from settings, and the locked orientation keeps the scan screen from
		// rotating.
		options.setCameraId(settings.getCameraId());
		options.setPrompt(getString(R.string.scan_prompt));
		scanLauncher.launch(options);
	}

	private void onCameraScanResult(ScanIntentResult result) {
		// The contents are null when the scan is cancelled, and in that case nothing is applied.
		if (result.getContents() != null) {
			final String code = result.getContents();

			// The scanned code may contain the access token, so only its length is logged
			Log.e(Constants.TAG, "Code length: " + code.length());

			applyScannedPayload(code);
		}
	}

	private void handleScannedText(final String scanText) {
		applyScannedPayload(scanText);
	}

	// Fills the setup fields from a scanned code; all four values must be present for it to count as valid
	private void applyScannedPayload(final String scanText) {
		// The 300 ms vibration fires for every scan, before the payload is checked.
		vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));

		boolean isOk = false;

		JsonObject parsedCode = null;
		try {
			// Any parse failure, or a value that is not a JSON object (such as a plain URL that
			// getAsJsonObject rejects), leaves parsedCode null.
			parsedCode = JsonParser.parseString(scanText).getAsJsonObject();
		} catch (Throwable e) {
			Log.e(Constants.TAG, "Error:" + e.getMessage());
		}

		// Only the server URL can come from a bare URL. For example, scanning a plain URL fills
		// the server field and sets isOk, but the missing t, id and n keys then reset it, so the
		// invalid-code message is still shown.
		if (parsedCode != null && parsedCode.has("u")) {
			isOk = true;
			serverField.setText(parsedCode.get("u").getAsString());
		} else if (Validator.isValidUrl(scanText)) {
			isOk = true;
			serverField.setText(scanText);
		}

		// Each of t, id and n that is missing clears isOk, and nothing here sets it again, so a
		// JSON object without u is always reported as invalid even when its other fields are
		// filled.
		if (parsedCode != null && parsedCode.has("t")) {
			tokenField.setText(parsedCode.get("t").getAsString());
		} else {
			isOk = false;
		}

		if (parsedCode != null && parsedCode.has("id")) {
			idField.setText(parsedCode.get("id").getAsString());
		} else {
			isOk = false;
		}

		if (parsedCode != null && parsedCode.has("n")) {
			nameField.setText(parsedCode.get("n").getAsString());
		} else {
			isOk = false;
		}

		if (!isOk) {
			showMessage(R.string.invalid_code);
		}
	}

	private void submitForm() {

		// A null Editable skips this check, so only an empty name is rejected.
		if (nameField.getText() != null && nameField.getText().toString().isEmpty()) {
			nameField.requestFocus();
			nameField.setError(getString(R.string.error_name_empty));
			return;
		}

		// The values are written to settings only after all checks pass, so a failed check keeps
		// the stored settings as they were.
		if (!Validator.isValidUrl(serverField.getText())) {
			serverField.requestFocus();
			serverField.setError(getString(R.string.error_invalid_url));
			return;
		}

		// The token must be exactly 64 characters.
		if (tokenField.getText() != null && tokenField.getText().toString().length() != 64) {
			tokenField.requestFocus();
			tokenField.setError(getString(R.string.error_invalid_token));
			return;
		}

		// The checks run in field order and stop at the first failure, which gets focus and an
		// error message.
		if (!Validator.isValidId(idField.getText().toString())) {
			idField.requestFocus();
			idField.setError(getString(R.string.error_invalid_id));
			return;
		}

		// The settings are written only after every check passes, and the configured flag is set
		// last.
		settings.setName(nameField.getText().toString());
		settings.setServerUrl(serverField.getText().toString());
		settings.setToken(tokenField.getText().toString());
		settings.setId(idField.getText().toString());
		settings.setConfigured(true);

		if (this.saveMenuItem != null) {
			this.saveMenuItem.setVisible(settings.isConfigured());
		}

		// MainActivity is started and this activity is finished, so Back from the main screen does
		// not return to setup.
		startActivity(new Intent(getApplicationContext(), MainActivity.class));

		finish();
	}

	private void onSubmitClick(View view) {
		submitForm();
	}

	private void onSaveMenuSelected() {
		submitForm();
	}

	/**
	 * Starts a read on the built-in scanner; the code arrives like one read with the hardware
	 * trigger.
	 */
	private void onScanMenuSelected() {
		// When both are present, ScanManager takes priority over the EMDK scanner.
		if (scanManager != null) {
			scanManager.startDecode();
		} else if (scanner != null) {
			try {
				scanner.read();
			} catch (ScannerException e) {
				showStatus("Read: " + e.getMessage());
			}
		}
	}

	/**
	 * Builds lowercase hex with two digits per byte and returns null for a null or empty array.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		for (byte aByte : bytes) {
			// Masking with 0xFF turns the signed byte into 0..255; for example byte -1 becomes
			// "ff" and byte 5 becomes "5", which is padded to "05".
			String hex = Integer.toHexString(aByte & 0xFF);
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	private void onResetConfirmed(DialogInterface dialog, int which) {
		// Only the positive button resets; the negative button just closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			settings.setServerUrl(null);
			settings.setSelection(0);
			settings.setActive(false);
			settings.setId(null);
			settings.setToken(null);
			settings.setName(null);
			settings.setConfigured(false);
			// Name and server are read back from the just-cleared settings, token and ID are
			// cleared directly, and Save is hidden because the configured flag is now false.
			nameField.setText(settings.getName());
			serverField.setText(settings.getServerUrl());
			tokenField.setText(null);
			idField.setText(null);

			if (this.saveMenuItem != null) {
				this.saveMenuItem.setVisible(settings.isConfigured());
			}
		}
	}

}
