/*
 * Reports telemetry for five kinds of call events (join, signaling login, auth, voice connect,
 * voice quality) to configured event-report endpoints. Each report method wraps the caller's
 * values and the stored app credentials in an event-specific payload, serializes that to JSON
 * inside a VodkaPayload envelope, and passes it to postEvent. postEvent does nothing unless the
 * constructor accepted both addresses and a token; otherwise it schedules sendToUrls through
 * TaskRunner.execute. sendToUrls serializes the envelope, encodes it with PayloadCodec and POSTs
 * it to each address in turn until one succeeds. Failures are only logged and are never returned
 * to callers.
 */
package app.vodka;

import app.log.Logger;

import util.DeviceInfo;
import util.LogSanitizer;
import util.PayloadCodec;
import util.TaskRunner;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixtefen.android.vodka.model.EventType;
import com.ixtefen.android.vodka.model.VodkaAuthPayload;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaJoinPayload;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VodkaPayload;
import com.ixtefen.android.vodka.model.VodkaSignalingLoginPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceConnectPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceQualityPayload;
import com.google.gson.Gson;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 事件和质量报告器
 * 
 * 负责上报 5 种事件：
 * 1. Join（加入）
 * 2. SignalingLogin（信令登录）
 * 3. Auth（认证）
 * 4. VoiceConnect（语音连接）
 * 5. VoiceQuality（语音质量）
 */
public class VodkaEventReporter {
    /**
     * Shared by all instances and used twice per report: once for the inner event payload and once
     * for the outer envelope.
     */
    private static final Gson gson = new Gson();
    /**
     * Sent as the content type on every report, even though the body is the PayloadCodec-encoded
     * bytes.
     */
    private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Null when the constructor received a null context; in that case getNetworkType reports
     * OTHER.
     */
    private final Context context; // 用于网络类型检测
    /**
     * An empty list when reporting is off. Otherwise it is an unmodifiable copy taken at
     * construction, so later changes to the config's list do not reach this reporter.
     */
    private final List eventReportAddresses; // 事件上报地址
    /**
     * An empty string when reporting is off; together with the address list, it decides isEnabled.
     */
    private final String eventReportToken; // 事件上报认证令牌
    /**
     * These five credential and identity fields are normalized to empty strings, so payload
     * constructors never receive null for them.
     */
    private final String appKey;
    private final String appSecret;
    private final String serverId;
    private final String openId;
    private final String clientToken;

    private static String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    /**
     * 构造函数
     * 
     * @param context 上下文（用于网络类型检测）
     * @param netConfigs 网络配置
     * @param eventReportToken 事件上报令牌
     * @param appKey 应用 Key
     * @param appSecret 应用 Secret
     * @param serverId 服务器 ID
     * @param openId 用户 ID
     * @param clientToken 客户端令牌
     */
    public VodkaEventReporter(Context context, VodkaNetConfigs netConfigs, String eventReportToken,
                             String appKey, String appSecret,
                             String serverId, String openId, String clientToken) {
        this.appKey = emptyIfNull(appKey);
        this.appSecret = emptyIfNull(appSecret);
        this.serverId = emptyIfNull(serverId);
        this.openId = emptyIfNull(openId);
        this.clientToken = emptyIfNull(clientToken);
        // Keeps the application context instead of the one passed in, so holding this reporter
        // does not keep a shorter-lived context, such as an activity, alive.
        this.context = context != null ? context.getApplicationContext() : null;

        // 验证和缓存配置
        List addresses = Collections.emptyList();
        // Both defaults stay empty unless every check below passes, which leaves isEnabled false
        // and turns every report call into a no-op.
        String token = "";

        // Checks run in order: config present, reporting enabled, at least one address, non-empty
        // token. The first failure logs a message and leaves reporting disabled.
        if (netConfigs == null) {
            Logger.error("netConfigs is null, cannot create event reporter");
        } else if (!netConfigs.isEventReportEnable()) {
            Logger.debug("eventReport is disabled, event reporter will not start");
        } else {
            List addrs = netConfigs.getEventReportAddresses();
            // getEventReportAddresses is dereferenced without a null check; an empty list disables
            // reporting.
            if (addrs.isEmpty()) {
                Logger.error("eventReportAddress is null, cannot create event reporter");
            } else if (eventReportToken == null || eventReportToken.isEmpty()) {
                Logger.debug("eventReport token is empty, cannot create event reporter");
            } else {
                // 创建地址列表的不可变副本，防止外部修改
                addresses = Collections.unmodifiableList(new ArrayList(addrs));
                // The token is kept only when the addresses are valid too, so a token without
                // addresses still gives a disabled reporter.
                token = eventReportToken;
            }
        }

        this.eventReportAddresses = addresses;
        this.eventReportToken = token;
    }

