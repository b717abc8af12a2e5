/*
 * Robolectric base that starts a fresh CheckinServer on loopback before each test and stops it
 * afterwards. Its helpers store settings directly, wait for replies that arrive on other threads,
 * and simulate menus and camera scan results. Tests call configure before starting MainActivity
 * when they need a configured app.
 */
package de.ixralio.onlinecheckin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import checkinserver.CheckinServer;

import com.google.zxing.client.android.Intents;

import com.symbol.emdk.EMDKManager;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import util.Settings;

/** Runs each test against a fresh check-in server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * 64 hex characters that the server accepts; tests change some characters to make a token it
	 * rejects.
	 */
	protected static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	protected CheckinServer server;
	protected Settings settings;

	@Before
	public void startServer() throws Exception {
		// The host's part: Robolectric's MediaPlayer plays the raw sounds only with media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The guest data is read from a path relative to the working directory.
		server = new CheckinServer(0, TOKEN, Paths.get("stubs/server/guests.json"));
		settings = new Settings(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
		// Some tests turn the EMDK barcode feature off; resetting the static flag keeps that out
		// of the next test.
		EMDKManager.barcodeFeature = true;
	}

	protected void configure() {
		// These are the values a valid setup would store, with checkpoint 7.
		settings.setName("Desk 1");
		// Without the trailing "/" that getBaseUrl() adds.
		settings.setServerUrl(server.getUrl().replaceAll("/$", ""));
		settings.setToken(TOKEN);
		settings.setId("7");
		settings.setConfigured(true);
	}

	/** Changes a switch as SettingsActivity stores it. */
	protected static void setSwitch(String key, boolean on) {
		// Writes to the same default SharedPreferences that Settings reads, so the next read in
		// the app sees the change.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, on).commit();
	}

	/** Runs the main looper until the condition holds (requests run on their own thread). */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about 5 seconds. Each round drains the main looper so results
		// posted from request threads reach the views.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		// Fails the test when the condition is still false after the last round.
		assertTrue(condition.getAsBoolean());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The options menu as the activity builds it from the current settings. */
	protected static Menu optionsMenu(Activity activity) {
		// Built fresh on each call, so items whose visibility depends on settings show their
		// current state.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Opens the camera scan from the menu item and returns the code as the scan screen does. */
	protected static void scanWithCamera(Activity activity, int menuItem, String code) {
		shadowOf(activity).clickMenuItem(menuItem);
		// The recorded request is needed to route the result back to the activity that asked for
		// it.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Answers with the code under the zxing result extra, as a real scan would.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
