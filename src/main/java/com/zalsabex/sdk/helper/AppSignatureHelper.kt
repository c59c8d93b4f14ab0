/*
 * Reads the app's signing certificates, hashes each with SHA-256 to lowercase hex, and combines
 * them into one hash that SettingsStore hands out as a seed. It also picks the first installed
 * package from a fixed list for each numeric id. Every path falls back to an empty list or string
 * instead of throwing.
 */
package com.zalsabex.sdk.helper

import android.content.pm.PackageManager
import android.os.Build
import com.zalsabex.sdk.SdkFacade
import java.security.MessageDigest

object AppSignatureHelper {
    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { it.toHex() }
    }

    // Returns the first installed package for the given platform id, or "" if none is installed.
    fun getPackageNamesFor(id:Int) :String{
        val candidates:Array<String> =  when(id) {
            3-> arrayOf("com.facebook.katana","com.facebook.lite")
            15-> arrayOf("com.ss.android.ugc.trill","com.zhiliaoapp.musically")
            6-> arrayOf("jp.naver.line.android")
            5-> arrayOf("com.vkontakte.android")
            11-> arrayOf("com.twitter.android")
            else -> emptyArray<String>()
        }
        val context = SdkFacade.getAppContext()
        for (packageName in candidates) {
            if(AppHelper.isPackageInstalled(packageName, context))
               return packageName
        }
        return ""
    }

    fun getSignatureHashes(): List<String> {
        return try {
            val ctx = SdkFacade.getAppContext()
            val pm = ctx.packageManager
            val packageName = ctx.packageName

            // From API 28 the signing-info call is used and reads only the current signers. Older
            // versions use the deprecated signatures field, and a null result from either becomes
            // an empty array.
            val signers = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                pi.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }) ?: emptyArray()

            signers.map { sha256Hex(it.toByteArray()) }
        } catch (_: Exception) {
            emptyList()
        }

    }

    fun getSignatureHash(): String {
        // Sorting before joining with ":" makes the combined hash independent of signer order.
        // With one signer, it is the SHA-256 of that signer's hex string.
        val list = getSignatureHashes().sorted()
        return if (list.isEmpty()) "" else sha256Hex(list.joinToString(":").toByteArray())
    }

    /** The seed of the SDK's encrypted preferences: the app's signature hash, "" when it has none. */
    object SettingsStore {
        fun getSeed(): String = getSignatureHash()
    }
}
