/*
 * Entry points that start MigrateGuestActivity. backup, autosave and reset pass only an operation
 * name to this app's own activity. migrate sends the stored guest id and secret through the
 * implicit migrate intent to whichever app answers it.
 */
package com.zalsabex.sdk.account

import android.app.Activity
import android.content.Intent
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.cache.SecureCredentialStore

/**
 * The guest login's credentials outside the app: saved to a file the user picks (backup, autosave), handed to the
 * app that takes them over (migrate), or dropped (reset). Each answers the game's activity for result (request
 * codes 2001, 3001, 1001, 4001) with KEY_SAF_PERMISSION_RET (0 done) and KEY_SAF_EXCEPTION.
 */
object GuestAccount {
    @JvmStatic
    fun backup(activity: Activity) = start(activity, "backup", 2001)

    @JvmStatic
    fun autosave(activity: Activity) = start(activity, "autosave", 3001)

    @JvmStatic
    fun reset(activity: Activity) = start(activity, "reset", 4001)

    @JvmStatic
    fun migrate(activity: Activity) {
        // Read from the persistent store, not the in-memory cache. Missing values go out as null,
        // and the receiving activity answers 2 for them.
        val store = SecureCredentialStore.getInstance(SdkFacade.getAppContext())
        activity.startActivityForResult(
            MigrateGuestActivity.getMigrateIntent().putExtra("guest_id", store.guestId).putExtra("secret", store.guestSecret), 1001
        )
    }

    /**
     * backup and autosave differ only in name and request code; MigrateGuestActivity treats every
     * operation other than reset alike.
     */
    private fun start(activity: Activity, operation: String, requestCode: Int) =
        activity.startActivityForResult(Intent(activity, MigrateGuestActivity::class.java).putExtra("operation", operation), requestCode)
}
