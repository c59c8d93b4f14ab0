package com.zalsabex.sdk.registration

import android.app.Activity
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.SdkFacade.PluginCallback
import com.zalsabex.sdk.helper.SdkLogger
import com.zalsabex.sdk.registration.model.AgeGroup
import com.ixtefen.pay.android.PaymentResultType
import com.google.android.play.agesignals.a_2
import com.google.android.play.agesignals.b_2
import com.google.android.play.agesignals.c_2
import com.google.android.play.agesignals.d_2
import com.google.android.play.agesignals.e_2
import com.google.android.play.agesignals.f_2
import com.google.android.play.agesignals.g_2
import fake.AgeSignalsBuilder
import results.JsonResult

class AgeSignalsClient(private val activity: Activity, cachedResult: AgeGroup?) {
    private val client: d_2
    init {
        // With a cached AgeGroup, the replies are built from its code, minAge and maxAge rather
        // than taken from the device.
        if (cachedResult != null) { // use fake client
            val b = AgeSignalsBuilder()
            // 1 is the one access value that checkAccessStatus continues on.
            b.setAccessRequest(b_2.b().b(1).a())
            b.setSignalsRequest(g_2.d().c(
                mapAgeStatus(cachedResult.code)).g(mapAgeRangeSource(cachedResult.code)).b(
                cachedResult.minAge
            ).d(cachedResult.maxAge).a())
            client = b
        } else { // get real client
            val context = SdkFacade.getAppContext()
            client = e_2.a(context)
        }
    }

    private fun reportFailure(callback: PluginCallback, e: Exception) {
        if (e is c_2) {
            var errorCode = PaymentResultType.UNSUPPORTED_API
            // Only c_2 failures whose c() is -3 are reported as NETWORK_EXCEPTION. Every other
            // failure becomes UNSUPPORTED_API.
            if (e.c() == -3) {
                errorCode = PaymentResultType.NETWORK_EXCEPTION
            }
            callback.onPluginResult(JsonResult.error(errorCode, e))
        } else {
            callback.onPluginResult(JsonResult.error(PaymentResultType.UNSUPPORTED_API, e))
        }
    }

    fun checkAccessStatus(callback: PluginCallback) {
        client.a(a_2.b().b(activity).a()).addOnSuccessListener { ageSignalsResponse: b_2 ->
            when (ageSignalsResponse.a()) {
                // Only access value 1 goes on to request the signals. 2, 3 and any other value
                // each end with their own error message.
                1 -> requestAgeSignals(callback) // ok
                2 -> callback.onPluginResult(
                    JsonResult.errorMessage(PaymentResultType.USER_DENIED_REQUEST,
                        "User or parent declined age signal sharing")
                )
                3 -> callback.onPluginResult(
                    JsonResult.errorMessage(PaymentResultType.CANNOT_GET_RESULT,
                        "Age verification or supervision must be resolved in the Play Store")
                )

                else -> callback.onPluginResult(
                    JsonResult.errorMessage(PaymentResultType.UNSUPPORTED_API,
                        "Unknown age signals access status")
                )
            }
        }.addOnFailureListener { e -> reportFailure(callback, e) }
    }

    private fun requestAgeSignals(callback: PluginCallback) {
        client.b(f_2.a().a())
            .addOnSuccessListener { ageSignalsResponse: g_2 ->
                val status = mapStatus(ageSignalsResponse.b(), ageSignalsResponse.g())
                callback.onPluginResult(JsonResult.success(AgeGroup(
                    status, ageSignalsResponse.a(), ageSignalsResponse.c())))
            }
            .addOnFailureListener { e -> reportFailure(callback, e) }
    }

    // Maps the cached status code to the first value of the fake age signals result.
    private fun mapAgeStatus(status: Int) : Int? {
        // Codes not listed here, such as 4, give null. E.g. codes 1, 2 and 3 all give 2, and code
        // 5 gives 1.
        return when (status) {
            0 -> 4
            1 -> 2
            2 -> 2
            3 -> 2
            5 -> 1
            else -> null
        }
    }

    // Maps the cached status code to the second value of the fake age signals result.
    private fun mapAgeRangeSource(status: Int) : Int? {
        return when (status) {
            2 -> 2
            3 -> 3
            else -> null
        }
    }

    // Maps the age range source and significant change status to the status code of AgeGroup.
    private fun mapStatus(ageStatus: Int?, ageSource: Int?): Int {
        SdkLogger.log("mappingStatusFromOriginal: ageRangeSource=$ageStatus, significantChangeStatus=$ageSource")
        // E.g. (2, 3) gives 3, (2, null) gives 1 and (1, anything) gives 0. A null or unlisted
        // first value gives 4, the same status used when the BR device check fails.
        return when (ageStatus) {
            1 -> 0

            2
                -> {
                when (ageSource) {
                    2 -> 2
                    3 -> 3
                    else -> 1
                }
            }
            3 -> 0
            4 -> 0

            else -> 4
        }
    }
}
