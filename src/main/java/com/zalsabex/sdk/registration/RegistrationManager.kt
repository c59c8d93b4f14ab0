/*
 * Runs the age and registration checks for a region and shows the web registration dialog when the
 * server's answers call for it. Every entry point resolves a blank region to the default country
 * and reports through a plugin callback. The two dialog flows first pass through
 * checkPrerequisites, then fetch requirements on background tasks and finish in a continuation on
 * the UI thread. Those flows share the object's cancellation source and weak dialog reference, and
 * these two fields also keep a second flow from starting while one is active. cancelRegistration
 * tears down whichever flow owns them.
 */
package com.zalsabex.sdk.registration

import results.JsonResult
import errors.RegistrationException
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DialogFragment
import android.webkit.CookieManager
import bolts.CancellationTokenSource
import bolts.Continuation
import bolts.Task
import com.zalsabex.sdk.SdkFacade.PluginCallback
import com.zalsabex.sdk.Session
import com.zalsabex.sdk.helper.AppHelper
import com.zalsabex.sdk.helper.AsyncHelper
import com.zalsabex.sdk.helper.DefaultCountryProvider
import com.zalsabex.sdk.helper.SdkLogger
import com.zalsabex.sdk.networking.ParsedResponse
import com.zalsabex.sdk.registration.model.AgeGroup
import com.zalsabex.sdk.registration.model.GameRequirement
import com.zalsabex.sdk.registration.model.RegionInfo
import com.zalsabex.sdk.registration.model.RegionRequest
import com.zalsabex.sdk.registration.model.RegistrationFormResult
import com.zalsabex.sdk.registration.model.UserVerificationInfo
import com.zalsabex.sdk.widget.BridgeWebView
import com.ixtefen.pay.android.PaymentResultType
import verification.RegionRouter
import api.GameRequirementResponse
import api.PolicyData
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.Callable

/**
 * The only view-related state is the dialog, held through a WeakReference, so this singleton does
 * not keep it alive.
 */
@SuppressLint("StaticFieldLeak")
object RegistrationManager {
    /**
     * Non-null while a dialog flow is fetching, which makes checkPrerequisites refuse new flows.
     * Each flow clears it only if it still holds that flow's own source.
     */
    private var cancellationSource: CancellationTokenSource? = null
    /**
     * Read by isDialogShowing. It is set after a dialog is shown and cleared on interaction,
     * dismissal or cancelRegistration.
     */
    private var dialogRef: WeakReference<DialogFragment>? = null

    /**
     * When true, checkRegistrationRequirements probes CookieManager before showing its dialog and
     * reports WEBVIEW_DISABLED if the probe throws.
     */
    private var webViewProtection: Boolean = false

    // region Public API

    /**
     * Starts the age check directly, without fetching game requirements first.
     *
     * @param activity The activity the check runs on
     * @param region The region for the check; a blank region falls back to the default country
     * @param callback Callback for the result
     */
    @JvmStatic
    fun startAgeSignalsCheck(
        activity: Activity,
        region: String?,
        callback: PluginCallback<JsonResult<*>>
    ) {
        val effectiveRegion = if (region.isNullOrBlank()) {
            DefaultCountryProvider.getCountry()
        } else region

        // A fresh registrar is built per call, and the `!!` assumes the default country provider
        // never returns null.
        val registrar = AgeSignalsRegistration()
        registrar.startAgeSignalsCheck(activity, effectiveRegion!!, callback)
    }

    /**
     * Forwards the age group, or null, to the static holder in AgeSignalsRegistration.
     */
    @JvmStatic
    fun setAgeSignalsResult(result: AgeGroup?) {
        AgeSignalsRegistration.setResult(result)
    }

    /**
     * The flag only affects later calls to checkRegistrationRequirements; startGuardianBinding
     * uses its own WebView availability check.
     */
    @JvmStatic
    fun setWebViewProtection(enabled: Boolean) {
        webViewProtection = enabled
    }

    /**
     * True while the weak reference still reaches a dialog, so a collected dialog counts as not
     * showing even if the reference was never cleared.
     */
    private fun isDialogShowing(): Boolean {
        return dialogRef?.get() != null
    }

    private fun clearDialogRef() {
        dialogRef = null
    }

