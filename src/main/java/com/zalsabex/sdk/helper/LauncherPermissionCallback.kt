/*
 * Acts as a Boolean callback. When granted and a nonzero toast resource is set, it shows that text
 * as a long toast. It then always launches the permission request through the given launcher,
 * whether granted or not.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher

internal class LauncherPermissionCallback(
    private val toastResId: Int,
    private val activity: Activity,
    private val launcher: ActivityResultLauncher<String>,
    private val permission: String) : (Boolean) -> Unit {
    fun handleResult(granted: Boolean) {
        if (granted && toastResId != 0) {
            Toast.makeText(activity, activity.getString(toastResId), Toast.LENGTH_LONG).show()
        }
        launcher.launch(permission)
    }

    override fun invoke(granted: Boolean) {
        handleResult(granted)
    }
}
