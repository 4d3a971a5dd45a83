/*
 * Runs LINE Login for JavaScript and settles the caller's promise with the result. login validates
 * its input, stores the promise in pendingPromise and starts the LINE login activity. The listener
 * registered at construction catches the matching activity result and passes it to
 * resolveLoginResult, which clears the stored promise and resolves with the ID token or rejects
 * with a coded error. Only one login can be pending at a time.
 */
package com.brinoren

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi

class LineLoginBridgeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Non-null only from launch until the matching result arrives; it also serves as the guard
     * that rejects overlapping login calls.
     */
    private var pendingPromise: Promise? = null

    private val activityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            // Results for other request codes belong to other listeners and are ignored here.
            if (requestCode != REQUEST_CODE_LINE_LOGIN) return
            resolveLoginResult(data)
        }
    }

    init {
        reactContext.addActivityEventListener(activityEventListener)
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun login(channelId: String, promise: Promise) {
        if (channelId.isBlank()) {
            promise.reject("line/config_missing", "LINE Channel ID 尚未設定")
            return
        }

        val activity = currentActivity
        if (activity == null) {
            promise.reject(
                "line/no_activity",
                "目前無法開啟 LINE 登入，請重新開啟 App 後再試",
            )
            return
        }

        if (pendingPromise != null) {
            promise.reject("line/login_in_progress", "LINE 登入已在進行中")
            return
        }

        val authenticationParams = LineAuthenticationParams.Builder()
            .scopes(listOf(Scope.PROFILE, Scope.OPENID_CONNECT))
            .build()
        val intent = LineLoginApi.getLoginIntent(reactContext, channelId, authenticationParams)

        // Set before launching so the result callback can find it, and reset if the launch throws
        // so later logins are not blocked.
        pendingPromise = promise
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_LINE_LOGIN)
        } catch (exception: Exception) {
            pendingPromise = null
            promise.reject("line/login_failed", "無法開啟 LINE 登入", exception)
        }
    }

    private fun resolveLoginResult(data: Intent?) {
        // A result with no stored promise is dropped; clearing it first means each promise settles
        // only once.
        val promise = pendingPromise ?: return
        pendingPromise = null

        if (data == null) {
            promise.reject("line/login_failed", "LINE 登入沒有回傳結果")
            return
        }

        val result = LineLoginApi.getLoginResultFromIntent(data)
        when (result.responseCode) {
            LineApiResponseCode.SUCCESS -> {
                // A successful response may still lack a token, so that case gets its own error
                // code.
                val idToken = result.lineIdToken?.rawString
                if (idToken.isNullOrBlank()) {
                    promise.reject(
                        "line/missing_id_token",
                        "LINE 登入沒有回傳驗證資料，請重新登入",
                    )
                    return
                }

                val map = Arguments.createMap()
                map.putString("idToken", idToken)
                promise.resolve(map)
            }

            LineApiResponseCode.CANCEL -> {
                promise.reject("line/cancelled", "LINE 登入已取消")
            }

            else -> {
                val message = result.errorData?.message ?: "LINE 登入失敗，請稍後再試"
                promise.reject("line/login_failed", message)
            }
        }
    }

    companion object {
        const val MODULE_NAME = "LineLoginBridge"
        /**
         * Must differ from request codes that other activity listeners check, or their results
         * would be taken as login results.
         */
        private const val REQUEST_CODE_LINE_LOGIN = 9101
    }
}
