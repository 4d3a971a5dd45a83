// Stand-in for ML Kit's BarcodeScanning (ML Kit's detectors are native Android code that cannot
// run on this JVM): gives a scanner for the asked formats.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
  private BarcodeScanning() {}

  public static BarcodeScanner getClient(BarcodeScannerOptions options) {
    return new BarcodeScanner(options);
  }
}
