/*
 * Checks the setup fields before they are stored.
 */
package util;

import okhttp3.HttpUrl;

public final class Validator {

	private Validator() {
	}

	/** An http or https URL that OkHttp, which sends the requests, can parse. */
	public static boolean isValidUrl(CharSequence url) {
		// The text is trimmed before parsing; HttpUrl.parse returns null for anything that is not
		// an http or https URL, such as "not a url".
		return url != null && HttpUrl.parse(url.toString().trim()) != null;
	}

	/** The checkpoint id is a positive number. */
	public static boolean isValidId(String id) {
		// One digit from 1 to 9 followed by at most 8 more, with leading zeros allowed, so "7" and
		// "0012" pass while "0", "x1" and ten significant digits fail.
		return id != null && id.matches("0*[1-9][0-9]{0,8}");
	}
}
