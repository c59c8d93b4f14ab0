package com.zalsabex.sdk.registration.model

/**
 * Region, IP country and whether the region was taken from the IP country
 */
class RegionRequest @JvmOverloads constructor(
    val region: String = "",
    val ipCountry: String = "",
    val fromIpCountry: Boolean = false
)
