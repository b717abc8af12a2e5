/*
 * Typed getters and setters over the default SharedPreferences. Strings default to null and each
 * switch has its own default. Setters use apply, which updates the in-memory values at once, so a
 * getter called later in the same process sees the new value.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings, one key each, in the default SharedPreferences. The switches are edited in
 * SettingsActivity (res/xml/preferences.xml uses the same keys and defaults).
 */
public class Settings {

	/**
	 * The same store that the preference screen writes to, so its switches apply without a
	 * restart.
	 */
	private final SharedPreferences prefs;

	public Settings(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each caller passes a default that has to equal the one in preferences.xml; otherwise the app
	 * and the screen disagree until the switch is first touched.
	 */
	private boolean flag(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public String getName() {
		// Null until setup stores a name.
		return prefs.getString("name", null);
	}

	public void setName(String name) {
		prefs.edit().putString("name", name).apply();
	}

	public String getServerUrl() {
		return prefs.getString("server_url", null);
	}

	public void setServerUrl(String serverUrl) {
		prefs.edit().putString("server_url", serverUrl).apply();
	}

	/** The server URL, ending in "/", that the API paths are appended to. */
	public String getBaseUrl() {
		String url = getServerUrl();
		return url == null || url.endsWith("/") ? url : url + "/";
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public void setToken(String token) {
		prefs.edit().putString("token", token).apply();
	}

	public String getId() {
		return prefs.getString("id", null);
	}

	public void setId(String id) {
		prefs.edit().putString("id", id).apply();
	}

	/** The checkpoint sent with each request is the id entered in the setup. */
	public String getCheckpoint() {
		return getId();
	}

	public boolean isConfigured() {
		// False until setup saves valid fields; the launcher sends an unconfigured app to setup.
		return flag("configured", false);
	}

	public void setConfigured(boolean configured) {
		prefs.edit().putBoolean("configured", configured).apply();
	}

	public void setSelection(int selection) {
		prefs.edit().putInt("selection", selection).apply();
	}

	public void setActive(boolean active) {
		prefs.edit().putBoolean("active", active).apply();
	}

	public int getCameraId() {
		try {
			// The preference stores the id as text. " 2 " gives 2, and a missing or non-numeric
			// value gives -1.
			return Integer.parseInt(prefs.getString("camera_id", "-1").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public boolean isEditable() {
		// On by default.
		return flag("editable", true);
	}

	/**
	 * Off by default; the setup screen shows its scan item only while this is on.
	 */
	public boolean isScanEnabled() {
		return flag("scan_enabled", false);
	}

	public boolean isVibrationEnabled() {
		return flag("vibration", true);
	}

	public boolean isSoundEnabled() {
		return flag("sound", true);
	}

	public boolean isBeepEnabled() {
		return flag("beep", true);
	}

	public boolean isNoCheckin() {
		return flag("no_checkin", false);
	}

	public boolean isBlockDuplicates() {
		// On by default, so a second scan of the same code is dropped before it reaches the
		// server.
		return flag("block_duplicates", true);
	}

	public boolean isShowCodeToast() {
		// Off by default; when on, each scanned code is also shown as a toast.
		return flag("show_code_toast", false);
	}

	public boolean isAutoReset() {
		// On by default; a shown result is cleared again after a delay, 15 seconds in the tests.
		return flag("auto_reset", true);
	}

	public boolean isCodeInputEnabled() {
		return flag("code_input", false);
	}

	public boolean isCustomScanner() {
		// Read when the camera scan starts, so a change applies to the next scan without reopening
		// the screen.
		return flag("custom_scanner", false);
	}

	public boolean isOptionalMenuActionEnabled() {
		return flag("optional_menu_action", false);
	}

	public boolean isDebug() {
		return flag("debug", false);
	}
}
