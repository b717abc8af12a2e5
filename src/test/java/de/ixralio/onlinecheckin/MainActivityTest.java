/*
 * Drives MainActivity against the loopback server. The tests cover camera, EMDK, ScanManager, code
 * screen and numpad input, the check-in and check-out modes, error replies, the signature dialog
 * and the menu. cameraScan hides the name field before each scan and waits for it to come back,
 * which marks a new reply as shown. Switches are set before start() when the activity reads them
 * at creation, and after it when they are read at use.
 */
package de.ixralio.onlinecheckin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.Scanner;

import de.ixralio.onlinecheckin.activity.CodeActivity;
import de.ixralio.onlinecheckin.activity.CustomScannerActivity;
import de.ixralio.onlinecheckin.activity.MainActivity;
import de.ixralio.onlinecheckin.activity.SettingsActivity;
import de.ixralio.onlinecheckin.activity.SetupActivity;
import de.ixralio.onlinecheckin.application.OnlineCheckinApp;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import res.R;

import util.Constants;

public class MainActivityTest extends AppTestBase {

	/**
	 * configure() has to run first, or MainActivity sends the app to setup and finishes.
	 */
	private MainActivity start() {
		configure();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The main layout's background turns red for refusals and errors.
	 */
	private static boolean red(Activity activity) {
		return ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor() == Color.RED;
	}

	/** A camera scan from the menu (phones have no built-in scanner); waits for the next result. */
	private static void cameraScan(Activity activity, String code) throws InterruptedException {
		// Hiding the name first makes the wait below end only once this scan's reply is shown, not
		// a previous one.
		activity.findViewById(R.id.name).setVisibility(View.GONE);
		scanWithCamera(activity, R.id.menu_camera_scan, code);
		await(() -> shown(activity, R.id.name));
	}

	private static void clickNavigation(Activity activity, int itemId) {
		activity.findViewById(R.id.bottom_navigation).findViewById(itemId).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Clicks a button of the newest dialog, then drains the looper so its handler's work is done.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void cameraScanChecksInAndResetsAfter15Seconds() throws Exception {
		// Code 123456 belongs to Anna Berg on a day pass with two further guests. A success gives
		// a 300 ms vibration and no red background.
		MainActivity main = start();
		cameraScan(main, "123456");

		assertEquals("Anna Berg", text(main, R.id.name));
		assertEquals("Day pass", text(main, R.id.program));
		assertTrue(shown(main, R.id.status_icon));
		assertEquals("Further guests: 2", text(main, R.id.further_guests_count));
		assertEquals(2, ((RecyclerView) main.findViewById(android.R.id.list)).getAdapter().getItemCount());
		assertFalse(red(main));
		assertEquals(300, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());

		// Fifteen seconds of looper time trigger the auto reset, which hides the result.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertFalse(shown(main, R.id.name));
	}

	@Test
	public void cameraScanUsesCustomScannerBySetting() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.menu_camera_scan);
		assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		setSwitch("custom_scanner", true);
		shadowOf(main).clickMenuItem(R.id.menu_camera_scan);
		assertEquals(CustomScannerActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void emdkTriggerChecksIn() throws Exception {
		// The manufacturer prefix selects the EMDK path; the idle lets the scanner setup run
		// before the layout and status are checked.
		ShadowBuild.setManufacturer("Zebra Technologies");
		MainActivity main = start();
		shadowOf(getMainLooper()).idle();
		assertTrue(shown(main, R.id.scanner_layout));
		assertFalse(text(main, R.id.status).isEmpty());

		// The scan of 2345678 gives Ben Cole, and the scanner layout gives way to the result.
		assertTrue(Scanner.pullTrigger("2345678"));
		await(() -> shown(main, R.id.name));
		assertEquals("Ben Cole", text(main, R.id.name));
		assertFalse(shown(main, R.id.scanner_layout));
	}

	@Test
	public void emdkWithoutBarcodeManagerClosesMain() {
		ShadowBuild.setManufacturer("Zebra Technologies");
		// Without the barcode feature the screen cannot scan, so it finishes.
		EMDKManager.barcodeFeature = false;
		MainActivity main = start();
		shadowOf(getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void scanManagerBroadcastChecksIn() throws Exception {
		// UROVO selects the ScanManager path, which receives codes by broadcast.
		ShadowBuild.setManufacturer("UROVO");
		MainActivity main = start();
		assertTrue(shown(main, R.id.scanner_layout));
		// An image-capture broadcast carries no code and has to leave the result hidden.
		main.sendBroadcast(new Intent("scanner_capture_image_result"));
		shadowOf(getMainLooper()).idle();
		assertFalse(shown(main, R.id.name));
		byte[] code = "2345678".getBytes();
		// The code arrives as bytes together with their length, here 7.
		main.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", code).putExtra("length", code.length));
		await(() -> shown(main, R.id.name));
		assertEquals("Ben Cole", text(main, R.id.name));
	}

	@Test
	public void secondCheckinIsRefusedInRed() throws Exception {
		// With duplicate blocking off, the second scan of the same code reaches the server, which
		// refuses it.
		setSwitch("block_duplicates", false);
		MainActivity main = start();
		cameraScan(main, "123456");
		cameraScan(main, "123456");
		assertTrue(red(main));
		assertEquals("Guest is already checked in", text(main, R.id.message));
	}

	@Test
	public void duplicateScanIsBlockedAndBackClearsResult() throws Exception {
		// The code toast counts scans the app accepted.
		setSwitch("show_code_toast", true);
		MainActivity main = start();
		cameraScan(main, "123456");
		assertEquals(1, ShadowToast.shownToastCount());
		// A blocked duplicate produces no reply, so cameraScan's wait would never end, and the
		// toast count stays 1.
		scanWithCamera(main, R.id.menu_camera_scan, "123456");
		assertEquals(1, ShadowToast.shownToastCount());

		// Back first clears a shown result instead of closing the screen.
		main.onBackPressed();
		assertFalse(shown(main, R.id.name));
		assertFalse(main.isFinishing());
	}

	@Test
	public void checkoutAsksFirstAndNoRestoresCheckin() throws Exception {
		setSwitch("block_duplicates", false);
		MainActivity main = start();
		// Switching to check-out asks first; No keeps check-in selected.
		clickNavigation(main, R.id.nav_checkout);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(R.id.nav_checkin, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());

		cameraScan(main, "2345678");
		clickNavigation(main, R.id.nav_checkout);
		answer(DialogInterface.BUTTON_POSITIVE);
		// In check-out mode the same checked-in guest is accepted and shown without red.
		cameraScan(main, "2345678");
		assertFalse(red(main));
		assertEquals("Ben Cole", text(main, R.id.name));

		main.onBackPressed();
		// The mode survives back, so a guest who was never checked in is refused.
		cameraScan(main, "123456");
		assertTrue(red(main));
		assertEquals("Guest is not checked in", text(main, R.id.message));
	}

	@Test
	public void codeScreenSendsCodeAndNextCodeReopensIt() throws Exception {
		// code_input adds the code tab and no_checkin turns the reply into a lookup showing the
		// code and a next-code button.
		setSwitch("code_input", true);
		setSwitch("no_checkin", true);
		MainActivity main = start();
		clickNavigation(main, R.id.nav_code);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CodeActivity.class.getName(), request.getComponent().getClassName());

		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("CODE", "123456"));
		await(() -> shown(main, R.id.next_code));
		assertEquals("Code: 123456", text(main, R.id.code));
		// Next code reopens the code screen for the following guest.
		main.findViewById(R.id.next_code).performClick();
		assertEquals(CodeActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void codeActivityConfirmsOnlySixOrSevenCharacters() {
		CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
		TextView input = code.findViewById(R.id.code_input);
		View confirm = code.findViewById(R.id.confirm_button);
		// Five characters keep confirm disabled and seven enable it; the typed text comes back
		// under "CODE".
		input.setText("12345");
		assertFalse(confirm.isEnabled());
		input.setText("1234567");
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
		assertEquals("1234567", shadowOf(code).getResultIntent().getStringExtra("CODE"));
	}

	@Test
	public void numpadEnablesConfirmAtSixDigitsAndSendsCode() throws Exception {
		MainActivity main = start();
		clickNavigation(main, R.id.nav_numpad);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		View confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// number1 to number5 type five digits, which is too short.
		for (int digit : new int[]{R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5}) {
			dialog.findViewById(digit).performClick();
		}
		assertFalse(confirm.isEnabled());
		dialog.findViewById(R.id.number6).performClick();
		assertTrue(confirm.isEnabled());
		// Delete removes the sixth digit, dropping back to five and disabling confirm.
		dialog.findViewById(R.id.delete).performClick();
		assertFalse(confirm.isEnabled());
		dialog.findViewById(R.id.number6).performClick();

		// The six digits form 123456; confirming closes the numpad dialog and checks in Anna Berg.
		confirm.performClick();
		await(() -> shown(main, R.id.name));
		assertEquals("Anna Berg", text(main, R.id.name));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void numpadLookupShowsGuestAndCheckinButtonChecksIn() throws Exception {
		// With no_checkin the numpad only looks the guest up; no status icon is shown until the
		// check-in button is pressed.
		setSwitch("no_checkin", true);
		MainActivity main = start();
		clickNavigation(main, R.id.nav_numpad);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int digit : new int[]{R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6}) {
			dialog.findViewById(digit).performClick();
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> shown(main, R.id.checkin));
		assertEquals("Code: 123456", text(main, R.id.code));
		assertEquals("Day pass", text(main, R.id.program));
		assertFalse(shown(main, R.id.status_icon));

		// The check-in button sends the looked-up code as a real check-in.
		main.findViewById(R.id.checkin).performClick();
		await(() -> shown(main, R.id.status_icon));
		assertEquals("Anna Berg", text(main, R.id.name));
	}

	@Test
	public void errorsShowMessageHttpStatusAndUnreachableServer() throws Exception {
		MainActivity main = start();
		// The unknown code 999999 gives the server's message in red, its status 404 as a toast and
		// the error vibration pattern.
		cameraScan(main, "999999");
		assertTrue(red(main));
		assertEquals("Unknown code", text(main, R.id.message));
		assertEquals("HTTP status 404", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Constants.ERROR_VIBRATION_TIMINGS, shadowOf(main.getSystemService(Vibrator.class)).getPattern());

		// Changing every '0' to 'f' makes the token invalid, which gives 403.
		settings.setToken(TOKEN.replace('0', 'f'));
		cameraScan(main, "123456");
		assertEquals("Invalid token", text(main, R.id.message));
		assertEquals("HTTP status 403", ShadowToast.getTextOfLatestToast());

		// With the server stopped, a request fails without an HTTP status and the toast starts
		// with "Error: ".
		server.stop();
		main.onBackPressed();
		shadowOf(main).clickMenuItem(R.id.menu_register_device);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: "));
	}

	@Test
	public void signatureIsSavedAndCheckinRepeats() throws Exception {
		MainActivity main = start();
		// Code 345678 needs a signature, so the reply is red and the signature dialog opens.
		cameraScan(main, "345678");
		assertTrue(red(main));
		Dialog dialog = OnlineCheckinApp.currentDialog;
		View save = dialog.findViewById(R.id.signature_save);
		View pad = dialog.findViewById(R.id.signature_pad);
		// Save stays disabled until something is drawn and is disabled again after clear.
		assertFalse(save.isEnabled());
		sign(pad);
		assertTrue(save.isEnabled());
		dialog.findViewById(R.id.signature_clear).performClick();
		assertFalse(save.isEnabled());

		sign(pad);
		save.performClick();
		// Saving sends the signature and repeats the check-in, which then succeeds without red.
		await(() -> shown(main, R.id.status_icon) && !red(main));
		assertEquals("Clara Dietz", text(main, R.id.name));
		byte[] png = server.getSignature("345678");
		// The stored upload begins with the four PNG signature bytes.
		assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void longPressOnSignatureTitleCancelsAfterYes() throws Exception {
		MainActivity main = start();
		cameraScan(main, "345678");
		Dialog dialog = OnlineCheckinApp.currentDialog;
		// A long press on the title asks whether to cancel, and Yes closes the dialog.
		dialog.findViewById(R.id.signature_title).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	private static void sign(View pad) {
		// One stroke: down at (10,10), five moves of 20 px right and 15 px down each, ending at
		// (110,85), then up 60 ms later.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 5; i++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10 + 20 * i, 10 + 15 * i, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 110, 85, 0));
	}

	@Test
	public void registerDeviceShowsServerMessage() throws Exception {
		// Duplicate blocking is off because 123456 is scanned again at the end.
		setSwitch("block_duplicates", false);
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.menu_register_device);
		await(() -> shown(main, R.id.name));
		assertEquals("Device " + OnlineCheckinApp.getDeviceId(main) + " registered", text(main, R.id.name));

		// A refused registration returns to check-in as well.
		settings.setToken(TOKEN.replace('0', '1'));
		// The refused registration must also show a reply, red, before check-in scanning works
		// again with the restored token.
		main.findViewById(R.id.name).setVisibility(View.GONE);
		shadowOf(main).clickMenuItem(R.id.menu_register_device);
		await(() -> shown(main, R.id.name));
		assertTrue(red(main));
		settings.setToken(TOKEN);
		cameraScan(main, "123456");
		assertEquals("Anna Berg", text(main, R.id.name));
	}

	@Test
	public void menuOpensSettingsSetupAndOptionalWebsite() {
		// On a phone the camera item is visible and the optional website item is hidden while its
		// switch is off.
		MainActivity main = start();
		Menu menu = optionsMenu(main);
		assertFalse(menu.findItem(R.id.menu_optional_action).isVisible());
		assertTrue(menu.findItem(R.id.menu_camera_scan).isVisible());

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_action);
		assertEquals(SetupActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// The optional action opens the stored server URL in a viewer.
		shadowOf(main).clickMenuItem(R.id.menu_optional_action);
		Intent web = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(settings.getServerUrl(), web.getDataString());
	}
}
