/*
 * Static wrappers callable from Java, each passing straight to the VK object; execute returns the
 * command's result on the calling thread.
 */
package vkapi

import android.content.Context
import com.vk.api.sdk.ApiCommand
import com.vk.api.sdk.VK

/** The SDK's one door to the VK API SDK. */
object VkApiBridge {
    @JvmStatic
    fun initialize(context: Context) = VK.initialize(context)

    @JvmStatic
    fun logout() = VK.logout()

    /** Runs the command; blocks. */
    @JvmStatic
    fun <T> execute(command: ApiCommand<T>): T = VK.executeSync(command)
}
