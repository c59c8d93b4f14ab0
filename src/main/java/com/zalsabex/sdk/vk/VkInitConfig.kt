package com.zalsabex.sdk.vk

import com.vk.id.groupsubscription.GroupSubscriptionLimit

/**
 * Configuration passed to VKID.init()
 */
class VkInitConfig(
    val authCodeFlow: Boolean = false,
    val redirectUri: String? = null,
    val useWebView: Boolean = false,
    val skipConsent: Boolean = false,
    val subscriptionLimit: GroupSubscriptionLimit = GroupSubscriptionLimit()
)
