/*
 * The copy runs on the bolts background executor, and the returned Task fails with the copy's
 * exception, for example when the source file is missing. Reusing a name overwrites the earlier
 * copy.
 */
package shareimage

import android.net.Uri
import bolts.Task
import com.ixtefen.android.share.model.ShareImageContent
import com.zalsabex.sdk.SdkFacade
import java.io.File

/** Copies images to share into the app's cache, where the sharing SDKs may read them. */
object ShareImageStore {
    /** Copies the content's image file to the cache as name.jpg, in the background; answers its uri. */
    @JvmStatic
    fun saveImage(content: ShareImageContent, name: String): Task<Uri> = Task.callInBackground {
        val target = File(SdkFacade.getAppContext().cacheDir, "$name.jpg")
        File(content.image).copyTo(target, overwrite = true)
        Uri.fromFile(target)
    }
}
