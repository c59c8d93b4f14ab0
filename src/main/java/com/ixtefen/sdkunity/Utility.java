/*
 * Maps provider numbers 1, 3, 4, 5, 8, 11 and 13 to the matching PlatformType; any other number,
 * such as 2, returns null, which callers must handle.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.Session.PlatformType;

public class Utility {
	public static PlatformType getProvider(int provider) {
		PlatformType ret = null;
		switch (provider) {
		case 1:
			ret = PlatformType.GARENA;
			break;
		case 3:
			ret = PlatformType.FACEBOOK;
			break;
		case 4:
			ret = PlatformType.GUEST;
			break;
		case 5:
			ret = PlatformType.VK;
			break;
		case 8:
			ret = PlatformType.GOOGLE;
			break;
		case 11:
			ret = PlatformType.TWITTER;
			break;
		case 13:
			ret = PlatformType.EMAIL;
			break;
		default:
			break;
		}
		return ret;
	}
}
