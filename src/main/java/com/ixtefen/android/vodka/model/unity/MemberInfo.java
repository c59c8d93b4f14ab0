/*
 * Wraps the id of one channel member, fixed at construction.
 */
package com.ixtefen.android.vodka.model.unity;

/** A member of the current channel. */
public class MemberInfo {
    private final String memberID;

    public MemberInfo(String memberID) {
        this.memberID = memberID;
    }

    public String getMemberID() {
        return memberID;
    }
}
