package com.zalsabex.sdk.registration.model

/**
 * Region and IP country of the user.
 */
class RegionInfo @JvmOverloads constructor(
    val region: String = "",
    val ipCountry: String = ""
)
