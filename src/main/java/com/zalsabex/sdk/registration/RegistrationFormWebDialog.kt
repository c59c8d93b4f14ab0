/*
 * Shows a full-screen, non-cancelable dialog fragment whose web view loads a registration form.
 * The companion show builds the form URL from the game requirement response, adding access token,
 * region, app id, locale and any extra query parameters. It packs that URL with the raw
 * requirement JSON, token and region into a Parcelable argument. onCreate restores the argument
 * before onCreateView builds the web view, because the web view setup reads it. Bridge results and
 * close paths are reported to an optional Listener, and closeType records how the dialog ended
 * before onDismissed receives it.
 */
package com.zalsabex.sdk.registration

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout

import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.exts.addJsInterface
import com.zalsabex.sdk.exts.anyBlank
import com.zalsabex.sdk.helper.AppHelper
import com.zalsabex.sdk.helper.DefaultCountryProvider
import com.zalsabex.sdk.helper.SdkLogger
import com.zalsabex.sdk.helper.PendingActions
import com.zalsabex.sdk.networking.HttpClient
import com.zalsabex.sdk.networking.ParsedResponse
import com.zalsabex.sdk.widget.BridgeWebView
import jsbridge.WebBridgeInterface
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import api.GameRequirementResponse

class RegistrationFormWebDialog : DialogFragment() {
    /**
     * The reference is dropped in onDismiss right after onDismissed, so events after that reach no
     * listener.
     */
    interface Listener {
        fun onShown()
        fun onInteraction(status: UserInteractionResult)
        fun onDismissed(closeType: Int)
    }

    /**
     * The dialog's own cancel and dismissAllowingStateLoss paths send only isCompleted=false and
     * leave the other fields at their defaults.
     */
    class UserInteractionResult(
        val isCompleted: Boolean = false,
        val isCancelled: Boolean = false,
        val errorMessage: String = "",
    )

    companion object {
        fun show(
            activity: Activity,
            accessToken: String,
            gameRequirementWithRawJson: ParsedResponse<GameRequirementResponse>,
            extraQueryParams: Map<String, String>? = null,
        ): RegistrationFormWebDialog? {
            // Returns null without showing when the activity can no longer host a fragment
            // transaction.
            if (activity.isFinishing || activity.isDestroyed) {
                return null
            }

            val gameRequirementObj = gameRequirementWithRawJson.value as GameRequirementResponse
            val gameRequirementJson = gameRequirementWithRawJson.dataJson
            val url = gameRequirementObj.webUrl
            // policyRegion is this same normalized value, so " sg " becomes "SG" for both.
            val region = gameRequirementObj.region.trim().uppercase()
            val policyRegion = region
            val locale = DefaultCountryProvider.getLocale().toString()

            // Any blank value aborts; the log prints a blank token as is and masks a non-blank one
            // as ***.
            if (anyBlank(url, accessToken, region, locale)) {
                SdkLogger.error(
                    "Contains invalid param, url: '${url}', accessToken: '${if (accessToken.isBlank()) accessToken else "***"}', region: '$region', locale: '$locale' policyRegion: '$policyRegion'"
                )
                return null
            }

            // Trailing slashes are stripped before parsing, and a URL OkHttp cannot parse yields
            // null, so no dialog is shown.
            val maybeUrlBuilder = url.trimEnd('/').toHttpUrlOrNull()?.newBuilder()
            if (maybeUrlBuilder == null) {
                SdkLogger.error("Invalid url, parse failed: $url")
                return null
            }

            // app_id falls back to an empty string when the facade returns null, so the parameter
            // is still sent.
            val queryParams = arrayOf(
                "access_token" to accessToken,
                "region" to region,
                "app_id" to SdkFacade.getAppId().orEmpty(),
                "locale" to locale,
            )

            val urlBuilder = maybeUrlBuilder
            for ((name, value) in queryParams) {
                urlBuilder.addQueryParameter(name, value)
            }

            // Extra parameters are appended after the fixed ones; a repeated name adds a second
            // value rather than replacing the first.
            if (extraQueryParams != null) {
                for (entry in extraQueryParams) {
                    urlBuilder.addQueryParameter(entry.key, entry.value)
                }
            }

            val dialog = RegistrationFormWebDialog()
            // Arguments survive fragment recreation, so onCreate reads the params from this bundle
            // rather than from fields.
            dialog.arguments = Bundle().apply {
                putParcelable(
                    "extra_url",
                    Params(
                        url = urlBuilder.build().toString(),
                        gameRequirementJson = gameRequirementJson,
                        accessToken = accessToken,
                        policyRegion = policyRegion,
                    )
                )
            }
            dialog.show(activity.fragmentManager, "UserRegistrationDialog")
            return dialog
        }
    }

