// Stand-in for ML Kit's BarcodeScannerOptions (ML Kit's detectors are native Android code that
// cannot run on this JVM): the barcode formats a scanner looks for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
  private final int formats;

  private BarcodeScannerOptions(int formats) {
    this.formats = formats;
  }

  /** The asked formats as one bit mask of Barcode.FORMAT_* values. */
  public int getFormats() {
    return formats;
  }

  public static class Builder {
    private int formats;

    public Builder setBarcodeFormats(int format, int... moreFormats) {
      formats = format;
      for (int more : moreFormats) {
        formats |= more;
      }
      return this;
    }

    public BarcodeScannerOptions build() {
      return new BarcodeScannerOptions(formats);
    }
  }
}
