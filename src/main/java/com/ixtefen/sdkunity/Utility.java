package com.ixtefen.sdkunity;

import com.zalsabex.sdk.Session.Provider;

public class Utility {
	/**
	 * Maps an integer code to a Provider. Any code not listed returns null.
	 */
	public static Provider getProvider(int provider) {
		Provider ret = null;
		switch (provider) {
		case 1:
			ret = Provider.GARENA;
			break;
		case 3:
			ret = Provider.FACEBOOK;
			break;
		case 4:
			ret = Provider.GUEST;
			break;
		case 5:
			ret = Provider.VK;
			break;
		case 8:
			ret = Provider.GOOGLE;
			break;
		case 11:
			ret = Provider.TWITTER;
			break;
		case 13:
			ret = Provider.EMAIL;
			break;
		default:
			break;
		}
		return ret;
	}
}
