/*
 * Performs one login round trip and turns every outcome into a LoginResponseResult. It fills a
 * protobuf login request with the app credentials, a region snapshot, the account and twelve
 * device or SDK filter values, encodes it with PayloadCodec and POSTs it to the configured server
 * URL. On a 2xx response it decodes and parses the reply, updates the instance's netConfigs in
 * place and splits the voice service address into host and port. HTTP errors, an empty body, a
 * malformed address and any exception all become error results rather than thrown exceptions.
 */
package app.vodka;

import app.log.Logger;

import util.DeviceInfo;
import util.LogSanitizer;
import util.PayloadCodec;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.ArrayList;
import java.util.List;

import protocommon.Common;

import protohttp.Http;

/**
 * 登录客户端
 * 
 * 负责完整的登录流程：
 * 1. 构建登录请求
 * 2. 发送 HTTP 请求到 Vodka 登录服务器
 * 3. 解析响应并返回登录结果
 */
public class VodkaLoginClient {
    /** Vodka 配置（包含服务器 URL、AppKey、AppSecret 等） */
    private final VodkaConfig config;
    /** SDK 版本号（用于请求头） */
    private final String sdkVersion;
    /** 网络配置（从登录响应中提取） */
    private final VodkaNetConfigs netConfigs = new VodkaNetConfigs();

    /**
     * 构造函数
     * 
     * @param config Vodka 配置
     * @param sdkVersion SDK 版本号
     */
    public VodkaLoginClient(VodkaConfig config, String sdkVersion) {
        // config must be non-null for login to work, because login and buildFilterValues read it
        // without a check.
        this.config = config;
        this.sdkVersion = sdkVersion;
    }

    /**
     * 构建 HTTP 登录请求
     * 
     * @param requestData 请求数据（编码后的字节数组）
     * @return 构建好的 HTTP 请求对象
     */
    private Request buildRequest(final byte[] requestData) {
        // 创建请求体（二进制格式）
        RequestBody requestBody = RequestBody.create(requestData, MediaType.parse("application/octet-stream"));
        // The body is the PayloadCodec-encoded protobuf, which is why the octet-stream type is
        // used; the SDK version also goes out as a filter value.
        return new Request.Builder()
                .url(config.getServerUrl())  // 登录统一入口
                .header("X-GA", "v1 1")
                .header("VodkaSDKVersion", sdkVersion)  // SDK 版本号
                .post(requestBody)
                .build();
    }

    /**
     * 构建筛选值
     * 
     * @param paramFilterType 筛选类型
     * @param value 筛选值
     * @return 构建好的筛选值对象
     */
    private Common.SDK.ParamFilterValue buildFilterValue(Common.SDK.EParamFilterType paramFilterType, final String value) {
        // Wraps one type and value pair as a protobuf filter entry.
        return Common.SDK.ParamFilterValue.newBuilder()
                .setParamFilterType(paramFilterType)
                .setValue(value)
                .build();
    }

