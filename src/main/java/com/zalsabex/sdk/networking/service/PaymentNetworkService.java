/*
 * Runs the payment server calls (channel pricing, purchase commits, eligibility, events, rebates)
 * as bolts Tasks. Most methods build an ApiClient against the current session's server URL inside
 * Task.callInBackground. A continuation on the background executor then turns a faulted or null
 * result into IOException and otherwise parses the raw body into a response model. fetchChannels
 * chooses between two pricing endpoints and, for one rebate id value, makes a second blocking
 * rebate request inside its continuation. Every method reads Session.getCurrent() to find the
 * server URL.
 */
package com.zalsabex.sdk.networking.service;

import errors.RegistrationException;

import java.net.CookieStore;

import android.content.Context;

import bolts.Task;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.TokenStore;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitReq;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.EventCancelResp;
import com.zalsabex.sdk.networking.model.EventInitResp;
import com.zalsabex.sdk.networking.model.EventPricingResp;
import com.zalsabex.sdk.networking.model.LessIsMoreEventsResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.zalsabex.sdk.networking.model.TestChannelCommitReq;
import com.ixtefen.pay.android.PaymentResultType;
import com.ixtefen.pay.android.PaymentSession;
import com.ixtefen.pay.android.ProductItem;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.data.GGRebateOptionsRequest;
import com.ixtefen.pay.android.data.PaymentEligibilityReqParams;
import com.ixtefen.pay.android.helper.PaymentChannelHelper;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import auth.AccessTokenHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PaymentNetworkService {

    /**
     * Returns a Task whose result is a ChannelsResp, or null in two rebate-lookup cases below. A
     * request type of 1 hands off to requestChannelsV2 instead.
     */
    public static Task fetchChannels(
            Context context,
            PaymentSession paymentSession,
            Map priceRequestParams
    ) {

        if(paymentSession.getPaymentRequest().getRequestType() == 1)
            return PaymentNetworkService.requestChannelsV2(paymentSession, priceRequestParams);

        return Task.callInBackground(() -> new ApiClient(ApiClient.HttpMethod.GET, priceRequestParams)
                .withBaseUrl((getBaseUrl()))
                .execute(SdkConfig.getPricingUrl()))
                .continueWith(task -> {
                    // A faulted request or null body becomes a bare IOException, so the
                    // continuation's Task carries IOException rather than the original error.
                    if (task.isFaulted() || task.getResult() == null) {
                        throw new IOException();
                    }
                    String rawPrice = (String) task.getResult();
                    ChannelsResp resp = ChannelsResp.parse(rawPrice);
                    // A parsed non-success code returns the response as it is, skipping channel
                    // preparation.
                    if( resp.getErrorCode() != PaymentResultType.SUCCESS.getCode().intValue() )
                        return resp;

                    // Rebate id 0 means no rebate handling, and channels go through
                    // prepareChannelsWithoutRebate. Any id other than 0 and -1 falls through to
                    // the final prepareChannels call without a name lookup.
                    long rebateId = paymentSession.getPaymentRequest().getRebateId();
                    if( rebateId == 0 ) {
                        resp.setChannels(PaymentChannelHelper.prepareChannelsWithoutRebate(resp.getChannels()));
                        return resp;
                    }

                    // -1: look up the rebate names for every denomination that carries a rebate id
                    if( rebateId == -1 ) {
                        List<GGPayment.PaymentChannel> paymentChannels = resp.getChannels();
                        // With no channel list the Task result is null rather than the
                        // error-carrying response.
                        if( paymentChannels == null )
                            return null;

                        // Collects every nonzero rebate id in denomination order, keeping
                        // duplicates; e.g. denominations with ids 5, 0, 5, 7 give [5, 5, 7].
                        List<Long> rebateIds = new ArrayList<>();
                        for( GGPayment.PaymentChannel pc : paymentChannels ) {
                            for( GGPayment.Denomination denomination : (List<GGPayment.Denomination>) pc.getDenominations() ) {
                                if( denomination.getRebateId() != 0 )
                                    rebateIds.add(denomination.getRebateId());
                            }
                        }

                        // With no rebate ids there is nothing to look up, so channels are prepared
                        // as in the default case.
                        if( rebateIds.isEmpty() ) {
                            resp.setChannels(PaymentChannelHelper.prepareChannels(resp.getChannels()));
                            return resp;
                        }

                        // The rebate query is built from the current session's app, user, platform
                        // and token plus the payment request's server, role and region.
                        GGRebateOptionsRequest.GGRebateOptionsRequestBuilder builder = new GGRebateOptionsRequest.GGRebateOptionsRequestBuilder();
                        builder.appId(SdkFacade.getAppId())
                                .openId(Session.getCurrent().getOpenId())
                                .platform(Session.getCurrent().getPlatform())
                                .accessToken(Session.getCurrent().getTokenHolder().getToken())
                                .serverId(paymentSession.getPaymentRequest().getServerId())
                                .roleId(paymentSession.getPaymentRequest().getRoleId())
                                .rebateIds(rebateIds)
                                .region(paymentSession.getPaymentRequest().getRegion());

                        Map params = builder.build().toRequestParams(context);
                        // This second request runs synchronously inside the continuation, which is
                        // already on Task.BACKGROUND_EXECUTOR, so it blocks that thread until the
                        // rebate reply returns.
                        String rawRebates = new ApiClient(ApiClient.HttpMethod.GET, params)
                                .withBaseUrl(getBaseUrl())
                                .execute(SdkConfig.getRebatesInfoUrl());

                        RebatesResp rebatesResp = RebatesResp.parse(rawRebates);
                        List<RebateOptionItem> rebateOptionsList = rebatesResp.getRebates();
                        // rebates is null when the rebate reply was null or its error code was not
                        // SUCCESS. In that case the Task result is null and the priced channels
                        // are dropped.
                        if( rebateOptionsList != null ) {
                            for (GGPayment.PaymentChannel pc : paymentChannels) {
                                for (GGPayment.Denomination denomination : (List<GGPayment.Denomination>) pc.getDenominations()) {
                                    // Every item is checked against every denomination, so when
                                    // two items share a rebate id the later one's name wins. For
                                    // example, a denomination with id 5 and an item 5 named "Gold"
                                    // gets "Gold".
                                    for( RebateOptionItem item : rebateOptionsList ) {
                                        if(item.rebateId == denomination.getRebateId())
                                            denomination.setRebateName(item.name);
                                    }
                                }
                            }

                            // Prepares the same list object whose denominations were just named.
                            resp.setChannels(PaymentChannelHelper.prepareChannels(paymentChannels));
                            return resp;
                        }
                        return null;
                    }

                    resp.setChannels(PaymentChannelHelper.prepareChannels(resp.getChannels()));

                    return resp;
                }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * CommitReq.build runs on the caller's thread, so its params are fixed before the background
     * POST starts. The result is a CommitResp or an IOException fault.
     */
    public static Task commitPurchase(Context context, Purchase purchase, int zoneId, int roleId, String sdkInfo) {

        Map commitParams = CommitReq.build(purchase, zoneId, roleId, sdkInfo);
        return Task.callInBackground(() -> {
            return new ApiClient(ApiClient.HttpMethod.POST, commitParams)
                    .withBaseUrl(getBaseUrl())
                    .execute(SdkConfig.getGoogleCommitUrl());
        }).continueWith((task) -> {
            if (!task.isFaulted() && task.getResult() != null) {
                return CommitResp.parse((String)task.getResult());
            } else {
                throw new IOException();
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    public static Task commitTestChannel(int zoneId, int roleId, String itemId) {

        // The session and token holder are checked once here and captured by the lambda. Without
        // either, the method returns an already-faulted Task with ERROR_TOKEN_SESSION and makes no
        // request.
        Session session = Session.getCurrent();
        if (session != null) {
            AccessTokenHolder tokenHolder = session.getTokenHolder();
            if (tokenHolder != null) {
                // onSuccess parses only a POST that did not fault, so a network error stays the
                // Task's own exception instead of becoming IOException.
                return Task.callInBackground(() -> {
                    HttpClient client = HttpClient.getInstance();
                    Map requestMap = TestChannelCommitReq.build(zoneId, roleId, itemId, session, tokenHolder);
                    // Posts through HttpClient directly, not ApiClient, with the captured
                    // session's server URL. The cookie store comes from getCookieStore, which
                    // reads Session.getCurrent() at run time.
                    return client.post(SdkConfig.getTestChannelCommitUrl(), null, requestMap, true, session.getServerUrl(), getCookieStore(), false, HttpClient.ContentType.FORM);
                }).onSuccess((task) -> CommitResp.parse((String)task.getResult()));
            }
        }

        return Task.forError(new RegistrationException(PaymentResultType.ERROR_TOKEN_SESSION));
    }

    /**
     * Has no continuation. A parse failure or non-success result surfaces as a
     * RegistrationException fault, and success yields a PaymentEligibility built from the JSON and
     * the product item.
     */
    public static Task checkPaymentEligibility(AccessTokenHolder tokenHolder, String userId, ProductItem productItem, PaymentSession paymentSession, Integer quantity) {

        return Task.callInBackground(() -> {

            Map paramsMap = PaymentEligibilityReqParams.build(tokenHolder, userId, quantity, productItem, paymentSession);
            String rawResp = new ApiClient(ApiClient.HttpMethod.GET, paramsMap)
                    .withBaseUrl(getBaseUrl())
                    .execute(SdkConfig.getEligibilityUrl());
            JSONObject object;
            try {
                object = new JSONObject(rawResp);
            } catch (Exception e) {
                throw new RegistrationException(PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL);
            }

            // A missing or non-integer result reads as ERR_PARSE's code instead of throwing, and
            // any value other than SUCCESS's code is translated by ErrorCodeMapper.
            int val = object.optInt("result", ResultCode.ERR_PARSE.getCode());
            if(val == ResultCode.SUCCESS.getCode()) {
                return new PaymentEligibility(object, productItem);
            }
            else {
                throw new RegistrationException(ErrorCodeMapper.mapErrorCode(val));
            }
        });
    }

    /**
     * The event, pricing and rebate fetches share one pattern: a request to a fixed config URL,
     * IOException on a fault or null body, then the matching model's parse.
     */
    public static Task fetchLessIsMoreEvents(Map params) {
        return Task.callInBackground(() -> new ApiClient(ApiClient.HttpMethod.GET, params)
                        .withBaseUrl(getBaseUrl())
                        .execute(SdkConfig.getEventConfigUrl()))
                .continueWith(task -> {
                    if (task.isFaulted() || task.getResult() == null) {
                        throw new IOException();
                    }
                    return LessIsMoreEventsResp.parse((String) task.getResult());
                }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Uses POST, like initEvent, while the fetch methods use GET.
     */
    public static Task cancelEvent(Map params) {
        return Task.callInBackground(() -> new ApiClient(ApiClient.HttpMethod.POST, params)
                        .withBaseUrl(getBaseUrl())
                        .execute(SdkConfig.getEventCancelUrl()))
                .continueWith(task -> {
                    if (task.isFaulted() || task.getResult() == null) {
                        throw new IOException();
                    }
                    return EventCancelResp.parse((String) task.getResult());
                }, Task.BACKGROUND_EXECUTOR);
    }

    public static Task initEvent(Map params) {
        return Task.callInBackground(() -> new ApiClient(ApiClient.HttpMethod.POST, params)
                        .withBaseUrl(getBaseUrl())
                        .execute(SdkConfig.getEventInitUrl()))
                .continueWith(task -> {
                    if (task.isFaulted() || task.getResult() == null) {
                        throw new IOException();
                    }
                    return EventInitResp.parse((String) task.getResult());
                }, Task.BACKGROUND_EXECUTOR);
    }

    public static Task fetchEventPricing(Map params) {
        return Task.callInBackground(() -> new ApiClient(ApiClient.HttpMethod.GET, params)
                        .withBaseUrl(getBaseUrl())
                        .execute(SdkConfig.getEventPricingUrl()))
                .continueWith(task -> {
                    if (task.isFaulted() || task.getResult() == null) {
                        throw new IOException();
                    }
                    return EventPricingResp.parse((String) task.getResult());
                }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Same endpoint as the rebate lookup inside fetchChannels but with params built by the caller.
     * The RebatesResp it yields has null rebates whenever its error code is not SUCCESS.
     */
    public static Task fetchRebates(Map params) {
        return Task.callInBackground(() -> new ApiClient(ApiClient.HttpMethod.GET, params)
                        .withBaseUrl(getBaseUrl())
                        .execute(SdkConfig.getRebatesInfoUrl()))
                .continueWith(task -> {
                    if (task.isFaulted() || task.getResult() == null) {
                        throw new IOException();
                    }
                    return RebatesResp.parse((String) task.getResult());
                }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Used for request type 1. The options URL's reply is parsed with the payment request's rebate
     * id in one step, with no second rebate request.
     */
    private static Task requestChannelsV2(PaymentSession paymentSession, Map priceRequestParams) {
        return Task.callInBackground(() -> new ApiClient(ApiClient.HttpMethod.GET, priceRequestParams)
                .withBaseUrl((getBaseUrl()))
                .execute(SdkConfig.getOptionsUrl())).continueWith(task -> {
            if (task.isFaulted() || task.getResult() == null) {
                throw new IOException();
            }

            String rawPrice = (String) task.getResult();
            return ChannelsResp.parseWithRebate(rawPrice, paymentSession.getPaymentRequest().getRebateId());
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Fire-and-forget POST to the rebate-redeem path. The outcome reaches the caller only through
     * callback, outside any Task chain.
     */
    public static void sendPostWithCallback(ApiClient.ResponseCallback callback, Map params) {
        // Runs through executeAsync rather than a Task, against the base URL read at call time.
        new ApiClient(ApiClient.HttpMethod.POST, params)
                .withBaseUrl(getBaseUrl())
                .executeAsync(SdkConfig.getRebatesRedeemUrl(), callback);
    }

    /**
     * Reads the current session on each call, so every request targets whichever session is
     * current when it is built.
     */
    private static String getBaseUrl() {
        return Session.getCurrent().getServerUrl();
    }

    /**
     * The cookie store comes from TokenStore, keyed by the current base URL.
     */
    private static CookieStore getCookieStore() {
        return TokenStore.INSTANCE.getCookieStore(getBaseUrl(), false);
    }
}
