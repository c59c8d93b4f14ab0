/*
 * Builds the parameters for a rebate name query as a map of strings. Each builder setter stores
 * one key, and toRequestParams adds the app's package name as bundle_id on a new copy of the map.
 * A key set twice keeps its last value.
 */
package com.ixtefen.pay.android.data;

import android.content.Context;

import com.zalsabex.sdk.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The query for the names of rebates: whose they are (app, player, server, role, region) and which ids. */
public class GGRebateOptionsRequest {
    private final Map<String, String> params;

    private GGRebateOptionsRequest(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Each call copies params before adding bundle_id, so the built request's own map never gains
     * that key.
     */
    public Map<String, String> toRequestParams(Context context) {
        Map<String, String> request = new HashMap<>(params);
        request.put("bundle_id", context.getPackageName());
        return request;
    }

    public static class GGRebateOptionsRequestBuilder {
        private final Map<String, String> params = new HashMap<>();

        private GGRebateOptionsRequestBuilder put(String key, Object value) {
            // String.valueOf turns ints into decimal text and turns null into the text "null", so
            // a missing value is sent as that word rather than left out.
            params.put(key, String.valueOf(value));
            return this;
        }

        public GGRebateOptionsRequestBuilder appId(String appId) {
            return put("app_id", appId);
        }

        public GGRebateOptionsRequestBuilder openId(String openId) {
            return put("open_id", openId);
        }

        /**
         * platform must be non-null, because getValue is called on it before it is stored as text.
         */
        public GGRebateOptionsRequestBuilder platform(Session.PlatformType platform) {
            return put("platform", platform.getValue());
        }

        public GGRebateOptionsRequestBuilder accessToken(String accessToken) {
            return put("access_token", accessToken);
        }

        public GGRebateOptionsRequestBuilder serverId(int serverId) {
            return put("app_server_id", serverId);
        }

        public GGRebateOptionsRequestBuilder roleId(int roleId) {
            return put("app_role_id", roleId);
        }

        public GGRebateOptionsRequestBuilder rebateIds(List<Long> rebateIds) {
            // Joins the ids with commas and no spaces: [3, 17, 42] gives "3,17,42", an empty list
            // gives "", and a null element appends "null".
            StringBuilder ids = new StringBuilder();
            for (Long id : rebateIds) {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
            // The StringBuilder goes through String.valueOf, which calls its toString.
            return put("rebate_ids", ids);
        }

        public GGRebateOptionsRequestBuilder region(String region) {
            return put("region", region);
        }

        public GGRebateOptionsRequest build() {
            // The builder's own map is handed over, not copied, so later builder calls still
            // change the built request.
            return new GGRebateOptionsRequest(params);
        }
    }
}
