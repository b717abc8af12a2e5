// Stand-in for the Zebra EMDK (not served by any registry): only the members the app calls.
package com.symbol.emdk;

public class EMDKResults {

	public enum STATUS_CODE { SUCCESS, FAILURE }

	public final STATUS_CODE statusCode;

	public EMDKResults(STATUS_CODE statusCode) {
		this.statusCode = statusCode;
	}
}
