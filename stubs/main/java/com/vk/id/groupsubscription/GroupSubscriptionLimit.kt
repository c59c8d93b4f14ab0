// Stand-in for VK ID's group-subscription prompt limit (see com.vk.id.VKID).
package com.vk.id.groupsubscription

class GroupSubscriptionLimit
