package de.ixralio.onlinecheckin.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The camera scan screen used when the custom scanner setting is on.
 */
public class CustomScannerActivity extends CaptureActivity {
}