    /**
     * Fields are written and read in the same fixed order; createFromParcel uses !!, so a null
     * string read back throws.
     */
    private class Params(
        val url: String,
        val gameRequirementJson: String,
        val accessToken: String,
        val policyRegion: String,
    ) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            for (value in arrayOf(url, gameRequirementJson, accessToken, policyRegion)) out.writeString(value)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Params> {
                override fun createFromParcel(p: Parcel) = Params(p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!)
                override fun newArray(size: Int) = arrayOfNulls<Params>(size)
            }
        }
    }

    /**
     * Set in onCreate; createWebView reads it, so the view must not be built before onCreate runs.
     */
    private lateinit var params: Params

    /**
     * Collects the form bridge; onDestroy calls runAll on it before teardown.
     */
    private val bridge = PendingActions()

    private var listener: Listener? = null

    /**
     * -1 means not yet set; dismissAsClosed stores 0, onCancel stores 1, and onDismiss turns a
     * remaining -1 into 0.
     */
    private var closeType = -1

    private fun createWebView(): BridgeWebView {
        val context: Activity = activity
        val webView = BridgeWebView(context)
        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.setBackgroundColor(Color.TRANSPARENT)

        val userAgentSuffix = HttpClient.getInstance().userAgentSuffix()
        // The client's suffix is appended to the web view's default user agent instead of
        // replacing it.
        webView.settings.userAgentString = "${webView.settings.userAgentString}; $userAgentSuffix"
        webView.addJsInterface(WebBridgeInterface(webView))
        // The form bridge gets the raw requirement JSON, token and policy region, and forwards its
        // results through onInteraction to the listener.
        val webBridgeInterface = RegistrationFormBridge(
            webView, params.gameRequirementJson, params.accessToken, params.policyRegion, ::onInteraction
        )

        bridge.add(webBridgeInterface)
        webView.addJsInterface(webBridgeInterface)
        // A close request from the page dismisses with closeType 0.
        webView.setOnCloseRequest { dismissAsClosed() }
        webView.loadUrl(params.url)

        dialog?.window?.let { window -> AppHelper.attachToWindow(window, webView) }

        return webView
    }

    private fun dismissAsClosed() {
        closeType = 0
        dismiss()
    }

    /**
     * Reports an incomplete result before dismissing; closeType is left as is, so onDismiss
     * reports 0 unless a type was already stored.
     */
    override fun dismissAllowingStateLoss() {
        listener?.onInteraction(UserInteractionResult(false))
        super.dismissAllowingStateLoss()
    }

    fun setListener(listener: Listener): RegistrationFormWebDialog {
        this.listener = listener
        return this
    }

    private fun onInteraction(status: UserInteractionResult) {
        listener?.onInteraction(status)
    }

    private fun onDialogShown(window: Window, dialog: DialogInterface) {
        applyImmersiveMode(window)
        listener?.onShown()
        SdkLogger.info("RegistrationFormDialog show")
    }

    /**
     * Records the close as a cancel (1) and reports an incomplete result before the base class
     * handles the cancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        closeType = 1
        listener?.onInteraction(UserInteractionResult(false))
        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // show is the only place that sets these arguments; a missing or wrong-typed value fails
        // at checkNotNull.
        val args: Bundle = arguments
        // API 33 and later use the typed getter; older versions fall back to the deprecated getter
        // and a safe cast.
        val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("extra_url", Params::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable<Parcelable>("extra_url") as? Params
        }
        params = checkNotNull(parcelable)
        // Back presses do not cancel the dialog; outside touches are disabled separately in
        // onCreateDialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val window = checkNotNull(dialog.window)

        dialog.setCanceledOnTouchOutside(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setGravity(Gravity.CENTER)

        // This early call can only set flags and cutout mode if the decor view does not exist yet;
        // the calls on show and in onStart cover the system bars.
        applyImmersiveMode(window)

        // The transparent window background lets the web view's transparent background show the
        // dimmed activity behind it.
        window.setDimAmount(0.6f)
        window.setWindowAnimations(0)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.setOnShowListener { dialog -> onDialogShown(window, dialog) }

        return dialog
    }
    private fun applyImmersiveMode(window: Window) {
        val flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED

        window.addFlags(flags)

        val sdkInt = Build.VERSION.SDK_INT

        // API 28 and 29 use the short-edges cutout mode; API 30 and later use ALWAYS.
        if (sdkInt >= 28) {
            val mode = if (sdkInt >= 30) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            val params = window.attributes
            params.layoutInDisplayCutoutMode = mode
            window.attributes = params
        }

        // peekDecorView returns null before the decor view is created, and in that case the system
        // bar handling below is skipped.
        val decorView = window.peekDecorView() ?: return

        // On API 30 and later, content draws behind the system bars, which are hidden and reappear
        // transiently on swipe; older versions use the sticky immersive flags.
        if (sdkInt >= 30) {
            window.setDecorFitsSystemWindows(false)
            val controller = decorView.windowInsetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars())
            }
            decorView.windowInsetsController?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            val flags =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = flags
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = FrameLayout(activity)
        val webView = createWebView()
        rootView.addView(webView)
        return rootView
    }

    /**
     * The bridge's pending actions run before the base teardown, and then the listener is
     * released.
     */
    override fun onDestroy() {
        bridge.runAll()
        super.onDestroy()
        listener = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // A dismiss with no recorded type, such as a direct dismiss call, is reported as 0.
        if (closeType == -1) {
            closeType = 0
        }

        listener?.onDismissed(closeType)
        listener = null

        SdkLogger.info("RegistrationFormDialog dismiss, closeType: $closeType")
    }

    override fun onStart() {
        super.onStart()

        // The full-screen size is set at start and immersive mode is reapplied, because the window
        // and decor are in place by then.
        dialog?.window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            applyImmersiveMode(window)
        }
    }
}