    /**
     * 构建所有筛选值列表
     * 包括物理机相关信息和软件相关信息
     * 
     * @return 筛选值列表
     */
    private List buildFilterValues() {
        // 收集筛选值的相关信息
        List list = new ArrayList();
        
        // 地区
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_REGION, config.getRegion()));
        // 操作系统和版本
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_SYSTEM_VERSION, DeviceInfo.getSystemVersion())); 
        // cpu 架构
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_CPU_ARC, DeviceInfo.getCpuArch()));
        // cpu 芯片
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_CPU_CHIP, DeviceInfo.getCpuChip()));
        // 手机公司
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_PHONE_COMPANY, DeviceInfo.getPhoneCompany()));
        // 手机型号
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_PHONE_MODEL, DeviceInfo.getPhoneModel()));
        // 设备id
        // 把空格替换成下划线
        final String deviceId = DeviceInfo.getDeviceId().replace(' ', '_');
        // Spaces in the device id become underscores, so "ab cd" is sent as "ab_cd"; other
        // characters pass through unchanged.
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_DEVICE_ID, deviceId));
        // sdk 版本
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_SDK_VERSION, sdkVersion));
        // sdk 平台
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_SDK_PLATFORM, DeviceInfo.getSdkPlatform()));
        // 画质档次
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_GRAPHIC_QUALITY, String.valueOf(config.getGraphicQuality())));
        // cpu 核心数
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_CPU_COUNT, String.valueOf(DeviceInfo.getCpuCount())));
        // 内存容量
        list.add(buildFilterValue(Common.SDK.EParamFilterType.EParamFilterType_MEMORY_CAPACITY, String.valueOf(DeviceInfo.getMemoryCapacity())));
        
        // Twelve entries in fixed order, each filter type appearing once.
        return list;
    }

    /**
     * 从筛选值列表中查找指定类型的值
     * 
     * @param filterValues 筛选值列表
     * @param paramFilterType 要查找的筛选类型
     * @return 找到的值，如果未找到则返回空字符串
     */
    private String findFilterValue(List filterValues, Common.SDK.EParamFilterType paramFilterType) {
        // A linear scan that returns the first entry matching the type; in the list built above,
        // each type occurs only once.
        for (Common.SDK.ParamFilterValue entry : (List<Common.SDK.ParamFilterValue>) filterValues) {
            if (entry.getParamFilterType() == paramFilterType) {
                return entry.getValue();
            }
        }
        // Returns an empty string rather than null, so the result can go straight into the debug
        // log line.
        return "";
    }

    /**
     * 检查是否启用调试日志
     * 
     * @return true 如果应该启用调试日志，否则 false
     */
    private boolean isDebugLogEnabled() {
        // Lower values mean more verbose logging, so debug logs are on when the normalized
        // configured level is at or below Debug's value; a null config turns them off.
        return config != null && VodkaLogLevel.Companion.normalize(config.getLogLevel()) <= VodkaLogLevel.Debug.getValue();
    }

    /**
     * 检查是否启用网络日志
     * 
     * @return true 如果应该启用网络日志，否则 false
     */
    private boolean isNetLogEnabled() {
        // Uses the server-supplied level stored in netConfigs rather than the local config, so it
        // reflects the latest login response.
        return netConfigs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
    }

    /**
     * 生成简短的异常错误信息（不包含堆栈跟踪）
     * 只返回异常类型和消息，对错误内容进行脱敏，防止泄漏敏感信息
     * 
     * @param e 异常对象
     * @return 格式化后的错误信息（Type: Message）
     */
    private static String describeException(final Exception e) {
        // Builds the same "Type: sanitized message" text as the event reporter, or just the class
        // name when there is no message.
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
     * 执行登录请求
     * 
     * @param accountId 账号 ID
     * @return 登录响应结果对象
     */
    public LoginResponseResult login(String accountId) {
        // 快照化 region，确保同一次 login 调用内使用同一个 region
        final String snapshotRegion = config.getRegion();

        // Every path inside returns a result. Exceptions from building, encoding, the network
        // call, decoding, parsing or port parsing are caught at the end and mapped to
        // MAJOR_LOGIN_FAILED.
        try {
            // 构建请求
            Http.CSMajorLoginReq.Builder builder = Http.CSMajorLoginReq.newBuilder();
            builder.setAppKey(config.getAppKey());
            builder.setAppSecret(config.getAppSecret());
            builder.setServerId(config.getServerId());
            builder.setAccountId(accountId);
            // Uses the region read once at the start of this call.
            builder.setRegion(snapshotRegion);
            // 使用辅助方法构建筛选值，提高可读性
            final List filterValues = buildFilterValues();
            builder.addAllFilterValues(filterValues);
            
            // 构建请求对象
            final Http.CSMajorLoginReq loginRequest = builder.build();
            
            // 记录登录请求参数（debug 级别，不泄露敏感信息）
            if (isDebugLogEnabled()) {
                // 记录部分参数（appSecret 脱敏，避免泄露敏感信息）
                Logger.debug("MajorLogin Request: appKey=%s, appSecret=%s, accountId=%s, region=%s, serverId=%d, filterValueCount=%d, graphicQuality=%s, cpuCount=%s, memoryCapacityGb=%s",
                        loginRequest.getAppKey(),
                        LogSanitizer.mask(loginRequest.getAppSecret()),
                        loginRequest.getAccountId(),
                        loginRequest.getRegion(),
                        loginRequest.getServerId(),
                        loginRequest.getFilterValuesCount(),
                        findFilterValue(filterValues, Common.SDK.EParamFilterType.EParamFilterType_GRAPHIC_QUALITY),
                        findFilterValue(filterValues, Common.SDK.EParamFilterType.EParamFilterType_CPU_COUNT),
                        findFilterValue(filterValues, Common.SDK.EParamFilterType.EParamFilterType_MEMORY_CAPACITY));
            }
            
            // 序列化并编码请求数据
            final byte[] requestData = PayloadCodec.encode(loginRequest.toByteArray());
            // 构建 HTTP 请求
            final Request request = buildRequest(requestData);
            // 记录登录开始时间（用于计算耗时）
            final long startTime = System.currentTimeMillis();
            // Timing starts just before the network call, so elapsed times cover the round trip
            // and response decoding but not request building.
            final Response response = VodkaHttpClient.execute(request);
            // The finally block closes the response on every return path, including when reading
            // or parsing the body throws.
            try {
                if (isDebugLogEnabled()) {
                    Logger.debug("MajorLogin Response: %s", LogSanitizer.sanitize(response.toString()));
                }
                // Only 2xx responses are decoded; any other status goes to the else branch.
                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        // 响应体为null
                        final long elapsedTime = System.currentTimeMillis() - startTime;
                        // A 2xx response without a body is reported as a login failure, with the
                        // HTTP status and elapsed time.
                        return new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, "Response body is null",
                                null, response.code(), elapsedTime);
                    }
                    // 解码响应数据
                    final byte[] responseBytes = PayloadCodec.decode(response.body().bytes());
                    // The body is decoded with PayloadCodec before protobuf parsing, mirroring how
                    // the request was encoded.
                    final Http.CSMajorLoginResp result = Http.CSMajorLoginResp.parseFrom(responseBytes);
                    if (isDebugLogEnabled()) {
                        Logger.debug("MajorLogin Success: token=%s, voiceServiceAddress=%s, serverTimestamp=%d, valueCount=%d",
                                LogSanitizer.mask(result.getToken()),
                                LogSanitizer.sanitize(result.getVoiceServiceAddress()),
                                result.getServerTimestamp(),
                                result.getValuesCount());
                    }
                    // 更新网络配置
                    netConfigs.updateData(result);
                    // 解析服务器地址（格式：IP:Port）
                    String[] serverAddress = result.getVoiceServiceAddress().split(":");
                    // The address must split on ':' into exactly two parts, so "host:9000" gives
                    // host and 9000, while a value with no colon or with several colons fails.
                    // netConfigs has already been updated by this point, even when this error is
                    // returned.
                    if (serverAddress.length != 2) {
                        // 地址格式错误
                        final long elapsedTime = System.currentTimeMillis() - startTime;
                        return new LoginResponseResult(ErrorCode.INVALID_PARAMETER,
                                "Invalid server address format. Expected format: <IP>:<Port>",
                                null, response.code(), elapsedTime);
                    }
                    // 提取令牌、服务器 IP 和端口
                    String token = result.getToken();
                    String serverIp = serverAddress[0];
                    // A non-numeric port throws NumberFormatException, which the outer catch turns
                    // into MAJOR_LOGIN_FAILED.
                    int serverPort = Integer.parseInt(serverAddress[1]);

                    Logger.info("Vodka init successful, signaling service address: %s, port: %d", 
                            LogSanitizer.sanitize(serverIp), serverPort);
                    // The full server-supplied configuration is logged only when the level
                    // received in that same response allows it.
                    if (isNetLogEnabled()) {
                        // 打印服务器下发的数据
                        Logger.debug("Vodka init net configs: %s", LogSanitizer.sanitize(String.valueOf(netConfigs)));
                    }

                    // 返回成功结果
                    final long elapsedTime = System.currentTimeMillis() - startTime;
                    // The success result carries host, port, token and this instance's netConfigs,
                    // together with the HTTP status and elapsed time.
                    return new LoginResponseResult(ErrorCode.SUCCESS, "suc",
                            new LoginResponseData(serverIp, serverPort, token, netConfigs),
                            response.code(), elapsedTime);
                } else {
                    // HTTP 请求失败
                    final long elapsedTime = System.currentTimeMillis() - startTime;
                    // A non-2xx status is reported as INVALID_PARAMETER, the same code as a
                    // malformed address, with the status code and message in the text.
                    return new LoginResponseResult(ErrorCode.INVALID_PARAMETER,
                            "Request failed: " + response.code() + " - " + response.message(),
                            null, response.code(), elapsedTime);
                }
            } finally {
                response.close();
            }

        } catch (Exception e) {
            // 只记录简短的错误信息，避免日志过大
            String errorMsg = describeException(e);
            Logger.error("MajorLogin request failed: %s", errorMsg);
            // This result carries only the error code and message, so no HTTP status or elapsed
            // time is reported for exceptions.
            return new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, e.getLocalizedMessage());
        }
    }
}
