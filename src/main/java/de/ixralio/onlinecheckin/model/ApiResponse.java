/*
 * Data read from a check-in server reply: the success flag, the message, the guest's code, name
 * and program, and the list of further guests. Callers read it through getters. Missing list
 * fields come back as an empty list, and messages can be translated through string resources.
 */
package de.ixralio.onlinecheckin.model;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import res.R;

/**
 * A reply of the check-in server's API (Gson; the JSON names are the field names).
 */
public class ApiResponse {

	/**
	 * One accompanying guest; only the two name fields are read from the reply.
	 */
	public static class FurtherGuest {
		private String firstname;
		private String lastname;

		public String getFirstname() {
			return firstname;
		}

		public String getLastname() {
			return lastname;
		}
	}

	private boolean success;
	private String message;
	private String barcode;
	private String firstname;
	private String lastname;
	private String program;
	/**
	 * Null when the reply has no such array; read it through getFurtherGuests.
	 */
	private List<FurtherGuest> furtherGuests;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	/** The translation of the message when a string of that name exists, else the message. */
	public String getMessageDict(Context context) {
		if (message == null) {
			return null;
		}
		// getIdentifier returns 0 when no string resource has this name. A message that is a
		// resource name is therefore translated, and any other text, such as a sentence with
		// spaces, is returned unchanged.
		int id = context.getResources().getIdentifier(message, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : message;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getProgram() {
		return program;
	}

	public List<FurtherGuest> getFurtherGuests() {
		// Returns an empty list for a missing array, so callers and getFurtherGuestsCount never
		// see null.
		return furtherGuests != null ? furtherGuests : Collections.emptyList();
	}

	public int getFurtherGuestsCount() {
		return getFurtherGuests().size();
	}

	public int getStatusIcon() {
		return R.drawable.ic_success;
	}
}
