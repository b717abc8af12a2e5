/*
 * Application class with static helpers: the device's Android ID, the brand name from resources,
 * and the signature dialog shared between screens.
 */
package de.ixralio.onlinecheckin.application;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import res.R;

public class OnlineCheckinApp extends Application {

	/** The open signature dialog, if any. */
	public static AlertDialog currentDialog;

	public static String getDeviceId(Context context) {
		// ANDROID_ID is the Secure setting that identifies this device to the server.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getBrandName(Context context) {
		return context.getString(R.string.brand_name);
	}
}
