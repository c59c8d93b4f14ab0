// Stand-in for the VK API SDK (not served by the registry): the members the program calls, with the API's wall and
// photos kept in memory. A call without a user token fails as VK's API does.
package com.vk.api.sdk

import android.content.Context
import android.net.Uri
import java.io.File

class VKApiExecutionException(val code: Int, message: String) : Exception(message)

abstract class ApiCommand<T> {
    abstract fun onExecute(manager: VKApiManager): T
}

/** Runs VK API methods for the token it is given. */
class VKApiManager internal constructor() {
    var accessToken: String? = null

    /** Uploads a photo for a wall post; answers its id. */
    fun uploadWallPhoto(uri: Uri): Int {
        authorized()
        val file = File(uri.path ?: "")
        if (!file.isFile) throw VKApiExecutionException(100, "photo not found: $uri")
        VK.photos += file.name
        return VK.photos.size
    }

    /** Posts to the user's wall; answers the post id. */
    fun wallPost(message: String, attachments: List<String>, link: String?): Int {
        authorized()
        VK.wall += listOfNotNull(message, link).plus(attachments).joinToString(" ")
        return VK.wall.size
    }

    private fun authorized() {
        if (accessToken.isNullOrEmpty()) throw VKApiExecutionException(5, "User authorization failed: no access_token passed.")
    }
}

object VK {
    internal val wall = mutableListOf<String>()
    internal val photos = mutableListOf<String>()
    private var manager: VKApiManager? = null

    /** The posts made, oldest first. */
    @JvmStatic
    fun wallPosts(): List<String> = wall.toList()

    @JvmStatic
    fun initialize(context: Context) {
        if (manager == null) manager = VKApiManager()
    }

    @JvmStatic
    fun logout() {
        manager?.accessToken = null
    }

    @JvmStatic
    fun <T> executeSync(command: ApiCommand<T>): T =
        command.onExecute(manager ?: throw IllegalStateException("VK is not initialized"))
}
