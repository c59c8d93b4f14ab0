/*
 * Holds the client-side state of one channel: its identity and type, lifecycle flags, login
 * results (signaling endpoint, token, net configs), the member list and two audio filters. Member
 * changes and login rebuild a cached list of member ids that leaves out the local member. Speaking
 * and allow-list updates replace immutable sets held in volatile fields. getVisibleMemberIds
 * combines the cached list and both sets each time it is read.
 */
package com.ixtefen.android.vodka;

import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import protocommon.Common;

import prototcp.Signalingservice;

class ChannelSession {
    private String channelId;
    private ChannelType channelType = ChannelType.SFU;
    private ChannelEnvType envType = ChannelEnvType.SIMPLE;
    private volatile ChannelState channelState = ChannelState.CHANNEL_STATE_IDLE;
    /**
     * Start lifecycle flag of the current channel.
     */
    private boolean started = false;
    /**
     * Never null once set through applyLogin, which maps a null id to empty, so getLocalMemberId
     * returns a string.
     */
    private String localMemberId = "";
    private String token;
    private String signalingIp;
    private int signalingPort;
    private VodkaNetConfigs netConfigs;
    /**
     * CopyOnWriteArrayList lets the loops here walk a snapshot while other threads add or remove
     * members, without ConcurrentModificationException.
     */
    private final List<MemberInfo> members = new CopyOnWriteArrayList<>();
    private JoinContext joinState;
    private Signalingservice.JoinChannelResp joinResponse;
    /**
     * Replaced as a whole after every member or login change, so a reader of this volatile field
     * always sees a complete list.
     */
    private volatile List<String> visibleMemberIds = Collections.emptyList();

    /**
     * Members detected as speaking; getVisibleMemberIds hides them. The field is always swapped
     * for a new unmodifiable set, never changed in place.
     */
    private volatile Set<String> speakingIds = Collections.emptySet();
    /**
     * When true, allowedIds is ignored. When false, only ids in allowedIds pass, so an empty set
     * hides every member.
     */
    private volatile boolean allowAll = true;
    private volatile Set<String> allowedIds = Collections.emptySet();
    /**
     * Stamp for one latency measurement, on the same clock as the nowMs given to consumeLatency; 0
     * means none is pending.
     */
    private long pendingTimestamp;

    /**
     * Walks members in list order and skips the local id. Example: members a, b, c with local b
     * give [a, c].
     */
    private void rebuildVisibleIds() {
        if (members.isEmpty()) {
            visibleMemberIds = Collections.emptyList();
            return;
        }
        List<String> result = new ArrayList<>(members.size());
        for (MemberInfo member : members) {
            String id = member.getMemberID();
            if (!id.equals(localMemberId)) {
                result.add(id);
            }
        }
        visibleMemberIds = result.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(result);
    }

