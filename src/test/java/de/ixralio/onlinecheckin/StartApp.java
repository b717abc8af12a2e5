/*
 * Builds the launcher activity by reflection from the package manager's launch intent and follows
 * at most one hand-off. The hand-off is taken only when that activity is finishing and nextStarted
 * gave an intent. The window it ends on is then drawn into an ARGB bitmap. server, TOKEN and
 * nextStarted are inherited from AppTestBase.
 */
package de.ixralio.onlinecheckin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the check-in server stand-in runs on loopback, the manifest's launcher
 * activity starts under Robolectric, the activity it hands on to (if any) starts, and the screen
 * shown is written to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("Check-in server stand-in at " + server.getUrl() + " (token " + TOKEN + ")");
		// This gives null when the manifest has no launcher activity, and the next line then fails
		// with a NullPointerException.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.ixralio.onlinecheckin");
		// visible() attaches the window, so the decor view is laid out and has a size before it is
		// drawn below.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().visible().get();
		Intent next = nextStarted(activity);
		if (activity.isFinishing() && next != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
		}
		View screen = activity.getWindow().getDecorView();
		// The NATIVE graphics mode on the class makes draw produce real pixels; a zero width or
		// height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory; a missing target folder makes
		// FileOutputStream throw.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getSimpleName() + " shown: target/screen.png");
	}
}
