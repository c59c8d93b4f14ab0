/*
 * Models the lifecycle of one signaling connection as an ordered enum and checks moves between
 * states. A successor set per state drives canTransitionTo, and transition() uses that check to
 * return either the target or, with a warning, the unchanged current state, so callers must keep
 * its return value. The ordinal-based helpers depend on declaration order.
 */
package app.vodka;

import app.log.Logger;

import java.util.EnumSet;
import java.util.Set;

/**
 * 信令连接状态枚举
 */
public enum SignalingState {
    /**
     * Declaration order matters: isReadyOrLater and isJoinedOrLater compare ordinals, so CLOSED,
     * declared last, counts as both ready-or-later and joined-or-later.
     */
    DISCONNECTED,      // 未连接
    CONNECTING,        // 连接中
    AUTHENTICATING,    // 鉴权中
    READY,             // 就绪（鉴权完成）
    JOINING,           // 加入房间中
    JOINED,            // 已加入房间
    CLOSED;            // 已关闭

    // 状态转换规则
    private static final Set disconnectedNext = EnumSet.of(CONNECTING);
    /**
     * Every state after DISCONNECTED may drop back to DISCONNECTED or go to CLOSED, but
     * DISCONNECTED can only move to CONNECTING, so it cannot close directly.
     */
    private static final Set connectingNext = EnumSet.of(AUTHENTICATING, DISCONNECTED, CLOSED);
    private static final Set authenticatingNext = EnumSet.of(READY, DISCONNECTED, CLOSED);
    private static final Set readyNext = EnumSet.of(JOINING, DISCONNECTED, CLOSED);
    private static final Set joiningNext = EnumSet.of(JOINED, DISCONNECTED, CLOSED);
    /**
     * JOINED has no forward successor; leaving a room means disconnecting or closing.
     */
    private static final Set joinedNext = EnumSet.of(DISCONNECTED, CLOSED);

    /**
     * 检查状态转换是否合法
     *
     * @param to 目标状态
     * @return true 表示转换合法
     */
    public boolean canTransitionTo(SignalingState to) {
        return switch (this) {
            case DISCONNECTED -> disconnectedNext.contains(to);
            case CONNECTING -> connectingNext.contains(to);
            case AUTHENTICATING -> authenticatingNext.contains(to);
            case READY -> readyNext.contains(to);
            case JOINING -> joiningNext.contains(to);
            case JOINED -> joinedNext.contains(to);
            // CLOSED lands here, so it is terminal. No set contains its own state, so a same-state
            // move such as READY to READY is rejected as well.
            default -> false;
        };
    }

    /**
     * 检查是否在房间中（包括加入中和已加入）
     */
    public boolean isInCall() {
        return this == JOINING || this == JOINED;
    }

    /**
     * 检查是否处于活动状态（未断开且未关闭）
     */
    public boolean isOpen() {
        return this != DISCONNECTED && this != CLOSED;
    }

    /**
     * 检查是否就绪（或更晚的状态）
     */
    public boolean isReadyOrLater() {
        // True for READY, JOINING, JOINED and CLOSED.
        return this.ordinal() >= READY.ordinal();
    }

    /**
     * 检查是否已加入（或更晚的状态）
     */
    public boolean isJoinedOrLater() {
        return this.ordinal() >= JOINED.ordinal();
    }

    // ==== 状态转换方法 ====

    /**
     * 执行状态转换
     *
     * @param from 当前状态
     * @param to   目标状态
     * @return 转换后的状态
     */
    public static SignalingState transition(SignalingState from, SignalingState to) {
        if (from.canTransitionTo(to)) {
            Logger.tag("SignalingState").debug("State transition: %s -> %s", from, to);
            return to;
        }
        Logger.tag("SignalingState").warn("Invalid state transition: %s -> %s, staying in %s", from, to, from);
        // A rejected move logs a warning and returns the original state; for example,
        // transition(DISCONNECTED, READY) returns DISCONNECTED.
        return from;
    }
}
