/*
 * Base for the app's screens. It gives each one a Settings view of the stored preferences, toast
 * helpers, and the two menu actions: the setup screen and the configured server page. Subclasses
 * must call onCreate before they use settings.
 */
package base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.ixralio.onlinecheckin.activity.SetupActivity;

import okhttp3.MediaType;

import util.Settings;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Media type for the JSON request bodies that subclasses send with OkHttp.
	 */
	public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	protected Settings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Settings is assigned before super.onCreate, so it is already usable by anything that
		// super.onCreate restores, such as fragments.
		settings = new Settings(this);
		super.onCreate(savedInstanceState);
	}

	protected void showMessage(int resId) {
		// Takes a string resource and shows it for the long duration; showHint takes literal text
		// and uses the short one.
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
	}

	protected void showHint(String hint) {
		Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_SHORT).show();
	}

	/**
	 * May be called from any thread: the message is shown on the UI thread, in the given colour.
	 */
	protected void showColoredMessage(String message, int color) {
		runOnUiThread(() -> {
			SpannableString text = new SpannableString(message);
			// The span covers the whole text, from 0 to its length, so the entire message takes
			// the colour.
			text.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		});
	}

	protected void openMenuAction() {
		// Always opens setup, whether or not the app is already configured.
		startActivity(new Intent(getApplicationContext(), SetupActivity.class));
	}

	/** Opens the check-in server's web page in the browser. */
	protected void openOptionalMenuAction() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getServerUrl())));
	}
}
