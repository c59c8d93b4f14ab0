/*
 * One activity serves both sides of a guest handover. As the receiver, it stores the credentials
 * delivered by the migrate action. As the sender, it either clears them for reset, or asks the
 * system document picker for a JSON file and writes the id and secret there once onActivityResult
 * gets the file. Every path ends through finishWith with RESULT_OK, and the outcome code and
 * message go in the extras.
 */
package com.zalsabex.sdk.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.cache.MemoryCredentialCache
import com.zalsabex.sdk.cache.SecureCredentialStore
import org.json.JSONObject

/**
 * Carries out GuestAccount's operations: writes the guest credentials to the document the user picks, drops them,
 * or takes over those another app migrates here (the migrate intent). Ends with KEY_SAF_PERMISSION_RET: 0 done,
 * 1 cancelled, 2 nothing to save, 3 failed (with KEY_SAF_EXCEPTION).
 */
class MigrateGuestActivity : Activity() {
    /**
     * This is a getter, not a field, so each access opens the store again. It falls back to the
     * activity's own context while the SDK has none.
     */
    private val store get() = SecureCredentialStore.getInstance(SdkFacade.getAppContext() ?: applicationContext)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the work has already started, and running it again would launch a
        // second picker; the pending result still reaches onActivityResult.
        if (savedInstanceState != null) return
        when {
            intent.action == ACTION_MIGRATE -> {
                val id = intent.getStringExtra("guest_id")
                val secret = intent.getStringExtra("secret")
                // Both values must be present; otherwise nothing is written.
                if (id.isNullOrEmpty() || secret.isNullOrEmpty()) return finishWith(2, "no guest to migrate")
                // Replaces whatever guest this app had stored before.
                store.saveCredentials(id, secret)
                finishWith(0, null)
            }
            // Reset clears both the persistent store and the process cache, so neither can bring
            // the guest back.
            intent.getStringExtra("operation") == "reset" -> {
                store.clear()
                MemoryCredentialCache.getInstance().clear()
                finishWith(0, null)
            }
            // Every other operation saves the guest; with no stored guest there is nothing to
            // write.
            store.guestId.isNullOrEmpty() -> finishWith(2, "no guest to save")
            else -> startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "guest_${packageName}.json"), PICK_DOCUMENT
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val document = data?.data
        // Another request code, a cancelled picker, or no chosen document all end as 1.
        if (requestCode != PICK_DOCUMENT || resultCode != RESULT_OK || document == null) return finishWith(1, "cancelled")
        try {
            // Written as JSON with the same keys the migrate intent uses. use closes the stream
            // even if the write throws, and any exception, including a null stream, ends as 3 with
            // its text.
            contentResolver.openOutputStream(document)!!.use { out ->
                out.write(JSONObject().put("guest_id", store.guestId).put("secret", store.guestSecret).toString().toByteArray())
            }
            finishWith(0, null)
        } catch (e: Exception) {
            finishWith(3, e.toString())
        }
    }

    private fun finishWith(code: Int, message: String?) {
        // The result code is always RESULT_OK; callers must read KEY_SAF_PERMISSION_RET instead.
        setResult(RESULT_OK, Intent().putExtra("KEY_SAF_PERMISSION_RET", code).putExtra("KEY_SAF_EXCEPTION", message))
        finish()
    }

    companion object {
        const val ACTION_MIGRATE = "com.zalsabex.sdk.action.MIGRATE_GUEST"
        private const val PICK_DOCUMENT = 1

        /** What an app that can take over this app's guest answers to. */
        @JvmStatic
        fun getMigrateIntent(): Intent = Intent(ACTION_MIGRATE).addCategory(Intent.CATEGORY_DEFAULT)
    }
}
