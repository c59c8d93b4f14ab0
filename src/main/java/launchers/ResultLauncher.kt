/*
 * start stores the callback in a static map under a random key and carries the key as an intent
 * extra. The started activity builds a launcher on itself and calls deliver, which finishes it and
 * runs the callback filed under that key.
 */
package launchers

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Starts an SDK activity and hands its result straight to the starter's callback, whatever activity started it. */
class ResultLauncher(private val activity: Activity) {
    /** Ends the started activity with result and answers its starter. */
    fun deliver(result: ActivityResult) {
        activity.setResult(result.resultCode, result.data)
        activity.finish()
        // remove fetches and drops the callback in one step, so each callback runs at most once.
        pending.remove(activity.intent.getStringExtra(KEY))?.invoke(result)
    }

    companion object {
        private const val KEY = "launchers.result_key"
        private val pending = ConcurrentHashMap<String, (ActivityResult) -> Unit>()

        fun start(activity: Activity, intent: Intent, callback: (ActivityResult) -> Unit) {
            val key = UUID.randomUUID().toString()
            pending[key] = callback
            activity.startActivity(intent.putExtra(KEY, key))
        }
    }
}