    /**
     * Runs the region lookup through AsyncHelper with the activity and callback, and turns the
     * lookup response into a GameRequirement. It needs no token and skips checkPrerequisites.
     */
    @JvmStatic
    fun checkGameRequirements(
        activity: Activity,
        ipCountry: String?,
        callback: PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            val effectiveRegion = if (ipCountry.isNullOrBlank()) {
                DefaultCountryProvider.getCountry()
            } else {
                ipCountry
            }
            // Locale.ROOT keeps the upper-casing independent of the device language, so "tr"
            // becomes "TR" everywhere.
            val upperEffectiveRegion = effectiveRegion!!.uppercase(Locale.ROOT)
            val response = RegionRouter.fetchInfo(upperEffectiveRegion)
            GameRequirement(response)
        }
    }

    /**
     * Same region fallback as checkGameRequirements, but it fetches user info and wraps it in
     * UserVerificationInfo. The dialog flow calls it again after the user interacts.
     */
    @JvmStatic
    fun checkUserRequirements(
        activity: Activity,
        ipCountry: String?,
        callback: PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            val effectiveRegion = if (ipCountry.isNullOrBlank()) {
                DefaultCountryProvider.getCountry()
            } else {
                ipCountry
            }
            val upperEffectiveRegion = effectiveRegion!!.uppercase(Locale.ROOT)
            val response = RegionRouter.fetchUserInfo(upperEffectiveRegion)
            UserVerificationInfo(response)
        }
    }

    /**
     * Fetches game and user requirements, then either reports them directly or shows the
     * registration dialog and reports after the user acts. A refused or cancelled flow never calls
     * the callback.
     */
    @JvmStatic
    fun checkRegistrationRequirements(
        activity: Activity,
        userIdentificationParams: RegionRequest,
        callback: ResultCallback
    ) {
        // Both null and blank regions fall back to the default country; e.g. "  " is treated like
        // null.
        val region = userIdentificationParams.region?.takeUnless { it.isBlank() } ?: DefaultCountryProvider.getCountry()
        val normalizedRegion = region!!.uppercase(Locale.ROOT)
        // A new source per call lets the completion code tell its own flow apart from a later one
        // started after cancelRegistration.
        val cts = CancellationTokenSource()

        // checkPrerequisites returns an already-completed task, so this continuation claims
        // cancellationSource right away on the calling thread.
        checkPrerequisites()
            .onSuccessTask(Continuation<String, Task<Triple<ParsedResponse<GameRequirementResponse>, PolicyData, String>>> { task ->
                cancellationSource = cts
                // The prerequisite task only succeeds with a non-empty token, so the `!!` holds
                // here.
                val accessToken = task.result!!
                fetchAllRequirements(
                    normalizedRegion,
                    accessToken,
                    userIdentificationParams.ipCountry,
                    cts
                )
            })
            .continueWith(Continuation<Triple<ParsedResponse<GameRequirementResponse>, PolicyData, String>, Unit> { task ->
                if (cts.isCancellationRequested) {
                    // A cancelled flow reports nothing, but still releases the shared source if it
                    // still owns it, so the next call is not refused as ongoing.
                    if (cancellationSource === cts) {
                        cancellationSource = null
                    }
                    return@Continuation Unit
                }

                // The identity check matters after cancelRegistration: a newer flow may already
                // have stored its own source, and clearing that would let a third flow run
                // alongside it.
                if (cancellationSource === cts) {
                    cancellationSource = null
                }
                // A flow refused by checkPrerequisites ends cancelled and is dropped.
                if (task.isCancelled) return@Continuation Unit

                // RegistrationException keeps its own error code, for example
                // NETWORK_CONNECTION_EXCEPTION from checkPrerequisites. Any other error becomes
                // GOP_ERROR_SERVER with the error's message, or an empty string.
                if (task.isFaulted) {
                    val ex = task.error
                    val fallbackResult = when (ex) {
                        is RegistrationException -> JsonResult.fromException<Any>(ex.errorCode, ex)
                        else -> JsonResult.failure<Any>(
                            PaymentResultType.GOP_ERROR_SERVER,
                            ex?.message ?: ""
                        )
                    }
                    // Results are posted to the UI thread so the callback never runs inside
                    // the continuation itself.
                    Task.UI_THREAD_EXECUTOR.execute { callback.onResult(fallbackResult) }
                    return@Continuation Unit
                }

                // checkGameRequirementResponse has already rejected empty values, so the model is
                // non-null here.
                val (gameResponse, user, accessToken) = task.result!!
                val model = gameResponse.value!!
                val isAllowed = user.isAllowed
                val required = user.isRequired

                // The dialog is shown only if the server does not mark the user as required and
                // the request came from an IP country or the user is not allowed. For example,
                // required=false and isAllowed=false shows it, while required=true always reports
                // directly.
                if (!required && (userIdentificationParams.fromIpCountry || !isAllowed)) {
                    if (webViewProtection) {
                        // Fails when the WebView provider is missing or disabled
                        try {
                            CookieManager.getInstance()
                        } catch (e: Exception) {
                            Task.UI_THREAD_EXECUTOR.execute {
                                callback.onResult(JsonResult.failure<Any>(PaymentResultType.CANNOT_START_ACTIVITY, "WEBVIEW_DISABLED"))
                            }
                            return@Continuation Unit
                        }
                    }
                    // show may return null, in which case no listener is set and a null weak
                    // reference is stored.
                    val dialog = RegistrationFormWebDialog.show(activity, accessToken, gameResponse)
                    dialog?.setListener(object : RegistrationFormWebDialog.Listener {
                        override fun onShown() {
                            callback.onDialogShown()
                        }

                        override fun onInteraction(result: RegistrationFormWebDialog.UserInteractionResult) {
                            // The dialog is forgotten as soon as the user acts, so a new flow may
                            // start before the follow-up user check ends.
                            dialogRef = null

                            if (result.errorMessage.isNotEmpty()) {
                                callback.onResult(JsonResult.failure<Any>(PaymentResultType.JAVASCRIPT_ERROR, result.errorMessage))
                                return
                            }
                            // Call checkUserRequirements to get the final decision
                            checkUserRequirements(activity, model.region, PluginCallback { userResult ->
                                val finalResult = if (userResult.isSuccess) {
                                    // A successful checkUserRequirements result carries a
                                    // UserVerificationInfo, which is why this cast holds. The
                                    // dialog's cancelled and completed flags go into the result
                                    // together with true for the dialog being shown.
                                    val userInfo = userResult.value as UserVerificationInfo
                                    JsonResult.success(
                                        RegistrationFormResult(model, result.isCancelled, result.isCompleted, true, userInfo)
                                    )
                                } else {
                                    JsonResult.failure(userResult.type, userResult.message)
                                }
                                callback.onResult(finalResult)
                            })
                        }

                        // The close cause goes to the caller before the reference is dropped.
                        override fun onDismissed(cause: Int) {
                            callback.onDialogClosed(cause)
                            clearDialogRef()
                        }
                    })
                    // Stored after setListener, so this reference is what isDialogShowing sees
                    // from now on.
                    dialogRef = WeakReference(dialog)
                } else {
                    // In this branch the third and fourth arguments carry isAllowed and required,
                    // and false marks that no dialog was shown.
                    Task.UI_THREAD_EXECUTOR.execute {
                        callback.onResult(
                            JsonResult.success(
                                RegistrationFormResult(
                                    model,
                                    isAllowed,
                                    required,
                                    false,
                                    UserVerificationInfo(user)
                                )
                            )
                        )
                    }
                }
                Unit
            }, Task.UI_THREAD_EXECUTOR)
    }

    /**
     * Dismissing with state loss allowed works even after the activity has saved its state.
     * Cancelling the source makes the pending fetches end cancelled, and then the flow reports
     * nothing.
     */
    @JvmStatic
    fun cancelRegistration() {
        dialogRef?.get()?.run {
            dismissAllowingStateLoss()
            clearDialogRef()
        }
        // Setting the field to null at once lets a new flow pass checkPrerequisites before the old
        // continuation runs.
        cancellationSource?.cancel()
        cancellationSource = null
    }

    /**
     * Opens the registration dialog with the guardian flag after the game requirements check, and
     * reports success, user cancellation or an error. The region is passed as given, without
     * fallback or upper-casing.
     */
    @JvmStatic
    fun startGuardianBinding(
        activity: Activity,
        userIdentificationParams: RegionInfo,
        callback: PluginCallback<JsonResult<*>>
    ) {
        val cts = CancellationTokenSource()

        // Passing cts.token to the continuations means a cancellation before they run leaves the
        // chain cancelled without calling them.
        checkPrerequisites()
            .onSuccessTask(Continuation<String, Task<Pair<String, ParsedResponse<GameRequirementResponse>>>> { task ->
                cancellationSource = cts
                val accessToken = task.result!!
                fetchGameRequirementsTask(
                    userIdentificationParams.region,
                    accessToken,
                    userIdentificationParams.ipCountry,
                    cts
                )
                    .onSuccess(Continuation<ParsedResponse<GameRequirementResponse>, Pair<String, ParsedResponse<GameRequirementResponse>>> { gameTask ->
                        task.result!! to gameTask.result!!
                    })
            }, cts.token)
            .continueWith(Continuation<Pair<String, ParsedResponse<GameRequirementResponse>>, Unit> { task ->
                if (cancellationSource === cts) {
                    // Same ownership check as in checkRegistrationRequirements, so a newer flow's
                    // source is left alone.
                    cancellationSource = null
                }
                // A flow refused by checkPrerequisites ends cancelled and is dropped.
                if (task.isCancelled) return@Continuation Unit

                if (task.isFaulted) {
                    val ex = task.error
                    val result = when (ex) {
                        is RegistrationException -> JsonResult.fromException<Any>(ex.errorCode, ex)

                        else -> JsonResult.failure<Any>(
                            PaymentResultType.GOP_ERROR_SERVER,
                            ex?.message ?: ""
                        )
                    }
                    Task.UI_THREAD_EXECUTOR.execute { callback.onPluginResult(result) }
                    return@Continuation Unit
                }

                // Checked only after the requirements load, so a missing WebView is reported as
                // WEBVIEW_UNAVAILABLE rather than as a server error.
                if (!BridgeWebView.WebViewChecker.isAvailable()) {
                    SdkLogger.info("Webview is not available")
                    // Called directly because this continuation already runs on the UI thread.
                    callback.onPluginResult(JsonResult.failure<Any>(PaymentResultType.CANNOT_START_ACTIVITY, "WEBVIEW_UNAVAILABLE"))
                    return@Continuation Unit
                }

                // The pair is built as token to response in the inner onSuccess.
                val (accessToken, gameRequirementSuccess) = task.result!!
                val dialog = RegistrationFormWebDialog.show(
                    activity,
                    accessToken,
                    gameRequirementSuccess,
                    mapOf("guardian" to "1")
                )
                // If the dialog could not be shown, nothing is reported and no reference is
                // stored.
                if (dialog != null) {
                    dialog.setListener(object : RegistrationFormWebDialog.Listener {
                        override fun onShown() {
                        }

                        override fun onInteraction(result: RegistrationFormWebDialog.UserInteractionResult) {
                            if (result.errorMessage.isNotEmpty()) {
                                callback.onPluginResult(JsonResult.failure<Any>(PaymentResultType.JAVASCRIPT_ERROR, result.errorMessage))
                                return
                            }
                            // Cancellation maps to USER_CANCELLED with an empty message; any other
                            // outcome without an error reports the string "SUCCESS".
                            callback.onPluginResult(
                                if (result.isCancelled) JsonResult.failure<Any>(PaymentResultType.USER_CANCELLED, "")
                                else JsonResult.success("SUCCESS")
                            )
                        }

                        // The guardian flow does not report the close cause; it only frees the
                        // dialog slot.
                        override fun onDismissed(cause: Int) {
                            clearDialogRef()
                        }
                    })
                    dialogRef = WeakReference(dialog)
                }

                Unit
            }, Task.UI_THREAD_EXECUTOR, cts.token)
    }

    // endregion

    // region Internal Helpers
    private fun checkPrerequisites(): Task<String> {
        // Checks run in order. A showing dialog or an active flow yields a cancelled task, which
        // callers drop silently. No network or no token yields an error that callers report.
        when {
            isDialogShowing() -> {
                SdkLogger.info("dialog is showing")
                return Task.cancelled()
            }
            cancellationSource != null -> {
                SdkLogger.info("there's an ongoing task")
                return Task.cancelled()
            }
            isNetworkUnavailable() -> return Task.forError(
                RegistrationException(PaymentResultType.NETWORK_CONNECTION_EXCEPTION)
            )
        }
        // Both a missing session and an empty token fail with GOP_ERROR_TOKEN.
        val accessToken = Session.getCurrent()?.tokenHolder?.token
        if (accessToken.isNullOrEmpty()) {
            return Task.forError(RegistrationException(PaymentResultType.GOP_ERROR_TOKEN))
        }
        return Task.forResult(accessToken)
    }

    /**
     * Negates AppHelper.isNetworkAvailable so the check above reads as a rejection condition.
     */
    private fun isNetworkUnavailable(): Boolean {
        return !AppHelper.isNetworkAvailable()
    }

    /**
     * Chains the game requirement fetch into the user requirement fetch. The result is a triple of
     * game response, policy data and the token that was used, and every step stops once the source
     * is cancelled.
     */
    private fun fetchAllRequirements(
        normalizedRegion: String,
        accessToken: String,
        ipCountry: String,
        cancellationSource: CancellationTokenSource
    ): Task<Triple<ParsedResponse<GameRequirementResponse>, PolicyData, String>> {
        return fetchGameRequirementsTask(
            normalizedRegion,
            accessToken,
            ipCountry,
            cancellationSource
        )
            .onSuccessTask(Continuation<ParsedResponse<GameRequirementResponse>, Task<Triple<ParsedResponse<GameRequirementResponse>, PolicyData, String>>> { gameTask ->
                combineWithUserRequirement(accessToken, cancellationSource, gameTask)
            }, cancellationSource.token)
    }

    /**
     * The blocking lookup runs in the background and its result is validated before the task
     * succeeds.
     */
    private fun fetchGameRequirementsTask(
        region: String,
        accessToken: String,
        ipCountry: String,
        cancellationSource: CancellationTokenSource
    ): Task<ParsedResponse<GameRequirementResponse>> {
        // The token only stops the background call before it starts; once running, the lookup
        // finishes and the validation continuation is then skipped.
        return Task.callInBackground(
            Callable { fetchGameRequirementsBlocking(region, accessToken, ipCountry) },
            cancellationSource.token
        ).onSuccessTask(Continuation<ParsedResponse<GameRequirementResponse>, Task<ParsedResponse<GameRequirementResponse>>> { task ->
            checkGameRequirementResponse(task)
        }, cancellationSource.token)
    }

    /**
     * Passes region, token and IP country to RegionRouter on the calling thread; it is only called
     * from a background task.
     */
    private fun fetchGameRequirementsBlocking(region: String, accessToken: String, ipCountry: String): ParsedResponse<GameRequirementResponse> {
        return RegionRouter.fetchInfoWithCountry(region, accessToken, ipCountry)
    }

    /**
     * A disabled model fails with UNSUPPORTED_API, which the flows report as a failure. An enabled
     * model with an empty web URL fails with GOP_ERROR_SERVER, because the dialog would have no
     * page to load.
     */
    private fun checkGameRequirementResponse(task: Task<ParsedResponse<GameRequirementResponse>>): Task<ParsedResponse<GameRequirementResponse>> {
        val response = task.result!!
        val model = response.value!!
        return if (!model.enabled) {
            Task.forError(RegistrationException(PaymentResultType.UNSUPPORTED_API, "Not required"))
        } else if (model.webUrl.isEmpty()) {
            Task.forError(
                RegistrationException(
                    PaymentResultType.GOP_ERROR_SERVER,
                    "web url is empty"
                )
            )
        } else {
            Task.forResult(response)
        }
    }

    /**
     * Like the game requirement fetch but without validation: any PolicyData returned counts as
     * success.
     */
    private fun fetchUserRequirementsTask(
        region: String,
        accessToken: String,
        cancellationSource: CancellationTokenSource
    ): Task<PolicyData> {
        return Task.callInBackground(
            Callable { fetchUserRequirements(region, accessToken) },
            cancellationSource.token
        )
    }

    /**
     * Blocking call, used only from fetchUserRequirementsTask's background task.
     */
    private fun fetchUserRequirements(region: String, accessToken: String): PolicyData {
        return RegionRouter.fetchUserInfo(region, accessToken)
    }

    /**
     * Looks up user requirements for the region in the game response, not the region requested,
     * and joins both results with the token.
     */
    private fun combineWithUserRequirement(
        accessToken: String,
        cancellationSource: CancellationTokenSource,
        gameRequirementTask: Task<ParsedResponse<GameRequirementResponse>>
    ): Task<Triple<ParsedResponse<GameRequirementResponse>, PolicyData, String>> {
        val response = gameRequirementTask.result!!
        // The game response was validated upstream, so its value and region are present here.
        return fetchUserRequirementsTask(response.value!!.region, accessToken, cancellationSource)
            .onSuccess(Continuation<PolicyData, Triple<ParsedResponse<GameRequirementResponse>, PolicyData, String>> { userTask ->
                Triple(gameRequirementTask.result!!, userTask.result!!, accessToken)
            })
    }

    // endregion
}
