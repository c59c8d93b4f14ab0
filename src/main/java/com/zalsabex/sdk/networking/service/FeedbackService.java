/*
 * Posts a user's feedback text with the app and open ids to the feedback URL and returns the reply
 * as a JSONObject.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.networking.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackService {

    public static JSONObject sendFeedback(final String appId, final String openId, final String content) throws JSONException {
        String url = SdkConfig.getFeedbackUrl();
        Map params = new HashMap() {
            {
                put("app_id", appId);
                put("open_id", openId);
                put("feedback", content);
            }
        };
        // Throws JSONException to the caller when the reply is not a JSON object.
        String response = HttpClient.getInstance().post(url, null, params);
        return new JSONObject(response);
    }
}
