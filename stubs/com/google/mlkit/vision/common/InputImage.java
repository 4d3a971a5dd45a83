// Stand-in for ML Kit's InputImage (ML Kit's detectors are native Android code that cannot run on
// this JVM): the image a detector reads. QR decoding finds codes at any rotation, so the rotation
// is not kept.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap);
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