    /**
     * Works on a copy of the current set and publishes it only if something changed, so readers
     * never see a half-updated set. Null, empty and local ids are skipped, so the local member is
     * never marked as speaking.
     */
    private void updateSpeakingIds(List<String> memberIds, boolean add) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        Set<String> current = new HashSet<>(speakingIds);
        boolean changed = false;
        for (String memberId : memberIds) {
            if (memberId == null || memberId.isEmpty() || memberId.equals(localMemberId)) {
                continue;
            }
            // add and remove return whether the set changed, so changed stays false when, for
            // example, x is removed while only y is speaking.
            changed |= add ? current.add(memberId) : current.remove(memberId);
        }
        if (changed) {
            speakingIds = current.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(current);
        }
    }

    void addSpeakingId(String memberId) {
        updateSpeakingIds(Collections.singletonList(memberId), true);
    }

    void removeSpeakingId(String memberId) {
        updateSpeakingIds(Collections.singletonList(memberId), false);
    }

    /**
     * Removes the first entry with this id and rebuilds the visible list only if such an entry was
     * found.
     */
    void removeMember(String memberId) {
        MemberInfo removedMember = null;
        for (MemberInfo member : members) {
            if (member.getMemberID().equals(memberId)) {
                removedMember = member;
                break;
            }
        }
        if (removedMember != null) {
            members.remove(removedMember);
            rebuildVisibleIds();
        }
    }

    void setJoinState(JoinContext joinState) {
        this.joinState = joinState;
    }

    void setEnvType(ChannelEnvType envType) {
        this.envType = envType == null ? ChannelEnvType.SIMPLE : envType;
    }

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    void setChannelState(ChannelState channelState) {
        this.channelState = channelState;
    }

    void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    void setJoinResponse(Signalingservice.JoinChannelResp joinResponse) {
        this.joinResponse = joinResponse;
    }

    void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Sets the local id first and rebuilds the visible list, because the local id decides which
     * entry is left out. A null loginData keeps the earlier signaling ip, port, token and net
     * configs.
     */
    void applyLogin(String memberId, LoginResponseData loginData) {
        this.localMemberId = memberId == null ? "" : memberId;
        rebuildVisibleIds();
        if (loginData == null) {
            return;
        }
        this.signalingIp = loginData.signalingIP;
        this.signalingPort = loginData.signalingPort;
        this.token = loginData.token;
        this.netConfigs = loginData.netConfigs;
    }

    /**
     * Replaces the whole member list with the channel's account ids in their given order. Between
     * the clear and the adds, concurrent readers can see an empty or partial list.
     */
    void setMembers(Signalingservice.ChannelInfo channelInfo) {
        members.clear();
        for (String memberId : channelInfo.getAccountIdsList()) {
            members.add(new MemberInfo(memberId));
        }
        rebuildVisibleIds();
    }

    /**
     * Example with allowAll false: ids [a, "", local, b] give {a, b}, and a null list gives an
     * empty set that hides every member.
     */
    void setAllowedIds(List<String> accountIds, boolean allowAll) {
        if (allowAll) {
            this.allowAll = true;
            this.allowedIds = Collections.emptySet();
            return;
        }
        Set<String> nextAllowed = new HashSet<>();
        if (accountIds != null) {
            for (String accountId : accountIds) {
                if (accountId == null || accountId.isEmpty()) {
                    continue;
                }
                if (accountId.equals(localMemberId)) {
                    continue;
                }
                nextAllowed.add(accountId);
            }
        }
        this.allowAll = false;
        this.allowedIds = nextAllowed.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(nextAllowed);
    }

    void addMember(String memberId) {
        for (MemberInfo member : members) {
            if (member.getMemberID().equals(memberId)) {
                return;
            }
        }
        members.add(new MemberInfo(memberId));
        rebuildVisibleIds();
    }

    /**
     * Builds VoiceAccountInfo list from ChannelInfo.
     * Prefers accountInfos when available, falls back to accountIds with empty platform.
     */
    List<VoiceAccountInfo> buildVoiceAccounts(Signalingservice.ChannelInfo channelInfo) {
        List<VoiceAccountInfo> voiceAccounts = new ArrayList<>();
        if (channelInfo == null) {
            return voiceAccounts;
        }
        // Example: accountInfos [(a, p1)] and accountIds [a, b] give [(a, p1), (b, "")].
        Set<String> accountInfoAccountIds = new HashSet<>();
        if (channelInfo.getAccountInfosCount() > 0) {
            for (Common.VoiceAccountInfo accountInfo : channelInfo.getAccountInfosList()) {
                String accountId = accountInfo.getAccountId();
                voiceAccounts.add(new VoiceAccountInfo(accountId, accountInfo.getPlatform()));
                accountInfoAccountIds.add(accountId);
            }
        }
        for (String accountId : channelInfo.getAccountIdsList()) {
            if (!accountInfoAccountIds.contains(accountId)) {
                voiceAccounts.add(new VoiceAccountInfo(accountId, ""));
            }
        }
        return voiceAccounts;
    }

    void clearJoinState() {
        this.joinState = null;
    }

    /**
     * Consume the latency measurement timestamp: read and reset the timestamp,
     * return the time elapsed from the timestamp to nowMs, return 0 if the timestamp is missing.
     */
    long consumeLatency(long nowMs) {
        // Example: a stamp of 1000 and nowMs 1250 return 250. A nowMs earlier than the stamp
        // returns 0, and a second call returns 0 because the stamp was cleared.
        long ts = pendingTimestamp;
        pendingTimestamp = 0L;
        return ts > 0L ? Math.max(0L, nowMs - ts) : 0L;
    }

    String getLocalMemberId() {
        return localMemberId;
    }

    JoinContext getJoinState() {
        return joinState;
    }

    ChannelEnvType getEnvType() {
        return envType;
    }

    String getChannelId() {
        return channelId;
    }

    ChannelState getChannelState() {
        return channelState;
    }

    ChannelType getChannelType() {
        return channelType;
    }

    Signalingservice.JoinChannelResp getJoinResponse() {
        return joinResponse;
    }

    VodkaNetConfigs getNetConfigs() {
        return netConfigs;
    }

    String getToken() {
        return token;
    }

    List<String> getMemberIds() {
        List<String> ids = new ArrayList<>();
        for (MemberInfo member : members) {
            ids.add(member.getMemberID());
        }
        return ids;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    List<MemberInfo> getMembers() {
        return members;
    }

    /**
     * Returns null when there are no net configs or no report addresses.
     */
    String getReportAddress() {
        if (netConfigs == null) {
            return null;
        }
        List<String> addresses = netConfigs.getReportAddresses();
        if (addresses.isEmpty()) {
            return null;
        }
        return addresses.get(0);
    }

    String getSignalingIp() {
        return signalingIp;
    }

    int getSignalingPort() {
        return signalingPort;
    }

    /**
     * Empty both under allowAll and when nothing is allowed, so isAllowAll tells the two apart.
     * The order follows the HashSet and is undefined.
     */
    List<String> getAllowedIds() {
        return new ArrayList<>(allowedIds);
    }

    List<String> getVisibleMemberIds() {
        List<String> base = visibleMemberIds;
        if (base.isEmpty()) {
            return base;
        }

        // Only copy and filter when actually needed, avoiding allocation of new objects in normal paths
        Set<String> speaking = speakingIds;
        boolean currentAllowAll = allowAll;
        Set<String> currentAllowedIds = allowedIds;
        if (speaking.isEmpty() && currentAllowAll) {
            return base;
        }

        List<String> result = new ArrayList<>(base.size());
        for (String id : base) {
            if (!speaking.contains(id) && (currentAllowAll || currentAllowedIds.contains(id))) {
                result.add(id);
            }
        }
        return result.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(result);
    }

    /**
     * Checks only the ip and the token; the port is not tested.
     */
    boolean hasSignalingInfo() {
        return signalingIp != null && !signalingIp.isEmpty()
                && token != null && !token.isEmpty();
    }

    boolean isEventReportEnabled() {
        return netConfigs != null && netConfigs.isEventReportEnable();
    }

    boolean isStarted() {
        return started;
    }

    boolean isReportEnabled() {
        return netConfigs != null && netConfigs.isReportEnable();
    }

    boolean isAllowAll() {
        return allowAll;
    }

    void setPendingTimestamp(long ts) {
        this.pendingTimestamp = ts;
    }
}
