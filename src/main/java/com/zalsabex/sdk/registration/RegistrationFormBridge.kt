/*
 * Exposes a JavaScript interface to the registration form page shown in a BridgeWebView. The page
 * calls getRequirement to receive requirement data built from the stored requirement JSON, region
 * and access token. It calls onExit to deliver the user's outcome to the Kotlin callback, after
 * which the web view is closed. As a PendingAction, run cancels any outstanding requirement
 * request.
 */
package com.zalsabex.sdk.registration

import android.webkit.JavascriptInterface
import com.zalsabex.sdk.helper.PendingAction
import com.zalsabex.sdk.widget.BridgeWebView
import com.zalsabex.sdk.widget.JsCallback
import com.zalsabex.sdk.widget.WebBridgeInterface
import bolts.Task

internal class RegistrationFormBridge(
        private val webView: BridgeWebView,
        private val gameRequirementJson: String,
        private val accessToken: String,
        private val policyRegion: String,
        private val callback: (RegistrationFormWebDialog.UserInteractionResult) -> Unit
    ) : PendingAction, WebBridgeInterface {

    /**
     * getName returns this name for the bridge.
     */
    private val interfaceName = "msdkRegistrationForm"
    private val requirementRequester = RegistrationRequirementRequester()

    private fun dispatchResult(result: RegistrationFormWebDialog.UserInteractionResult) {
        callback.invoke(result)
        webView.close()
    }

    override fun run() {
        requirementRequester.cancel()
    }

    override fun getName(): String = interfaceName

    @JavascriptInterface
    fun getRequirement(messageId: String, callbackFunctionName: String) {
        val jsCallback = JsCallback(webView, callbackFunctionName, messageId)
        // The reply goes back through the JsCallback built with the page's callback function name
        // and message id.
        requirementRequester.requestRequirement(gameRequirementJson, policyRegion, accessToken) { result ->
            jsCallback.onResult(result)
        }
    }

    @JavascriptInterface
    fun onExit(success: Boolean, closed: Boolean, errorMsg: String) {
        val result = RegistrationFormWebDialog.UserInteractionResult(success, closed, errorMsg)
        // JavaScript interface methods are called off the UI thread, so the callback and the close
        // are posted to the UI executor. The callback runs before the web view closes.
        Task.UI_THREAD_EXECUTOR.execute { dispatchResult(result) }
    }
}
