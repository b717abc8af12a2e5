// Stand-in for the Zebra EMDK (not served by any registry): only the members the app calls.
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS, FAILURE }
