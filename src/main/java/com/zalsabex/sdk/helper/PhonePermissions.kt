/*
 * Answers whether the app may read phone state, through a holder of static checks that cannot be
 * instantiated.
 */
package com.zalsabex.sdk.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class PhonePermissions private constructor() {
    companion object {
        private fun checkPermission(context: Context, permission: String): Boolean {
            // Below API 23 permissions are granted at install time, so the check reports true.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val result =
                    ContextCompat.checkSelfPermission(context, permission)
                result == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }
        }

        fun hasPhoneStatePermission(context: Context): Boolean {
            // From API 29 on this is always false, whatever the grant.
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    checkPermission(context, Manifest.permission.READ_PHONE_STATE))
        }
    }
}
