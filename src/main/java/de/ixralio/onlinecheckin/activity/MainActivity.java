/*
 * Main check-in screen: codes come from a ScanManager broadcast receiver, EMDK scanner callbacks,
 * the camera scan launcher, the code-entry activity or the numpad dialog, and all of them reach
 * submitCode. submitCode can drop a repeated code within five seconds, then starts a background
 * thread that posts JSON to the URL chosen by the numeric endpoint (100 device, 200 check-in, 300
 * check-out, 400 signature). The buffered reply is handed to processResponse on the UI thread,
 * which parses an ApiResponse and lets handleResponse choose the success, error, no-check-in or
 * signature-missing view. The bottom navigation sets mode and currentEndpoint, and a 15-second
 * handler timer or the back key clears the result through resetView. Hardware scanners are set up
 * in onResume and released in onPause.
 */
package de.ixralio.onlinecheckin.activity;

import adapter.FurtherGuestAdapter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.GsonBuilder;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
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
import de.ixralio.onlinecheckin.model.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import res.R;

import se.warting.signatureview.views.SignaturePad;

import se.warting.signaturecore.utils.SignedListener;

import util.Constants;
import util.DeviceUtils;

/**
 * One result is on screen at a time; mode holds the selected bottom-navigation item id, while
 * currentEndpoint holds the numeric endpoint that the next code is sent to.
 */
public class MainActivity extends BaseActivity {

	private TextView codeText;
	private TextView nameText;
	private TextView messageText;
	private TextView furtherGuestsCountText;
	private TextView programText;
	private TextView statusText;
	private RecyclerView furtherGuestsList;
	private Button checkinButton;
	private Button nextCodeButton;
	private LinearLayout mainLayout;
	private LinearLayout scannerLayout;
	private LinearLayout furtherGuestsLayout;
	private ImageView statusIcon;

	private MenuItem optionalActionItem;
	private MenuItem cameraScanItem;
	private BottomNavigationView bottomNavigation;

	/**
	 * Both are only created in initScanManager on ScanManager devices; on other devices
	 * scanManager stays null, and setScanManagerEnabled checks for that.
	 */
	private ScanManager scanManager;
	private BroadcastReceiver scanReceiver;

	/**
	 * EMDK chain: emdkManager arrives in initEmdk's onOpened callback, barcodeManager is taken
	 * from it, and scanner from barcodeManager; onPause releases the scanner and the manager and
	 * sets both to null.
	 */
	private EMDKManager emdkManager = null;
	private BarcodeManager barcodeManager = null;
	private Scanner scanner = null;

	/**
	 * textColor and backgroundColor are read from resources in onCreate; resetView restores them
	 * after the red-and-white error styling.
	 */
	private Vibrator vibrator;
	private int textColor;
	private int backgroundColor;

	/**
	 * Endpunkt für den nächsten Scan (100 Gerät, 200 Einlass, 300 Auslass)
	 */
	private int currentEndpoint = 200;

	/**
	 * Letzter gescannter Code
	 */
	private String lastCode = null;

	/**
	 * Zeitpunkt des letzten Scans um ungewollte Loops zu verhindern. 
	 */
	private long lastScanTime = 0;

	/**
	 * Text für Bestätigungsdialog mit Ja / Nein
	 */
	private String confirmText = null;

	/**
	 * Gibt an, ob die Auswahl bestätigt werden muss um die Aktion auszuführen
	 */
	private boolean confirmRequired = true;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * resetRunnable runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Assigned at the end of onCreate; submitCode removes it before each request, so a pending
	 * reset cannot clear the screen while a new answer is on its way.
	 */
	private Runnable resetRunnable;

	/**
	 * In welchem Modus befindet sich die App. Also Einlass, Auslass,
	 * Codeeingabe, etc.
	 */
	private int mode = 0;

	/**
	 * Endpunkt vor der Geräteregistrierung, wird danach wiederhergestellt
	 */
	private int previousEndpoint = 200;

	private SignaturePad signaturePad;
	private TextView signatureTitle;
	private Button signatureSaveButton;

	/**
	 * Set when a code arrives from CodeActivity or the numpad; onNextCodeClick uses them to reopen
	 * that same input, checking fromCodeActivity first.
	 */
	private boolean fromCodeActivity = false;
	private boolean fromNumpad = false;

	/**
	 * Wurden Ergebnisse vom Server angezeigt? Dann setzt Zurück die Ansicht
	 * wieder zurück.
	 */
	private boolean resultShown = false;

