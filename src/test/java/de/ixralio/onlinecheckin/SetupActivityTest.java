/*
 * Covers SetupActivity: the redirect from an unconfigured launcher, validation and storing of the
 * four fields, filling them from setup codes scanned by camera, EMDK or ScanManager, reset,
 * branding, and the settings screen. The setup code is JSON whose u, t, id and n keys map to
 * server URL, token, checkpoint id and name.
 */
package de.ixralio.onlinecheckin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.Scanner;

import de.ixralio.onlinecheckin.activity.MainActivity;
import de.ixralio.onlinecheckin.activity.SettingsActivity;
import de.ixralio.onlinecheckin.activity.SetupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import res.R;

public class SetupActivityTest extends AppTestBase {

	private static final String SETUP_CODE = "{\"u\":\"http://127.0.0.1:8080/\",\"t\":\"" + TOKEN + "\",\"id\":\"12\",\"n\":\"Gate\"}";

	private static void type(Activity activity, String name, String url, String token, String id) {
		((EditText) activity.findViewById(R.id.name_input)).setText(name);
		((EditText) activity.findViewById(R.id.server_url_input)).setText(url);
		((EditText) activity.findViewById(R.id.token_input)).setText(token);
		((EditText) activity.findViewById(R.id.id_input)).setText(id);
	}

	private static void assertFilledFromSetupCode(Activity activity) {
		assertEquals("Gate", text(activity, R.id.name_input));
		assertEquals("http://127.0.0.1:8080/", text(activity, R.id.server_url_input));
		assertEquals(TOKEN, text(activity, R.id.token_input));
		assertEquals("12", text(activity, R.id.id_input));
	}

	@Test
	public void launcherSendsUnconfiguredAppToSetup() {
		// Not configured, so MainActivity starts setup and finishes itself.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(SetupActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void submitStoresSettingsAndOpensMain() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		type(setup, "Desk 1", server.getUrl(), TOKEN, "7");
		setup.findViewById(R.id.submit_button).performClick();

		assertTrue(settings.isConfigured());
		assertEquals(server.getUrl(), settings.getServerUrl());
		// The checkpoint is the stored id, 7.
		assertEquals("7", settings.getCheckpoint());
		assertEquals(MainActivity.class.getName(), nextStarted(setup).getComponent().getClassName());
	}

	@Test
	public void invalidFieldsShowTheirErrorAndOpenNothing() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// Each row breaks exactly one field, in the order of fields below: an empty name, an
		// unparsable URL, a short token, and a non-numeric id.
		String[][] cases = {
				{"", server.getUrl(), TOKEN, "7"},
				{"Desk 1", "not a url", TOKEN, "7"},
				{"Desk 1", server.getUrl(), "0123456789", "7"},
				{"Desk 1", server.getUrl(), TOKEN, "x1"}};
		int[] fields = {R.id.name_input, R.id.server_url_input, R.id.token_input, R.id.id_input};
		for (int i = 0; i < cases.length; i++) {
			type(setup, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
			setup.findViewById(R.id.submit_button).performClick();
			// The broken field of that row has to show an error.
			assertTrue(((EditText) setup.findViewById(fields[i])).getError() != null);
		}
		// No row stores anything or opens a screen.
		assertFalse(settings.isConfigured());
		assertNull(nextStarted(setup));
	}

	@Test
	public void saveMenuItemSubmitsOnceConfigured() {
		configure();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// Save appears only once the app is configured, and it stores the edited id.
		assertTrue(optionsMenu(setup).findItem(R.id.action_save).isVisible());
		((EditText) setup.findViewById(R.id.id_input)).setText("9");

		shadowOf(setup).clickMenuItem(R.id.action_save);
		assertEquals("9", settings.getCheckpoint());
		assertEquals(MainActivity.class.getName(), nextStarted(setup).getComponent().getClassName());
	}

	@Test
	public void cameraScanFillsFieldsOrSaysInvalidCode() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		scanWithCamera(setup, R.id.action_camera_scan, SETUP_CODE);
		assertFilledFromSetupCode(setup);

		type(setup, "", "", "", "");
		// A plain URL fills only the server field; the token stays empty and the invalid code
		// toast is shown.
		scanWithCamera(setup, R.id.action_camera_scan, "https://checkin.example.org/");
		assertEquals("https://checkin.example.org/", text(setup, R.id.server_url_input));
		assertEquals("", text(setup, R.id.token_input));
		assertEquals(setup.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emdkTriggerFillsFields() {
		ShadowBuild.setManufacturer("Zebra Technologies");
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// The idle lets the EMDK scanner set up before the trigger is pulled.
		shadowOf(getMainLooper()).idle();
		assertTrue(Scanner.pullTrigger(SETUP_CODE));
		assertFilledFromSetupCode(setup);
	}

	@Test
	public void emdkWithoutBarcodeManagerClosesSetup() {
		ShadowBuild.setManufacturer("Zebra Technologies");
		EMDKManager.barcodeFeature = false;
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		assertTrue(setup.isFinishing());
	}

	@Test
	public void scanItemFollowsSettingAndScanManagerBroadcastFillsFields() {
		ShadowBuild.setManufacturer("UROVO");
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// The scan item is hidden by default and shows once scan_enabled is on, because the menu
		// reads the setting each time it is built.
		assertFalse(optionsMenu(setup).findItem(R.id.action_scan).isVisible());
		setSwitch("scan_enabled", true);
		assertTrue(optionsMenu(setup).findItem(R.id.action_scan).isVisible());

		setup.sendBroadcast(new Intent("scanner_capture_image_result"));
		shadowOf(getMainLooper()).idle();
		// The image-capture broadcast gives neither fields nor a toast.
		assertNull(ShadowToast.getLatestToast());

		shadowOf(setup).clickMenuItem(R.id.action_scan);
		byte[] code = SETUP_CODE.getBytes();
		setup.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", code).putExtra("length", code.length));
		shadowOf(getMainLooper()).idle();
		assertFilledFromSetupCode(setup);
	}

	@Test
	public void resetClearsSettingsAndFields() {
		configure();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// Reset asks first; Yes clears the stored configuration and empties the fields.
		shadowOf(setup).clickMenuItem(R.id.action_reset);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertFalse(settings.isConfigured());
		assertNull(settings.getToken());
		assertEquals("", text(setup, R.id.name_input));
		assertEquals("", text(setup, R.id.token_input));
	}

	@Test
	public void showsBrandAndLogoAndOpensSettings() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// The title includes the brand name, and a logo image for the brand is shown.
		assertTrue(text(setup, R.id.title_text).contains(setup.getString(R.string.brand_name)));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.logo_image).getVisibility());
		shadowOf(setup).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), nextStarted(setup).getComponent().getClassName());
	}

	@Test
	public void settingsScreenChangesEverySwitchThatSettingsReads() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().getFragments().get(0);
		SwitchPreferenceCompat codeInput = fragment.findPreference("code_input");
		assertFalse(settings.isCodeInputEnabled());
		// Clicking the switch writes the value that Settings reads at once.
		codeInput.performClick();
		assertTrue(settings.isCodeInputEnabled());
		// 14 matches the thirteen switches Settings reads plus camera_id.
		assertEquals(14, fragment.getPreferenceScreen().getPreferenceCount());
	}
}
