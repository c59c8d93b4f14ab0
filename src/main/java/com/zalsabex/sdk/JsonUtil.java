/*
 * Serializes a JsonPayload with the shared GSON instance; on any exception it logs the error and
 * returns "{}".
 */
package com.zalsabex.sdk;

import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.networking.ApiClient;

public abstract class JsonUtil {
    public static String toJson(JsonPayload jsonIface) {
        String jsonStr = "{}";
        try {
            jsonStr = ApiClient.GSON.toJson(jsonIface);
        } catch (Exception ex) {
            SdkLogger.logException(ex);
        }
        return jsonStr;
    }
}
