// Stand-in for ML Kit's BarcodeScanner (ML Kit's detectors are native Android code that cannot run
// on this JVM). It decodes QR codes with ZXing and answers through a play-services Task: success
// with the barcodes found (an empty list when there are none), or failure.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner implements Closeable {
  private final BarcodeScannerOptions options;
  private boolean closed;

  BarcodeScanner(BarcodeScannerOptions options) {
    this.options = options;
  }

  public Task<List<Barcode>> process(InputImage image) {
    TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
    if (closed) {
      result.setException(new IllegalStateException("This scanner is already closed"));
      return result.getTask();
    }
    try {
      List<Barcode> barcodes = new ArrayList<>();
      if ((options.getFormats() & Barcode.FORMAT_QR_CODE) != 0) {
        String text = decodeQrCode(image.getBitmap());
        if (text != null) {
          barcodes.add(new Barcode(text));
        }
      }
      result.setResult(barcodes);
    } catch (RuntimeException error) {
      result.setException(error);
    }
    return result.getTask();
  }

  private static String decodeQrCode(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    try {
      return new QRCodeReader().decode(binaryBitmap).getText();
    } catch (ReaderException noCode) {
      return null;
    }
  }

  @Override
  public void close() {
    closed = true;
  }
}
