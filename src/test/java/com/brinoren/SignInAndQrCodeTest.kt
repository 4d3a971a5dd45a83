/*
 * Checks the LINE login and QR-image bridge modules against a launched MainActivity. login starts
 * the LINE screen for a result and settles its promise when the activity gets that result back.
 * Each test therefore either feeds a crafted result through receiveResult or checks a rejection
 * made at once. QR decoding takes base64 PNG data and is read after the main looper runs.
 */
package com.brinoren

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.brinoren.RecordingPromise.Rejection
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.linecorp.linesdk.auth.LineLoginApi
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class SignInAndQrCodeTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own launched activity.
   */
  private val controller = launchMainActivity()
  private val activity get() = controller.get()

  /** Calls login as JS does, then returns the LINE screen's result as that screen would. */
  private fun loginWithResult(result: Intent?, resultCode: Int = Activity.RESULT_OK): RecordingPromise {
    val promise = RecordingPromise()
    module<LineLoginBridgeModule>().login("channel-1", promise)
    // This is the Intent login started for a result; receiveResult returns the answer under its
    // request code.
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, resultCode, result)
    return promise
  }

  /**
   * Builds a result as the LINE screen returns it; extras not given stay null.
   */
  private fun lineResult(code: String, idToken: String? = null, error: String? = null) =
    Intent().putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, code)
      .putExtra(LineLoginApi.EXTRA_ID_TOKEN, idToken)
      .putExtra(LineLoginApi.EXTRA_ERROR_MESSAGE, error)

  /**
   * Outcomes are read after idling, since the promise may settle in work posted to the main
   * looper.
   */
  private fun decode(base64: String) =
    RecordingPromise().also { module<QRCodeImageBridgeModule>().decodeQRCodeFromBase64(base64, it) }
      .also { idleMainLooper() }.outcomes

  /**
   * NO_WRAP keeps the base64 on one line, as a data URI needs.
   */
  private fun png(image: BufferedImage) =
    Base64.encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), Base64.NO_WRAP)

  @Test
  fun lineLoginOpensTheLineScreenAndResolvesItsIdToken() {
    val promise = RecordingPromise()
    module<LineLoginBridgeModule>().login("channel-1", promise)

    val started = shadowOf(activity).nextStartedActivityForResult
    // login only handles results under this code; other codes are ignored, as a later test shows.
    assertEquals(9101, started.requestCode)
    assertEquals("channel-1", started.intent.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID))
    // Requests the profile scope and OpenID Connect, the scope that yields the id token.
    assertEquals(listOf("PROFILE", "OPENID_CONNECT"), started.intent.getStringArrayListExtra(LineLoginApi.EXTRA_SCOPES))
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, lineResult("SUCCESS", idToken = "id-token-1"))

    assertEquals(listOf(mapOf("idToken" to "id-token-1")), promise.outcomes)
  }

  @Test
  fun lineLoginRejectsCancelErrorMissingIdTokenAndNoResult() {
    // Four failing results: a cancelled screen, an error with its message, a blank id token, and
    // no result Intent at all.
    val outcomes = listOf(
      loginWithResult(lineResult("CANCEL"), Activity.RESULT_CANCELED),
      loginWithResult(lineResult("INTERNAL_ERROR", error = "network down")),
      loginWithResult(lineResult("SUCCESS", idToken = " ")),
      loginWithResult(null),
    ).map { it.outcomes.single() }

    assertEquals(
      listOf(
        Rejection("line/cancelled", "LINE 登入已取消"),
        Rejection("line/login_failed", "network down"),
        Rejection("line/missing_id_token", "LINE 登入沒有回傳驗證資料，請重新登入"),
        Rejection("line/login_failed", "LINE 登入沒有回傳結果"),
      ),
      outcomes,
    )
  }

  @Test
  fun lineLoginRejectsAtOnceAndIgnoresOtherRequestCodes() {
    val bridge = module<LineLoginBridgeModule>()
    // A blank channel id rejects before any screen starts.
    val blank = RecordingPromise().also { bridge.login(" ", it) }
    val first = RecordingPromise().also { bridge.login("channel-1", it) }
    // A second login while the first is still waiting rejects at once.
    val second = RecordingPromise().also { bridge.login("channel-1", it) }
    // A result under another request code leaves the first promise unsettled.
    activity.onActivityResult(1234, Activity.RESULT_OK, lineResult("SUCCESS", idToken = "other"))
    assertEquals(listOf(Rejection("line/config_missing", "LINE Channel ID 尚未設定")), blank.outcomes)
    assertEquals(listOf(Rejection("line/login_in_progress", "LINE 登入已在進行中")), second.outcomes)
    assertEquals(emptyList<Any?>(), first.outcomes)

    // With the activity destroyed, login has nowhere to start the screen.
    controller.pause().stop().destroy()
    val noActivity = RecordingPromise().also { bridge.login("channel-1", it) }
    assertEquals("line/no_activity", (noActivity.outcomes.single() as Rejection).code)
  }

  @Test
  fun qrCodeImageResolvesItsTrimmedTextFromADataUriOrPlainBase64() {
    // Encodes text with surrounding spaces into a 240 by 240 code, to show the result comes back
    // trimmed.
    val qr = png(MatrixToImageWriter.toBufferedImage(QRCodeWriter().encode("  family-invite:42  ", BarcodeFormat.QR_CODE, 240, 240)))

    // The data URI prefix is stripped, and plain base64 decodes the same.
    assertEquals(listOf("family-invite:42"), decode("data:image/png;base64,$qr"))
    assertEquals(listOf("family-invite:42"), decode(qr))
  }

  @Test
  fun qrDecodingRejectsBadBase64BytesThatAreNoImageAndAnImageWithoutACode() {
    // An all-white image is readable but holds no code.
    val blank = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB).apply {
      createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 120, 120) }
    }

    // Robolectric's bitmap factory reads any bytes as an image unless told to refuse, as Android does.
    ShadowBitmapFactory.setAllowInvalidImageData(false)

    assertEquals("decode_error", (decode("@@@ not base64").single() as Rejection).code)
    // Valid base64 of bytes that are no image rejects with the read-failure message.
    assertEquals(
      listOf(Rejection("decode_error", "無法讀取圖片")),
      decode(Base64.encodeToString("plain text".toByteArray(), Base64.NO_WRAP)),
    )
    assertEquals(listOf(Rejection("not_found", "這張圖片沒有辨識到 QR Code")), decode(png(blank)))
  }
}
