/*
 * Builds one DataDomeSDK builder from the app context, client id, listener, accept-header flag and
 * optional cookie, and shares it with every interceptor this factory creates. Both the builder and
 * each interceptor need the app context to be an Application; otherwise the cast throws.
 */
package com.zalsabex.sdk.networking

import android.app.Application
import co.datadome.sdk.DataDomeInterceptor
import co.datadome.sdk.DataDomeSDK
import co.datadome.sdk.DataDomeSDKListener
import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade

internal class DataDomeFactory constructor(
    bypassAcceptHeader: Boolean = false,
    listener: DataDomeSDKListener? = null,
    cookie: String = "",
) {
    private val builder: DataDomeSDK.Builder

    init {
        builder = DataDomeSDK.with(
            SdkFacade.getAppContext() as Application,
            SdkConfig.getClientId(),
            "4.0.44"
        )
            .listener(listener)
            .bypassAcceptHeader(bypassAcceptHeader)
            .activateDatadomeLogger(SdkConfig.isAutoLogin())
            .backBehaviour(DataDomeSDK.BackBehaviour.GO_BACK)
        // An empty cookie is treated as none.
        if (cookie.isNotEmpty()) {
            builder.setCookie(cookie)
        }
    }

    fun createInterceptor(): DataDomeInterceptor {
        return DataDomeInterceptor(SdkFacade.getAppContext() as Application, builder)
    }
}