	/**
	 * The launchers are field initializers, so they are registered before the activity starts, as
	 * registerForActivityResult requires.
	 */
	private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new ScanContract(), this::onCameraScanResult);
	ActivityResultLauncher<Intent> codeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCodeActivityResult);
	ActivityResultLauncher<Intent> numpadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onNumpadResult);

	/**
	 * Static builder that works on the given activity: digit buttons append their label to the
	 * EditText, the delete button removes the last character, and confirm submits a 6- or
	 * 7-character code as a forced request with the no-check-in setting, then closes the dialog.
	 */
	public static void showNumpad(final MainActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_numpad, null);
		EditText editText = rootView.findViewById(R.id.code);

		Button number0 = rootView.findViewById(R.id.number0);
		Button number1 = rootView.findViewById(R.id.number1);
		Button number2 = rootView.findViewById(R.id.number2);
		Button number3 = rootView.findViewById(R.id.number3);
		Button number4 = rootView.findViewById(R.id.number4);
		Button number5 = rootView.findViewById(R.id.number5);
		Button number6 = rootView.findViewById(R.id.number6);
		Button number7 = rootView.findViewById(R.id.number7);
		Button number8 = rootView.findViewById(R.id.number8);
		Button number9 = rootView.findViewById(R.id.number9);

		Button deleteButton = rootView.findViewById(R.id.delete);
		BottomNavigationView bottomNavigationView = rootView.findViewById(R.id.bottom_navigation);
		// The numpad layout may include a bottom navigation view; it is hidden inside the dialog.
		if (bottomNavigationView != null) bottomNavigationView.setVisibility(View.GONE);

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration setting is read on each key press, so a change takes effect without
		// rebuilding the dialog.
		Runnable vibrate = () -> {
			if (activity.settings.isVibrationEnabled()) {
				vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
			}
		};

		// Delete is enabled only while there is text, and all digit keys are disabled once the
		// text reaches 7 characters; for example, after "1234567" no digit can be added, and one
		// delete brings the length to 6 and re-enables them.
		Runnable updateButtons = () -> {
			deleteButton.setClickable(editText.getText() != null && editText.getText().length() > 0);
			deleteButton.setFocusable(editText.getText() != null && editText.getText().length() > 0);
			deleteButton.setEnabled(editText.getText() != null && editText.getText().length() > 0);
			number0.setEnabled(editText.getText().length() < 7);
			number1.setEnabled(editText.getText().length() < 7);
			number2.setEnabled(editText.getText().length() < 7);
			number3.setEnabled(editText.getText().length() < 7);
			number4.setEnabled(editText.getText().length() < 7);
			number5.setEnabled(editText.getText().length() < 7);
			number6.setEnabled(editText.getText().length() < 7);
			number7.setEnabled(editText.getText().length() < 7);
			number8.setEnabled(editText.getText().length() < 7);
			number9.setEnabled(editText.getText().length() < 7);
		};

		View.OnClickListener clickListener = v -> {
			// The appended character is the pressed button's label, so each button's text must be
			// its digit.
			editText.setText(editText.getText().toString() + ((Button) v).getText().toString());
			vibrate.run();
			updateButtons.run();
		};

		View.OnClickListener deleteClickListener = v -> {
			String currentText = editText.getText().toString();
			// Guards the substring call, which would fail on an empty string.
			if (!currentText.isEmpty()) {
				editText.setText(currentText.substring(0, currentText.length() - 1));
				vibrate.run();
				updateButtons.run();
			}
		};

		number0.setOnClickListener(clickListener);
		number1.setOnClickListener(clickListener);
		number2.setOnClickListener(clickListener);
		number3.setOnClickListener(clickListener);
		number4.setOnClickListener(clickListener);
		number5.setOnClickListener(clickListener);
		number6.setOnClickListener(clickListener);
		number7.setOnClickListener(clickListener);
		number8.setOnClickListener(clickListener);
		number9.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(deleteClickListener);

		// Runs once before the dialog shows, so delete starts disabled for the empty field.
		updateButtons.run();

		builder.setTitle(R.string.enter_code);
		builder.setView(rootView);
		// No listener is given here; the real one is attached in the show listener, so a press
		// with a too-short code does not close the dialog as the default button handling would.
		builder.setPositiveButton(R.string.confirm, null);
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(dialogInterface -> {
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// The button starts disabled and is handed to CodeLengthWatcher, which receives every
			// text change.
			button.setEnabled(false);

			editText.addTextChangedListener(new CodeLengthWatcher(button));

			button.setOnClickListener(view -> {
				String text = editText.getText().toString();
				// Only lengths 6 and 7 are sent; with "12345" the press does nothing and the
				// dialog stays open. force is true, so the same code can be sent again at once.
				if (text.length() >= 6 && text.length() <= 7) {
					activity.fromNumpad = true;
					activity.submitCode(text, activity.currentEndpoint, activity.settings.isNoCheckin(), true);
					dialog.dismiss();
				}
			});
		});

		Window window = dialog.getWindow();
		if (window != null) window.setGravity(Gravity.BOTTOM);

		dialog.show();
	}

	/**
	 * Aktiviert oder deaktiviert den Scan über den ScanManager.
	 */
	private void setScanManagerEnabled(boolean start) {
		if (start && scanManager != null) {
			IntentFilter filter = new IntentFilter();

			int[] parameterIds = new int[]{200000, 200002};
			// Only the first returned value is used, as the broadcast action name; if it is null
			// or empty the fixed decode action is used instead.
			String[] parameterValues = scanManager.getParameterString(parameterIds);

			if (parameterValues != null && parameterValues[0] != null && !parameterValues[0].isEmpty()) {
				filter.addAction(parameterValues[0]);
			} else {
				filter.addAction("android.intent.ACTION_DECODE_DATA");
			}

			filter.addAction("scanner_capture_image_result");
			// From API 33 on, a receiver registered at runtime must state whether it is exported;
			// this one is not.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(scanReceiver, filter, RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(scanReceiver, filter);
			}

		} else if (scanManager != null) {
			scanManager.stopDecode();
			unregisterReceiver(scanReceiver);
		}
	}

	/**
	 * Sobald eine Unterschrift abgegeben wurde, wird diese an die API geschickt.
	 * Erst nach einer erfolgreichen Antwort, wird der Check-in erneut durchgeführt.
	 */
	private void sendSignature(String code) {
		// The signature is turned into a PNG, Base64 encoded (DEFAULT inserts line breaks) and
		// sent to endpoint 400; a successful answer makes handleResponse close the dialog and
		// resend the code to check-in.
		Bitmap sign = signaturePad.getTransparentSignatureBitmap(true, Color.BLACK);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		sign.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		String signature = Base64.encodeToString(byteArray, Base64.DEFAULT);

		sendRequestAsync(code, 400, false, new JSONArray(), signature);
	}

	/**
	 * Dies ist ein Wrapper um die submitCode Methode um lediglich Standardparameter
	 * zu setzen. See submitCode
	 */
	private void processCode(final String code, final int endpoint) {
		submitCode(code, endpoint, false, false);
	}

	/**
	 * Diese Methode bedient alle Verbindungen zur API, also Scans, Codes, etc.
	 * 
	 * @param nocheck
	 *            Nur Daten abrufen, ohne Check-in
	 * @param force
	 *            Mehrmals scannen trotz Sperre
	 */
	private void submitCode(String code, int endpoint, boolean nocheck, boolean force) {
		// Any open global dialog, such as the signature dialog, is closed before a new code is
		// handled.
		if (OnlineCheckinApp.currentDialog != null) {
			OnlineCheckinApp.currentDialog.dismiss();
		}
		Log.e(Constants.TAG, "Code:" + code);
		// Null, empty or whitespace-only codes are ignored before anything is sent.
		if (code == null || code.trim().isEmpty()) {
			return;
		}

		code = code.trim();
		// A code is sent if blocking is off, it differs from lastCode, at least 5000 ms have
		// passed, or force is set. With blocking on, the same code at 0 ms and 3000 ms sends once;
		// at 5000 ms it sends again. lastScanTime is only updated when a code is sent, so dropped
		// scans do not extend the window.
		if (!settings.isBlockDuplicates() || !code.equals(lastCode) || System.currentTimeMillis() - lastScanTime >= 5000 || force) {
			if (settings.isShowCodeToast()) {
				Toast.makeText(getApplicationContext(), code, Toast.LENGTH_LONG).show();
			}
			lastCode = code;
			lastScanTime = System.currentTimeMillis();
			handler.removeCallbacks(resetRunnable);
			sendRequestAsync(code, endpoint, nocheck, new JSONArray(), null);
		}
	}

	/**
	 * Called on each IDLE status: it turns on decode haptic feedback only where the scanner
	 * reports the parameter as supported, then writes the configuration back.
	 */
	private void enableHapticFeedback() {
		if (scanner != null) {
			try {
				ScannerConfig config = scanner.getConfig();
				if (config.isParamSupported("config.scanParams.decodeHapticFeedback")) {
					config.scanParams.decodeHapticFeedback = true;
				}
				scanner.setConfig(config);
			} catch (ScannerException e) {
				postStatus("Set config: " + e.getMessage());
			}
		}
	}

	/**
	 * Static builder for the signature dialog; it stores the pad, title and save button in
	 * activity fields for sendSignature. The dialog cannot be cancelled, so it closes through a
	 * successful signature, a new submitCode, or a long press on the title followed by a
	 * confirmation.
	 */
	public static void showSignatureDialog(final MainActivity activity, final ApiResponse result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View rootView = layoutInflater.inflate(R.layout.dialog_signature, null);
		activity.signatureTitle = rootView.findViewById(R.id.signature_title);
		activity.signatureTitle.setOnLongClickListener(view -> {
			confirmCancelSignature(activity);
			return true;
		});

		activity.signaturePad = rootView.findViewById(R.id.signature_pad);
		// The callbacks read activity.signatureSaveButton only when they fire, after the
		// assignment below has run.
		activity.signaturePad.setOnSignedListener(new SignedListener() {

			@Override
			public void onStartSigning() {
				activity.signatureSaveButton.setEnabled(true);
			}

			@Override
			public void onSigning() {
				activity.signatureSaveButton.setEnabled(true);
			}

			@Override
			public void onClear() {
				activity.signatureSaveButton.setEnabled(false);
			}

			@Override
			public void onSigned() {
				activity.signatureSaveButton.setEnabled(true);
			}
		});

		activity.signatureSaveButton = rootView.findViewById(R.id.signature_save);
		// Sends the barcode from the response that asked for the signature, not lastCode.
		activity.signatureSaveButton.setOnClickListener(x -> activity.sendSignature(result.getBarcode()));
		Button clearButton = rootView.findViewById(R.id.signature_clear);
		clearButton.setOnClickListener(x -> {
			activity.signaturePad.clear();
			activity.signatureSaveButton.setEnabled(false);
		});

		builder.setView(rootView);
		builder.setCancelable(false);

		// Kept in OnlineCheckinApp.currentDialog so that submitCode, handleResponse and
		// confirmCancelSignature can dismiss it.
		OnlineCheckinApp.currentDialog = builder.show();
		Window window = OnlineCheckinApp.currentDialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
		}
	}

	/**
	 * Paints the same red error view as showError and then opens the signature dialog on top of
	 * it.
	 */
	private void showSignatureMissing(ApiResponse result) {
		mainLayout.setBackgroundColor(Color.RED);
		nameText.setTextColor(Color.WHITE);
		messageText.setTextColor(Color.WHITE);
		programText.setTextColor(Color.WHITE);

		int iconId = R.drawable.ic_error;
		if (result.getFirstname() != null && result.getLastname() != null) {
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(String.format("%1$s %2$s", result.getFirstname(), result.getLastname()));
			iconId = R.drawable.ic_error;
		}

		statusIcon.setVisibility(View.VISIBLE);
		statusIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), iconId));

		programText.setVisibility(View.VISIBLE);
		programText.setText(result.getProgram());
		statusText.setTextColor(Color.WHITE);

		messageText.setVisibility(View.VISIBLE);
		messageText.setText(result.getMessageDict(getApplicationContext()));

		showSignatureDialog(this, result);
	}

	/**
	 * Shows the looked-up guest without checking in; handleResponse starts no reset timer for this
	 * case, so the view stays until the check-in or next-code button or the back key is used.
	 */
	private void showNoCheckinResult(final ApiResponse result) {
		codeText.setVisibility(View.VISIBLE);
		codeText.setText(String.format(getString(R.string.code_format), result.getBarcode()));

		programText.setVisibility(View.VISIBLE);
		programText.setText(result.getProgram());

		nameText.setVisibility(View.VISIBLE);
		nameText.setText(String.format("%1$s %2$s", result.getFirstname(), result.getLastname()));

		checkinButton.setVisibility(View.VISIBLE);
		// The check-in button resends this response's barcode through onCheckinClick.
		checkinButton.setOnClickListener(x -> onCheckinClick(result, x));

		nextCodeButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Lets the scanner and EMDK callbacks, and other code paths, update the status line through
	 * runOnUiThread.
	 */
	private void postStatus(final String message) {
		runOnUiThread(() -> showStatus(message));
	}

	/**
	 * Vibriere das Gerät je nach Ergebnis des Scans
	 */
	private void vibrate(boolean success) {
		// Success gives one 300 ms pulse; failure plays the waveform from the timings and
		// amplitudes in Constants.
		if (settings.isVibrationEnabled()) {
			if (success) {
				vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				vibrator.vibrate(VibrationEffect.createWaveform(Constants.ERROR_VIBRATION_TIMINGS, Constants.ERROR_VIBRATION_AMPLITUDES, VibrationEffect.DEFAULT_AMPLITUDE));
			}
		}
	}

	private void sendRequestAsync(final String code, final int endpoint, final boolean nocheck, final JSONArray companion, final String signature) {
		// Each request gets its own thread, so two quick requests may be answered in either order.
		new Thread(() -> sendRequest(endpoint, code, nocheck, companion, signature)).start();
	}

	/**
	 * Returns null for null or empty input; each byte is masked to 0..255 and written as two
	 * lowercase hex digits, so {0x0A, (byte) 0xFF} gives "0a" + "ff" = "0aff". It is only used for
	 * the scan log.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		for (byte b : bytes) {
			int v = b & 255;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv);
		}
		return sb.toString();
	}

	/**
	 * The result arrives in onCameraScanResult; the capture screen follows the custom-scanner
	 * setting.
	 */
	private void startCameraScan()
	{
		ScanOptions options = new ScanOptions();
		options.setOrientationLocked(true);
		options.setBeepEnabled(settings.isBeepEnabled());
		options.setPrompt(getString(R.string.scan_prompt));
		if (settings.isCustomScanner()) {
			options.setCaptureActivity(CustomScannerActivity.class);
		} else {
			options.setCaptureActivity(CaptureActivity.class);
		}

		scanLauncher.launch(options);
	}

	/**
	 * Both buttons share one listener; only yes closes the signature dialog, while no closes just
	 * this question.
	 */
	private static void confirmCancelSignature(final MainActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		DialogInterface.OnClickListener clickListener = (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE && OnlineCheckinApp.currentDialog != null) {
				OnlineCheckinApp.currentDialog.dismiss();
			}
		};

		builder.setMessage(activity.getText(R.string.cancel_signature) + "?").setTitle(R.string.attention).setPositiveButton(activity.getText(android.R.string.yes), clickListener).setNegativeButton(activity.getText(android.R.string.no), clickListener).show();

	}

	/**
	 * mode stores the menu item id. Device, check-in and check-out set the endpoint 100, 200 or
	 * 300, while code and numpad keep the current endpoint and open their input instead.
	 */
	private void setMode(final int mode)
	{
		this.mode = mode;

		resetView(false);

		if (mode == R.id.nav_device) {
			currentEndpoint = 100;
		} else if (mode == R.id.nav_checkin) {
			confirmText = getString(R.string.confirm_checkin);
			currentEndpoint = 200;
		} else if (mode == R.id.nav_checkout) {
			confirmText = getString(R.string.confirm_checkout);
			currentEndpoint = 300;
		}

		// Set back to true, so after a declined change is reverted without a prompt, the next
		// change asks again.
		confirmRequired = true;
		if (mode == R.id.nav_code) {
			codeLauncher.launch(new Intent(this, CodeActivity.class));
		} else if (mode == R.id.nav_numpad) {
			showNumpad(this);
		}
	}

	private void showSuccess(final ApiResponse result) {
		// A device registration shows only the server message and returns to the endpoint saved
		// before it.
		if (currentEndpoint == 100) {
			nameText.setVisibility(View.VISIBLE);
			nameText.setTextColor(getResources().getColor(R.color.text, getTheme()));
			nameText.setText(result.getMessage());
			currentEndpoint = previousEndpoint;
			return;
		}

		codeText.setVisibility(View.GONE);
		nameText.setVisibility(View.VISIBLE);
		nameText.setTextColor(getResources().getColor(R.color.text, getTheme()));
		nameText.setText(String.format("%1$s %2$s", result.getFirstname(), result.getLastname()));

		programText.setVisibility(View.VISIBLE);
		programText.setText(result.getProgram());

		statusIcon.setVisibility(View.VISIBLE);
		statusIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), result.getStatusIcon()));

		// The guest list is rebuilt for each answer; its adapter gets restartResetTimer, so
		// interacting with the guest rows pushes the 15-second reset back.
		if (result.getFurtherGuestsCount() > 0) {
			furtherGuestsLayout.setVisibility(View.VISIBLE);
			furtherGuestsCountText.setText(String.format(Locale.getDefault(), getString(R.string.further_guests), result.getFurtherGuestsCount()));
			LinearLayoutManager layoutManager = new LinearLayoutManager(this);
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(furtherGuestsList.getContext(), layoutManager.getOrientation());
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			FurtherGuestAdapter furtherGuestAdapter = new FurtherGuestAdapter(this, result.getFurtherGuests(), this::restartResetTimer);
			furtherGuestsList.setLayoutManager(layoutManager);
			furtherGuestsList.setHasFixedSize(true);
			// The divider is added only once, since decorations would otherwise stack up with each
			// successful scan.
			if (furtherGuestsList.getItemDecorationCount() == 0) {
				furtherGuestsList.addItemDecoration(dividerItemDecoration);
			}
			furtherGuestsList.setAdapter(furtherGuestAdapter);
		}
	}

	/**
	 * Hides every result view and restores the default colours; resetCode additionally sets the
	 * endpoint from the selected mode.
	 */
	private void resetView(boolean resetCode) {
		mainLayout.setBackgroundColor(backgroundColor);
		statusIcon.setVisibility(View.GONE);
		programText.setVisibility(View.GONE);
		programText.setText(null);
		nameText.setVisibility(View.GONE);
		nameText.setText(null);
		messageText.setVisibility(View.GONE);
		messageText.setText(null);
		codeText.setVisibility(View.GONE);
		codeText.setText(null);
		furtherGuestsLayout.setVisibility(View.GONE);
		checkinButton.setVisibility(View.GONE);
		nextCodeButton.setVisibility(View.GONE);

		nameText.setTextColor(textColor);
		messageText.setTextColor(textColor);
		programText.setTextColor(textColor);
		statusText.setTextColor(textColor);

		// The scanner hint is shown only on devices with a built-in ScanManager or EMDK scanner.
		scannerLayout.setVisibility(DeviceUtils.isScanManagerDevice() || DeviceUtils.isEmdkDevice() ? View.VISIBLE : View.GONE);

		if (resetCode) {
			// Only a full reset returns the endpoint to the selected mode: checkout (300) while
			// checkout is selected, else check-in (200).
			currentEndpoint = mode == R.id.nav_checkout ? 300 : 200;
		}

		// After this the back key leaves the activity again instead of clearing a result.
		resultShown = false;
	}

	/**
	 * Releases the EMDK scanner and sets the field to null, so initScanner will fetch a new device
	 * next time.
	 */
	private void deInitScanner() {
		if (scanner != null) {
			try {
				scanner.release();
			} catch (Exception e) {
				postStatus("DeInitScanner: " + e.getMessage());
			}
			scanner = null;
		}
	}

	/**
	 * Zeigt einen Fehler mit rotem Hintergrund an
	 */
	private void showError(final ApiResponse result) {
		mainLayout.setBackgroundColor(Color.RED);
		nameText.setTextColor(Color.WHITE);
		messageText.setTextColor(Color.WHITE);
		programText.setTextColor(Color.WHITE);

		int iconId = R.drawable.ic_error;
		// With both names known, the name is shown and the guest error icon replaces the plain
		// error icon.
		if (result.getFirstname() != null && result.getLastname() != null) {
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(String.format("%1$s %2$s", result.getFirstname(), result.getLastname()));
			iconId = R.drawable.ic_error_guest;
		}

		statusIcon.setVisibility(View.VISIBLE);
		statusIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), iconId));

		programText.setVisibility(View.VISIBLE);
		programText.setText(result.getProgram());
		statusText.setTextColor(Color.WHITE);

		messageText.setVisibility(View.VISIBLE);
		messageText.setText(result.getMessageDict(getApplicationContext()));
	}

	/**
	 * A successful signature upload closes the dialog and resends the code to check-in (200) with
	 * force, instead of showing a result. Every other answer clears the view, marks a result as
	 * shown and hides the scanner hint, then picks one of four views.
	 */
	private void handleResponse(final int endpoint, final ApiResponse result, final String code, final boolean nocheck) {
		if (result == null) {
			return;
		}
		// An endpoint 400 answer is resent to 200 whatever mode is selected.
		if (endpoint == 400 && result.isSuccess()) {
			if (OnlineCheckinApp.currentDialog != null) {
				OnlineCheckinApp.currentDialog.dismiss();
			}
			submitCode(code, 200, false, true);
			return;
		}

		resetView(false);
		resultShown = true;
		scannerLayout.setVisibility(View.GONE);

		if (result.isSuccess() && !nocheck) {
			// Only a real, successful check-in or check-out starts the 15-second auto reset;
			// errors and lookups stay until the user acts.
			handler.postDelayed(resetRunnable, 15000);
		}

		vibrate(result.isSuccess());

		if (settings.isSoundEnabled() && !nocheck) {
			int resourceId = result.isSuccess() ? R.raw.success : R.raw.error;
			MediaPlayer player = MediaPlayer.create(this, resourceId);
			// Each sound gets its own player, which releases itself when playback ends.
			player.setOnCompletionListener(MediaPlayer::release);
			player.start();
		}

		nameText.setVisibility(View.VISIBLE);

		if (!result.isSuccess()) {
			// A refused device registration also returns to the endpoint saved before it.
			if (currentEndpoint == 100) {
				currentEndpoint = previousEndpoint;
			}
			// The server message is compared case-insensitively against "guest_signature_missing"
			// to choose the signature flow.
			if (result.getMessage() != null && result.getMessage().equalsIgnoreCase("guest_signature_missing")) {
				showSignatureMissing(result);
				return;
			}

			showError(result);
			return;
		}

		if (nocheck) {
			showNoCheckinResult(result);
			return;
		}

		showSuccess(result);
	}

	/**
	 * If no barcode manager is returned, the activity finishes; initScanner, which onOpened calls
	 * next, then does nothing because barcodeManager is null.
	 */
	private void initBarcodeManager() {
		barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

		if (barcodeManager == null) {
			postStatus(getString(R.string.barcode_manager_unavailable));
			finish();
		}
	}

	private void openScanManager() {
		boolean isEnableScanner = scanManager.getScannerState();
		scanManager.switchOutputMode(0);
		// The scanner is only opened when it is not already on; if opening fails, a dialog tells
		// the user.
		if (!isEnableScanner) {
			isEnableScanner = scanManager.openScanner();
			if (!isEnableScanner) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Scanner cannot be turned on!");
				builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
				builder.create().show();
			}
		}

	}

	private void initScanner() {
		// A device is fetched only when none is held and the manager exists. Data and status
		// listeners are attached before enabling, and the hard trigger is selected.
		if (scanner == null && barcodeManager != null) {
			scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
			if (scanner != null) {
				scanner.addDataListener(this::onScanData);
				scanner.addStatusListener(this::onStatus);

				scanner.triggerType = Scanner.TriggerType.HARD;

				try {
					scanner.enable();
				} catch (ScannerException e) {
					postStatus("Init scanner: " + e.getMessage());
					e.printStackTrace();

					// When enabling fails, the scanner and EMDK manager are released and a new
					// EMDK session is requested, whose onOpened callback runs initScanner again.
					try {
						deInitScanner();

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
					initEmdk();
				}
			} else {
				postStatus(getString(R.string.scanner_unavailable));
			}
		}
	}

	private void initScanManager() {
		// A new receiver is created on each resume and is registered and unregistered through
		// setScanManagerEnabled.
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
				int length = intent.getIntExtra("length", 0);
				byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
				String barcodeString = intent.getStringExtra("barcode_string");
				Log.e(Constants.TAG, "barcode type:" + barcodeType);
				// The code is built from the first `length` bytes using the platform's default
				// charset; if the length extra is missing it defaults to 0, giving an empty string
				// that submitCode ignores.
				String code = new String(barcode, 0, length);
				processCode(code, currentEndpoint);

				String msg = " length：" + length + "\n" + "barcode：" + code + "\n" + "bytesToHexString：" + bytesToHexString(barcode) + "\n" + "barcodeStr:" + barcodeString;
				Log.e(Constants.TAG, msg);
			}
		};

		scanManager = new ScanManager();
		openScanManager();
	}

	private void initEmdk() {
		// The manager arrives asynchronously in onOpened; the result checked below only says
		// whether the request was accepted.
		EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), new EMDKManager.EMDKListener() {

			@Override
			public void onClosed() {
				// When the EMDK service closes, the manager is released and the field cleared, so
				// later code does not use a closed instance.
				if (emdkManager != null) {
					emdkManager.release();
					emdkManager = null;
				}
				postStatus(getString(R.string.emdk_closed));
			}

			@Override
			public void onOpened(EMDKManager manager) {
				emdkManager = manager;
				initBarcodeManager();
				initScanner();
			}
		});

		if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
			postStatus(getString(R.string.emdk_failed));
			return;
		}

		postStatus(getString(R.string.emdk_opened));
	}

	/**
	 * Verarbeite den Callback
	 */
	private void processResponse(Response response, int endpoint, String code, boolean nocheck) {
		// A null response means sendRequest failed and has already shown the error, so nothing
		// more is done.
		if (response == null) {
			return;
		}

		int statusCode = response.code();

		try {
			// The body here is the in-memory copy made in sendRequest, so reading it on the UI
			// thread does no network I/O.
			String json = response.body().string();
			Log.i(Constants.TAG, "Response: " + json);

			// Gson returns null for an empty body, which handleResponse then ignores.
			ApiResponse result = new GsonBuilder().create().fromJson(json, ApiResponse.class);

			// A non-200 status only adds a hint; the body is still parsed and handled, so server
			// error messages reach the screen.
			if (statusCode != 200) {
				showHint(String.format(Locale.getDefault(), getString(R.string.http_status), statusCode));
			}

			handleResponse(endpoint, result, code, nocheck);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs on the thread from sendRequestAsync. The endpoint chooses the URL suffix, and an
	 * unknown endpoint posts to the base URL itself. Any failure leaves response null, and the
	 * UI-thread step then returns early.
	 */
	private void sendRequest(int endpoint, String code, boolean nocheck, JSONArray companion, String signature) {
		Response response = null;
		try {
			String url = settings.getBaseUrl();
			if (endpoint == 100) {
				url += "token/device.php";
			} else if (endpoint == 200) {
				url += "token/checkin.php";
			} else if (endpoint == 300) {
				url += "token/checkout.php";
			} else if (endpoint == 400) {
				url += "token/signature.php";
			}

			if (settings.isDebug()) {
				Log.i(Constants.TAG, url);
			}
			OkHttpClient client = new OkHttpClient();
			JSONObject params = new JSONObject();
			params.put("token", settings.getToken());
			params.put("checkpoint", settings.getCheckpoint());
			params.put("code", code);
			params.put("device", OnlineCheckinApp.getDeviceId(getApplicationContext()));
			if (nocheck) {
				params.put("nocheckin", true);
			}

			// companion is always sent; every shown caller passes an empty array.
			params.put("companion", companion);
			if (signature != null) {
				params.put("signature", signature);
			}

			// Das Token wird nicht mitgeloggt
			JSONObject logParams = new JSONObject(params.toString());
			logParams.remove("token");
			Log.e(Constants.TAG, "Request: " + logParams);
			RequestBody body = RequestBody.create(params.toString(), JSON);
			Request request = new Request.Builder().url(url).addHeader("X-Requested-With", "XMLHttpRequest").post(body).build();
			Response networkResponse = client.newCall(request).execute();
			// The body is read here, off the UI thread; processResponse gets it from memory.
			response = networkResponse.newBuilder().body(ResponseBody.create(networkResponse.body().string(), networkResponse.body().contentType())).build();

		} catch (Exception e) {
			showColoredMessage("Error: " + e.getMessage(), Color.RED);
			e.printStackTrace();
		}

		Response finalResponse = response;
		runOnUiThread(() -> processResponse(finalResponse, endpoint, code, nocheck));
	}

	/**
	 * Moves a pending reset 15 seconds into the future, or starts one if none is pending.
	 */
	private void restartResetTimer() {
		handler.removeCallbacks(resetRunnable);
		handler.postDelayed(resetRunnable, 15000);
	}

	private void onScannedData(final String code) {
		processCode(code, currentEndpoint);
	}

	private void onScanData(final ScanDataCollection scanDataCollection) {
		// Only successful collections are used; each decoded item is submitted separately on the
		// UI thread, because processCode touches views and shared fields.
		if (scanDataCollection != null && scanDataCollection.getResult() == ScannerResults.SUCCESS) {
			ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
			for (ScanDataCollection.ScanData d : scanData) {
				String data = d.getData();
				Log.e(Constants.TAG, data);
				runOnUiThread(() -> onScannedData(data));
			}
		}
	}

	/**
	 * On IDLE the scanner is armed again with read(), so it keeps waiting for the next trigger
	 * after each scan; WAITING, SCANNING and ERROR only update the status text.
	 */
	private void onStatus(final StatusData statusData) {
		StatusData.ScannerStates state = statusData.getState();
		String statusStr = "";
		switch (state) {
		case IDLE:
			statusStr = statusData.getFriendlyName() + getString(R.string.scanner_idle);
			enableHapticFeedback();
			try {
				scanner.read();
			} catch (ScannerException e) {
				postStatus("Read: " + e.getMessage());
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

		postStatus(statusStr);
	}

	private void onCameraScanResult(final ScanIntentResult result) {
		// The scan library returns null contents when the scan is cancelled, so nothing is
		// submitted then.
		if (result.getContents() != null) {
			processCode(result.getContents(), currentEndpoint);
		}
	}

	/**
	 * Codes entered in CodeActivity are forced past the duplicate block and follow the no-check-in
	 * setting.
	 */
	private void onCodeActivityResult(final ActivityResult activityResult) {
		if (activityResult.getResultCode() == RESULT_OK) {
			Intent intent = activityResult.getData();
			if (intent != null && intent.hasExtra("CODE")) {
				fromCodeActivity = true;
				String code = intent.getStringExtra("CODE");
				if (code != null) {
					submitCode(code, currentEndpoint, settings.isNoCheckin(), true);
				}
			}
		}
	}

	private void onNumpadResult(final ActivityResult activityResult) {
		if (activityResult.getResultCode() == RESULT_OK) {
			Intent intent = activityResult.getData();
			if (intent != null && intent.hasExtra("CODE")) {
				fromNumpad = true;
				String code = intent.getStringExtra("CODE");
				if (code != null) {
					submitCode(code, currentEndpoint, settings.isNoCheckin(), true);
				}
			}
		}
	}

	/**
	 * Reopens the input the last code came from; if neither flag is set, the button does nothing.
	 */
	private void onNextCodeClick(final View view) {

		if (fromCodeActivity) {
			codeLauncher.launch(new Intent(getApplicationContext(), CodeActivity.class));
		} else if (fromNumpad) {
			showNumpad(this);
		}
	}

	private void onConfirmModeChange(final MenuItem item, DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			setMode(item.getItemId());
		} else {
			// Declining turns the prompt off and reselects the old item; that reselection comes
			// back through onNavigationItemSelected without a question, and setMode then sets
			// confirmRequired to true again.
			confirmRequired = false;
			bottomNavigation.setSelectedItemId(mode);
		}
	}

	/**
	 * Wann immer in der unteren Leiste eines der Buttons gedrückt wird
	 */
	private boolean onNavigationItemSelected(final MenuItem item) {
		confirmText = null;
		if (item.getItemId() == R.id.nav_checkin) {
			confirmText = getString(R.string.confirm_checkin);
		} else if (item.getItemId() == R.id.nav_checkout) {
			confirmText = getString(R.string.confirm_checkout);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener clickListener = (dialog, which) -> onConfirmModeChange(item, dialog, which);

		// Only a change to check-in or check-out is confirmed, and only when confirmRequired is
		// set and the item is not already selected; device, code and numpad switch at once.
		if (!confirmRequired || confirmText == null || bottomNavigation.getSelectedItemId() == item.getItemId()) {
			setMode(item.getItemId());
		} else {
			builder.setMessage(confirmText + "?").setPositiveButton(getText(android.R.string.yes), clickListener)
					.setNegativeButton(getText(android.R.string.no), clickListener).show();
		}

		// Returning true lets the navigation view show the tapped item as selected, even while the
		// confirmation is still open.
		return true;
	}

	/**
	 * Diese Methode wird aufgerufen, wenn eine für den Timer definierte Zeit erreicht wurde
	 */
	private void onResetTimeout() {
		// A full reset also returns the endpoint to that of the selected mode.
		if (settings.isAutoReset()) {
			resetView(true);
		}
	}

	private void onCheckinClick(final ApiResponse result, final View view) {
		resetView(true);
		// The barcode from the response is preferred, with the last sent code as the fallback.
		String code = result.getBarcode() != null ? result.getBarcode() : lastCode;
		// Clearing lastCode makes the same code, looked up moments ago, pass the duplicate check;
		// otherwise a resend within 5 seconds would be dropped.
		lastCode = null;
		processCode(code, currentEndpoint);
	}

	private void showStatus(final String error) {
		Log.e(Constants.TAG, error);
		statusText.setText(error);
	}

	@Override
	public void onBackPressed() {
		// While a result is shown, back clears it and resets the endpoint instead of leaving the
		// activity.
		if (resultShown) {
			resetView(true);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mainLayout = findViewById(R.id.main_layout);
		statusIcon = findViewById(R.id.status_icon);

		scannerLayout = findViewById(R.id.scanner_layout);

		// ScanManager devices get a 200 px top margin for the scanner hint, and EMDK devices 80
		// px.
		if(DeviceUtils.isScanManagerDevice()) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 200, 0, 0);
			scannerLayout.setLayoutParams(layoutParams);
		} else if(DeviceUtils.isEmdkDevice()) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 80, 0, 0);
			scannerLayout.setLayoutParams(layoutParams);
		}

		furtherGuestsLayout = findViewById(R.id.further_guests_layout);

		backgroundColor = getResources().getColor(R.color.background, getTheme());

		textColor = getResources().getColor(R.color.text, getTheme());

		nameText = findViewById(R.id.name);
		messageText = findViewById(R.id.message);
		programText = findViewById(R.id.program);
		codeText = findViewById(R.id.code);
		furtherGuestsCountText = findViewById(R.id.further_guests_count);
		furtherGuestsList = findViewById(android.R.id.list);
		checkinButton = findViewById(R.id.checkin);
		nextCodeButton = findViewById(R.id.next_code);
		nextCodeButton.setOnClickListener(this::onNextCodeClick);
		statusText = findViewById(R.id.status);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		bottomNavigation = findViewById(R.id.bottom_navigation);
		// Check-in is selected before the listener is attached, so this selection triggers no
		// confirmation, and mode starts as the check-in item id.
		bottomNavigation.setSelectedItemId(R.id.nav_checkin);
		bottomNavigation.getMenu().findItem(R.id.nav_code).setVisible(settings.isCodeInputEnabled());
		mode = bottomNavigation.getSelectedItemId();
		bottomNavigation.setOnItemSelectedListener(this::onNavigationItemSelected);

		if (currentEndpoint == 100) {
			processCode(OnlineCheckinApp.getDeviceId(getApplicationContext()), currentEndpoint);
		}

		// Assigned last, after all views that onResetTimeout touches exist.
		resetRunnable = this::onResetTimeout;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		optionalActionItem = menu.findItem(R.id.menu_optional_action);
		if (optionalActionItem != null) {
			optionalActionItem.setVisible(settings.isOptionalMenuActionEnabled());
		}

		cameraScanItem = menu.findItem(R.id.menu_camera_scan);
		if(cameraScanItem != null) {
			// Kamera-Scan nur auf Geräten ohne integrierten Scanner anbieten
			cameraScanItem.setVisible(!DeviceUtils.isEmdkDevice() && !DeviceUtils.isScanManagerDevice());
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.menu_camera_scan) {
			startCameraScan();
		} else if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		} else if (item.getItemId() == R.id.menu_register_device) {
			// The current endpoint is saved before switching to device registration (100); the
			// device id, prefixed with "APP:", is sent as the code.
			previousEndpoint = currentEndpoint;
			currentEndpoint = 100;
			processCode("APP:" + OnlineCheckinApp.getDeviceId(getApplicationContext()), currentEndpoint);
		} else if (item.getItemId() == R.id.menu_action) {
			openMenuAction();
		} else if (item.getItemId() == R.id.menu_optional_action) {
			openOptionalMenuAction();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The EMDK scanner and manager are released when the activity pauses; onResume requests a
		// new session.
		if (DeviceUtils.isEmdkDevice()) {
			try {
				deInitScanner();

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

		// Stops decoding and unregisters the receiver that onResume registered.
		if (DeviceUtils.isScanManagerDevice()) {
			setScanManagerEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// An unconfigured app opens the setup screen and finishes this activity.
		if (!settings.isConfigured()) {
			startActivity(new Intent(this.getApplicationContext(), SetupActivity.class));
			finish();
		}

		if (optionalActionItem != null) {
			optionalActionItem.setVisible(settings.isOptionalMenuActionEnabled());
		}

		if (cameraScanItem != null) {
			cameraScanItem.setVisible(!DeviceUtils.isEmdkDevice() && !DeviceUtils.isScanManagerDevice());
		}

		scannerLayout.setVisibility(DeviceUtils.isScanManagerDevice() || DeviceUtils.isEmdkDevice() ? View.VISIBLE : View.GONE);

		// EMDK setup runs on every resume, which matches the release in onPause.
		if (DeviceUtils.isEmdkDevice()) {
			initEmdk();
		}

		// A new receiver is built and registered here on each resume; onPause unregisters it.
		if (DeviceUtils.isScanManagerDevice()) {
			initScanManager();
			setScanManagerEnabled(true);
		}

		bottomNavigation.getMenu().findItem(R.id.nav_code).setVisible(settings.isCodeInputEnabled());
		// Clears any earlier result without changing the endpoint, so a device registration in
		// progress keeps endpoint 100.
		resetView(false);
	}
}
