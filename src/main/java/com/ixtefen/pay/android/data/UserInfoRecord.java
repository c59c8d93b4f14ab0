/*
 * Keeps one player record, of openId, server id and role id, that any thread can replace or read.
 */
package com.ixtefen.pay.android.data;

/** The player the game last set up merchant purchases for: a purchase made without account ids is credited to them. */
public class UserInfoRecord {
    public static class UserInfo {
        public final String openId;
        public final int serverId;
        public final int roleId;

        /**
         * Package-private: code outside the package gets records only through setUserInfo.
         */
        UserInfo(String openId, int serverId, int roleId) {
            this.openId = openId;
            this.serverId = serverId;
            this.roleId = roleId;
        }
    }

    /**
     * The field is volatile and the record is replaced whole, so a reader sees the three values of
     * one setUserInfo call together; it is null until the first call.
     */
    private volatile UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String openId, int serverId, int roleId) {
        userInfo = new UserInfo(openId, serverId, roleId);
    }
}
