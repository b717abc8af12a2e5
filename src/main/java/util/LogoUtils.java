/*
 * Loads a brand logo image from the class path, returning null in every case where none can be
 * read.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class LogoUtils {

	private LogoUtils() {
	}

	/**
	 * Decodes the logo shipped on the class path for the brand (logo/brand.png, lower case), or
	 * returns null when there is none.
	 */
	public static Bitmap decodeLogo(String brand) {
		if (brand == null) {
			return null;
		}
		// The leading "/" makes the path absolute on the class path, so brand "Acme" looks up
		// /logo/acme.png. try-with-resources closes the stream.
		try (InputStream in = LogoUtils.class.getResourceAsStream("/logo/" + brand.toLowerCase(Locale.ROOT) + ".png")) {
			// decodeStream can also return null when the data is not an image.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
