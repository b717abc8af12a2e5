/*
 * Screen for typing a check-in code by hand. A CodeLengthWatcher enables confirm only for 6 or 7
 * characters, and confirming hands the text back to the caller as the result and closes the
 * screen.
 */
package de.ixralio.onlinecheckin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import base.BaseActivity;

import res.R;

/**
 * Code input: returns the typed code as extra "CODE" with RESULT_OK.
 */
public class CodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code);

		EditText codeInput = findViewById(R.id.code_input);
		Button confirmButton = findViewById(R.id.confirm_button);
		// The watcher runs only when the text changes, so the button has to start disabled for the
		// empty field.
		confirmButton.setEnabled(false);
		codeInput.addTextChangedListener(new CodeLengthWatcher(confirmButton));
		confirmButton.setOnClickListener(v -> {
			// The text is returned exactly as typed, without trimming.
			setResult(RESULT_OK, new Intent().putExtra("CODE", codeInput.getText().toString()));
			finish();
		});
	}
}
