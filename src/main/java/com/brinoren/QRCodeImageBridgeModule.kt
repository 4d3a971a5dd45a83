/*
 * Decodes a QR code from a base64 image string sent by JS. The string is turned into a bitmap and
 * scanned with ML Kit, which looks for QR codes only. The promise resolves with the first
 * non-blank value, trimmed. It rejects with decode_error for unreadable data or a scan failure,
 * and with not_found when no value is found.
 */
package com.brinoren

import android.graphics.BitmapFactory
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class QRCodeImageBridgeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "QRCodeImageBridge"

  @ReactMethod
  fun decodeQRCodeFromBase64(base64: String, promise: Promise) {
    val imageBytes = try {
      // substringAfter returns the whole string when there is no comma, so both
      // "data:image/png;base64,AAAA" and a bare "AAAA" decode the same data.
      Base64.decode(base64.substringAfter(","), Base64.DEFAULT)
    } catch (error: IllegalArgumentException) {
      promise.reject("decode_error", "圖片資料無效", error)
      return
    }

    // decodeByteArray returns null when the bytes are not a supported image format.
    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    if (bitmap == null) {
      promise.reject("decode_error", "無法讀取圖片")
      return
    }

    val options = BarcodeScannerOptions.Builder()
      .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
      .build()

    val scanner = BarcodeScanning.getClient(options)
    // A rotation of 0 scans the bitmap exactly as stored.
    val image = InputImage.fromBitmap(bitmap, 0)

    scanner
      .process(image)
      .addOnSuccessListener { barcodes ->
        val value = barcodes
          .firstOrNull { !it.rawValue.isNullOrBlank() }
          ?.rawValue
          ?.trim()

        if (value.isNullOrBlank()) {
          promise.reject("not_found", "這張圖片沒有辨識到 QR Code")
          return@addOnSuccessListener
        }

        promise.resolve(value)
      }
      .addOnFailureListener { error ->
        promise.reject("decode_error", error.message ?: "無法辨識 QR Code", error)
      }
      .addOnCompleteListener {
        // The complete listener runs after both success and failure, so the scanner is closed on
        // either path.
        scanner.close()
      }
  }
}
