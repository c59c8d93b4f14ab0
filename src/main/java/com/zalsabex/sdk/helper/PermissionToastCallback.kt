/*
 * Acts as a Boolean callback. When granted and a nonzero toast resource is set, it shows a long
 * toast. It then always asks the activity for the single stored permission through ActivityCompat
 * with the stored request code, regardless of the flag.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import android.widget.Toast
import androidx.core.app.ActivityCompat

internal class PermissionToastCallback(
    private val toastResId: Int,
    private val activity: Activity,
    private val permissions: String,
    private val requestCode: Int) : (Boolean) -> Unit {
    fun handleResult(granted: Boolean) {
        if (granted && toastResId != 0) {
            Toast.makeText(activity, activity.getString(toastResId), Toast.LENGTH_LONG).show()
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permissions), requestCode)
    }

    override fun invoke(granted: Boolean) {
        handleResult(granted)
    }
}