    /**
     * 获取网络类型
     * 
     * @return 网络类型字符串
     */
    private String getNetworkType() {
        // Without a context no detection is possible, so the result is OTHER, the same label as a
        // disconnected or unrecognized network.
        if (context == null) {
            return "OTHER";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "OTHER";
            }

            // A null or unconnected active network skips every branch and falls through to OTHER
            // at the end.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // 检查网络类型
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // 根据移动网络子类型返回更详细的信息
                    int subtype = activeNetwork.getSubtype();
                    // Cellular connections report the radio technology rather than a generic
                    // label; an LTE subtype, for example, yields "LTE".
                    return getNetworkSubtypeName(subtype);
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return "ETHERNET";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    return "BLUETOOTH";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
                    return "VPN";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
                    return "WIMAX";
                }
            }
        } catch (RuntimeException e) {
            Logger.logException(e, "Failed to get network type");
            // ERROR is kept distinct from OTHER, so the report shows that detection itself failed,
            // for example when a SecurityException is thrown because the network-state permission
            // is missing.
            return "ERROR";
        }
        return "OTHER";
    }
    
    /**
     * 获取移动网络子类型名称
     */
    private static String getNetworkSubtypeName(int subtype) {
        // 处理 Android 10+ 的 5G NR
        if (Build.VERSION.SDK_INT >= 29) { // Android 10 (Q)
            // This branch is checked only on API 29 and above, where the NR constant exists; on
            // older levels any unlisted subtype becomes OTHER.
            if (subtype == TelephonyManager.NETWORK_TYPE_NR) {
                return "NR"; // 5G NR
            }
        }
        
        // Each known radio technology maps to a fixed upper-case label; unlisted subtypes,
        // including NETWORK_TYPE_UNKNOWN, return OTHER.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1XRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN"; // Wi-Fi 通话
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            default:
                return "OTHER";
        }
    }

    /**
     * 生成简短的异常错误信息（不包含堆栈跟踪）
     * 只返回异常类型和消息，对错误内容进行脱敏，防止泄漏敏感信息
     * 
     * @param e 异常对象
     * @return 格式化后的错误信息（Type: Message）
     */
    private static String describeException(final Exception e) {
        // An exception without a message yields only its simple class name; for example, new
        // IllegalStateException() gives "IllegalStateException". Otherwise the result is the class
        // name, a colon and the sanitized message.
        String msg = e.getLocalizedMessage();
        if (msg == null) {
            msg = e.getClass().getSimpleName();
        } else {
            // 脱敏错误消息
            msg = e.getClass().getSimpleName() + ": " + LogSanitizer.sanitize(msg);
        }
        return msg;
    }

    /**
     * 异步发送日志事件到事件上报接口
     * 
     * @param eventPayload 事件载荷对象
     */
    private void postEvent(final VodkaPayload eventPayload) {
        // Null payloads and disabled reporters are dropped silently here, before anything is
        // scheduled.
        if (eventPayload == null || !this.isEnabled()) return;
        // 在后台线程发送网络请求，避免阻塞主线程
        TaskRunner.execute(() -> sendToUrls(eventPayload, eventReportAddresses, eventReportToken));
    }

    /**
     * 发送日志事件到指定的 URL 列表（使用顺序重试策略）
     * 按顺序尝试每个 URL，成功即停止，不成功延续到下一个 URL
     * 
     * @param eventPayload 事件载荷对象
     * @param addresses URL 列表（已在构造函数中验证）
     * @param token 上报令牌（已在构造函数中验证）
     */
    private void sendToUrls(VodkaPayload eventPayload, List addresses, String token) {
        // Any failure in serialization, encoding or request building is caught by the outer
        // handler and logged, so the scheduled task does not throw.
        try {
            // 将对象转换为 JSON 字符串
            String logString = gson.toJson(eventPayload);
            // 记录事件类型和载荷大小信息
            int payloadLength = eventPayload.getPayload() != null ? eventPayload.getPayload().length() : 0;
            // The logged length is that of the inner JSON string, not of the encoded body sent on
            // the wire.
            Logger.debug("Sending LogEvent: eventType=%s, payloadLength=%d", eventPayload.getEventType(), payloadLength);
            // 加密
            byte[] encrypted = PayloadCodec.encodeText(logString);
            // Encoding happens once, and the same byte array is reused for every address attempt.
            Logger.debug("Encrypted LogEvent bytes: %d", encrypted.length);

            // 按顺序尝试每个上报地址
            boolean success = false;
            // Addresses are tried in list order, and the loop stops at the first 2xx response.
            // With [a, b, c], for example, if a returns 503 and b succeeds, c is never contacted.
            for (Object item : addresses) {
                // The cast holds because the list was copied from the config's address list in the
                // constructor.
                String addr = (String) item;
                // 记录开始尝试的 URL（脱敏）
                String safeAddr = LogSanitizer.sanitize(addr);
                Logger.debug("Sending LogEvent to URL: %s", safeAddr);
                // 拼接完整的上报 URL
                String url = addr + "/LogEvent";
                // 构建请求
                RequestBody body = RequestBody.create(encrypted, jsonType);
                // Each attempt appends /LogEvent to the address and builds a fresh request that
                // carries the bearer token and the same encoded bytes.
                Request request = new Request.Builder()
                        .url(url)
                        .header("X-GA", "v1 1")
                        .header("Authorization", "bearer " + token)
                        .post(body)
                        .build();
                // 尝试请求
                try {
                    // try-with-resources closes the response on every path, including the break,
                    // before the next address is tried.
                    try (Response response = VodkaHttpClient.execute(request)) {
                        if (response.isSuccessful()) {
                            // 成功，记录并立即停止尝试
                            Logger.debug("LogEvent response: %s", response.code());
                            success = true;
                            // Leaving the loop here skips the remaining addresses and the final
                            // error log.
                            break;
                        } else {
                            // 当前 URL 请求失败，记录警告并继续尝试下一个 URL
                            Logger.warn("LogEvent request failed, switch to next URL: eventType=%s, code=%d", 
                                    eventPayload.getEventType(), response.code());
                        }
                    }
                } catch (IOException e) {
                    // 当前 URL 请求失败，记录警告并继续尝试下一个 URL
                    // 脱敏错误消息，避免记录完整URL
                    Logger.warn("LogEvent request failed, switch to next URL: eventType=%s, error=%s", 
                            eventPayload.getEventType(), LogSanitizer.sanitize(e.getMessage()));
                }
            }

            // 如果所有 URL 都失败，记录错误
            if (!success) {
                // Reached only when no address returned a success code; HTTP error statuses and
                // IOExceptions count the same.
                Logger.error("LogEvent request failed after all URLs tried: eventType=%s", 
                        eventPayload.getEventType());
            }
        } catch (Exception e) {
            // 只记录简短的错误信息，避免日志过大
            String errorMsg = describeException(e);
            // The event type is still logged, so a failure can be tied to its report kind without
            // printing the payload.
            Logger.error("Failed to send log event:%s, error=%s", eventPayload.getEventType(), errorMsg);
        }
    }

    /**
     * 判断是否启用事件上报
     * 根据服务器配置中的 eventReport 服务与 token 判断是否开启上报
     * 
     * @return true 如果事件上报已启用，否则 false
     */
    public boolean isEnabled() {
        // eventReportAddresses 和 eventReportToken 在构造函数中已验证
        return !eventReportAddresses.isEmpty() && !eventReportToken.isEmpty();
    }

    /**
     * 报告加入事件
     * 
     * @param openRoomId 开放房间 ID
     * @param result 加入结果
     * @param elapsedTimeMs 加入耗时（毫秒）
     */
    public void reportJoin(String openRoomId, int result, long elapsedTimeMs) {
        // 创建加入事件载荷
        VodkaJoinPayload eventPayload = new VodkaJoinPayload(
            this.appKey,
            openRoomId,
            this.appSecret,
            this.serverId,
            result,
            elapsedTimeMs
        );
        // 创建事件载荷并发送
        VodkaPayload payload = new VodkaPayload(
            EventType.VodkaJoin,
            gson.toJson(eventPayload)
        );
        // postEvent returns no status, so a caller cannot learn whether the event reached any
        // address.
        postEvent(payload);
    }

    /**
     * 报告信令登录事件
     * 
     * @param signalingUserId 信令用户 ID
     * @param sessionId 会话键
     * @param signalingNetworkType 信令网络类型
     * @param authElapsedTimeMs 认证耗时（毫秒）
     * @param authRetryCount 认证重试次数
     * @param authResult 认证结果
     * @param authSuccess 是否认证成功
     */
    public void reportSignalingLogin(String signalingUserId, String sessionId, int signalingNetworkType, 
                                    long authElapsedTimeMs, int authRetryCount, boolean authResult, boolean authSuccess) {
        // 创建信令登录事件载荷
        VodkaSignalingLoginPayload eventPayload = new VodkaSignalingLoginPayload(
            this.appKey,
            signalingUserId,
            this.appSecret,
            this.serverId,
            sessionId,
            signalingNetworkType,
            getNetworkType(), // 本地网络类型
            authResult ? 1 : 0,
            authRetryCount,
            authElapsedTimeMs,
            authSuccess ? "true" : "false"
        );
        // 创建事件载荷并发送
        VodkaPayload payload = new VodkaPayload(
            EventType.VodkaSignalingLogin,
            gson.toJson(eventPayload)
        );
        // authResult is sent as 1 or 0 and authSuccess as the string "true" or "false". The local
        // network type is sampled when this method runs.
        postEvent(payload);
    }

    /**
     * 报告认证事件
     * 
     * @param authResult 认证结果（错误码）
     * @param authElapsedTimeMs 认证耗时（毫秒）
     */
    public void reportAuth(int authResult, long authElapsedTimeMs) {
        // 创建认证事件载荷
        VodkaAuthPayload eventPayload = new VodkaAuthPayload(
            this.appKey,
            this.appSecret,
            this.serverId,
            this.openId,
            "Android", // 客户端操作系统名称
            Build.VERSION.RELEASE, // 客户端操作系统版本
            Build.MODEL, // 客户端设备名称
            this.clientToken,
            authElapsedTimeMs,
            String.valueOf(authResult), // 字符串格式
            DeviceInfo.getCpuArch(),
            DeviceInfo.getCpuCount()
        );
        // 创建事件载荷并发送
        VodkaPayload payload = new VodkaPayload(
            EventType.VodkaAuth,
            gson.toJson(eventPayload)
        );
        // The result code is sent as a decimal string, so 0 becomes "0". OS version, model and CPU
        // details are read when the method is called.
        postEvent(payload);
    }

    /**
     * 报告语音连接事件
     * 
     * @param openRoomId 开放房间 ID
     * @param openMemberId 开放成员 ID
     * @param speakerType 说话者类型
     * @param errorCode 错误码
     * @param elapsedTimeMs 连接耗时（毫秒）
     * @param retry 重试标记
     * @param connectState 连接状态
     */
    public void reportVoiceConnect(String openRoomId, String openMemberId, int speakerType, 
                                   int errorCode, long elapsedTimeMs, boolean retry, 
                                   VodkaConnectState connectState) {
        // 创建语音连接事件载荷
        VodkaVoiceConnectPayload eventPayload = new VodkaVoiceConnectPayload(
            this.appKey,
            openRoomId,
            this.appSecret,
            this.serverId,
            0, // 固定值 0
            openMemberId,
            speakerType,
            getNetworkType(), // 本地网络类型
            retry ? 1 : 0,
            errorCode,
            elapsedTimeMs,
            connectState.getValue()
        );
        // 创建事件载荷并发送
        VodkaPayload payload = new VodkaPayload(
            EventType.VodkaVoiceConnect,
            gson.toJson(eventPayload)
        );
        // connectState is read without a null check, so it must be non-null. The fifth payload
        // argument is always 0, and retry is sent as 1 or 0.
        postEvent(payload);
    }

    /**
     * 报告语音质量事件
     * 
     * @param openRoomId 开放房间 ID
     * @param openMemberId 开放成员 ID
     * @param speakerType 说话者类型
     * @param startTime 开始时间（毫秒）
     * @param endTime 结束时间（毫秒）
     * @param intervalTime 间隔时间（毫秒）
     * @param audioQuality 音频质量
     * @param audioJitterMs 音频抖动（毫秒）
     * @param audioLossPercent 音频丢包百分比
     * @param audioOutputLevel 音频输出级别
     * @param audioTotalEnergy 音频总能量
     * @param audioTotalSamplesDuration 音频总采样时长
     * @param audioRttMs 音频 RTT（毫秒）
     * @param audioTotalPlayDuration 音频总播放时长
     * @param mimeType MIME 类型
     * @param videoSize 视频大小
     */
    public void reportVoiceQuality(String openRoomId, String openMemberId, int speakerType, 
                                   long startTime, long endTime, float intervalTime,
                                   double audioQuality, double audioJitterMs, double audioLossPercent,
                                   double audioOutputLevel, double audioTotalEnergy, double audioTotalSamplesDuration,
                                   double audioRttMs, double audioTotalPlayDuration, String mimeType, String videoSize) {
        // 创建语音质量事件载荷
        VodkaVoiceQualityPayload eventPayload = new VodkaVoiceQualityPayload(
            this.appKey,
            openRoomId,
            this.appSecret,
            this.serverId,
            startTime,
            endTime,
            intervalTime,
            openMemberId,
            speakerType,
            audioQuality,
            audioJitterMs,
            audioLossPercent,
            audioOutputLevel,
            audioTotalEnergy,
            audioTotalSamplesDuration,
            audioRttMs,
            audioTotalPlayDuration,
            mimeType,
            videoSize,
            getNetworkType()
        );
        // 创建事件载荷并发送
        VodkaPayload payload = new VodkaPayload(
            EventType.VodkaVoiceQuality,
            gson.toJson(eventPayload)
        );
        // The network type is sampled when the report is built, not at startTime.
        postEvent(payload);
    }
}
