/*
 * Keeps the confirm button's enabled state tied to the length of the code field: it is checked
 * again after every edit, and only the length matters, not which characters were typed.
 */
package de.ixralio.onlinecheckin.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Enables the confirm button only while the code has 6 or 7 characters.
 */
public class CodeLengthWatcher implements TextWatcher {

	private final Button confirmButton;

	public CodeLengthWatcher(Button confirmButton) {
		this.confirmButton = confirmButton;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Five characters such as "12345" disable the button, "1234567" enables it, and an eighth
		// character disables it again.
		confirmButton.setEnabled(s.length() >= 6 && s.length() <= 7);
	}
}
