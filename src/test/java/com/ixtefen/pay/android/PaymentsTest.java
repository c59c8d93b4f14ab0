/*
 * Drives the payment flow as the game does: a guest session, products listed with the billing
 * client, purchases started from the game activity, and backend calls for channels, rebates,
 * events and commits. setUp logs in before any purchase, because the tests need the current
 * session's token and open id; teardown empties the owned purchases. Helpers turn callback and
 * Task APIs into blocking calls, and buy plays the payment activity through by hand and hands its
 * result back to the game activity.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.ixtefen.pay.android.data.GoogleIapItemInfo;
import com.ixtefen.pay.android.data.QueryPurchaseResult;
import com.zalsabex.sdk.SdkTesting;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.HashHelper;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.ChannelsResp;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.RebatesResp;
import com.zalsabex.sdk.networking.service.PaymentNetworkService;
import com.soldanor.freefireth.FFMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import bolts.Task;
import params.LoginParams;
import results.JsonResult;
import start.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private Activity activity;
    private FFMainActivity game;

    @Before
    public void setUp() throws Exception {
        activity = SdkTesting.start();
        game = Robolectric.buildActivity(FFMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AtomicReference<Session> login = new AtomicReference<>();
        SdkFacade.openSession(activity, new LoginParams(Session.PlatformType.GUEST), (session, e) -> login.set(session));
        SdkTesting.await(() -> login.get() != null);
        // gems_15000 costs 150,000,000 micros and the rest 990,000; dividing by 1e6 gives the
        // formatted prices $150.0 and $0.99. sub_ products are listed as subscriptions with a
        // month base plan, the others as one-time products.
        for (String product : new String[]{"gems_100", "gems_15000", "sub_month"}) {
            long micros = product.equals("gems_15000") ? 150_000_000 : 990_000;
            String price = "{\"formattedPrice\":\"$" + micros / 1e6 + "\",\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"USD\"}";
            BillingClient.listProduct(new ProductDetails("{\"productId\":\"" + product + "\",\"type\":\""
                    + (product.startsWith("sub_") ? "subs\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"month\",\"offerToken\":\"t\",\"pricingPhases\":[" + price + "]}]"
                    : "inapp\",\"oneTimePurchaseOfferDetails\":" + price) + "}"));
        }
    }

    @After
    public void ownNothing() {
        // Called with no purchases, so each test starts owning nothing.
        BillingClient.own();
    }

    @Test
    public void aPaidPurchaseIsCreditedByTheServer() {
        // With payFlows set the purchase flow pays; it is reset in finally, so other tests see the
        // flow cancelled.
        BillingClient.payFlows = true;
        try {
            JsonResult<?> result = buy("gems_100", "USD");
            assertTrue(result.getMessage(), result.isSuccess());
            Map<?, ?> credited = (Map<?, ?>) result.getValue();
            assertEquals(100, credited.get("app_point_amount"));
            assertEquals("gems_100", credited.get("item_name"));
            assertTrue(((String) credited.get("txn_id")).startsWith("TXN"));
        } finally {
            BillingClient.payFlows = false;
        }
    }

    @Test
    public void purchasesTheUserCancelsOrTheRulesRefuseFail() {
        // payFlows is off, so the user cancels. The 150-dollar item exceeds the top-up limit, EUR
        // against the product's USD is refused as incorrect currency, and an unknown product is a
        // general error. Clearing the session comes last, since every buy before it needs the
        // login token.
        assertEquals(PaymentResultType.PAYMENT_USER_CANCELLED, buy("gems_100", "USD").getType());
        assertEquals(PaymentResultType.GOP_TOPUP_EXCEEDED, buy("gems_15000", "USD").getType());
        JsonResult<?> wrongCurrency = buy("gems_100", "EUR");
        assertEquals(PaymentResultType.PAYMENT_GENERAL_ERROR, wrongCurrency.getType());
        assertTrue(wrongCurrency.getMessage().contains("incorrect currency"));
        assertEquals(PaymentResultType.PAYMENT_GENERAL_ERROR, buy("gems_404", "USD").getType());
        Session.clear();
        assertEquals(PaymentResultType.GOP_ERROR_TOKEN, buy("gems_100", "USD").getType());
    }

    @Test
    public void syncReportsTheOwnedPurchasesOnceThePlayStoreIsThere() throws Exception {
        ownMineAndAnotherAccounts();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        AtomicReference<List<IapResultCallback.ItemResult>> results = new AtomicReference<>();
        // Installing com.android.vending lets the sync find the store. The other account's
        // subscription is skipped with message 10, and this account's gems_100 is credited as 100
        // app_point with a server transaction id.
        PaymentRequest.syncPurchases(activity, "gems_100", "terms", 12, 345, null, 1, true, results::set);
        SdkTesting.await(() -> results.get() != null);
        assertEquals(2, results.get().size());
        IapResultCallback.ItemResult theirs = results.get().get(0);
        assertEquals(IapResultCallback.ItemStatus.SKIPPED, theirs.status);
        assertEquals("10", theirs.message); // another account's purchase
        assertEquals("sub_month", theirs.itemInfo.itemId);
        IapResultCallback.ItemResult mine = results.get().get(1);
        assertEquals(IapResultCallback.ItemStatus.SUCCEED, mine.status);
        GoogleIapItemInfo credited = mine.itemInfo;
        assertEquals("gems_100", credited.itemId);
        assertEquals(100, credited.amount);
        assertEquals("app_point", credited.currency);
        assertTrue(credited.transactionId.startsWith("TXN"));
    }

    @Test
    public void restoreListsTheOwnedProducts() throws Exception {
        ownMineAndAnotherAccounts();
        // Restore lists every owned product, whichever account bought it.
        JsonResult<?> result = await(PaymentRequest::restorePurchases);
        assertEquals(Set.of("gems_100", "sub_month"), ((QueryPurchaseResult) result.getValue()).productIds);
    }

    @Test
    public void pricesComeFromTheStoreAndUnknownProductsAreLeftOut() {
        // gems_404 has no listing and is left out; the two found come back as gems_100 then
        // sub_month.
        JsonResult<?> result = await(callback -> PaymentRequest.queryPrices(activity, new String[]{"gems_100", "gems_404"},
                new String[]{"sub_month"}, callback));
        List<?> items = (List<?>) result.getValue();
        assertEquals(2, items.size());
        assertEquals("gems_100 $0.99 USD", describe((ProductItem) items.get(0)));
        assertEquals("sub_month $0.99 USD", describe((ProductItem) items.get(1)));
    }

    @Test
    public void theBackendAnswersChannelsRebatesRedeemEventsAndTestCommits() throws Exception {
        // With rebate -1, gems_100 carries rebate 100 with its name and the subscription none;
        // compare rebate 0 in the last test, where no item gets one.
        ChannelsResp channels = done(PaymentNetworkService.fetchChannels(activity, session(-1, 0), Map.of("item_ids", "gems_100,sub_month")));
        assertEquals("[{\"item_id\":\"gems_100\",\"is_subscription\":false,\"rebate_id\":100,\"rebate_name\":\"Rebate 100\"},"
                + "{\"item_id\":\"sub_month\",\"is_subscription\":true,\"rebate_id\":0}]", denominations(channels));
        assertEquals("Rebate 7", this.<RebatesResp>done(PaymentNetworkService.fetchRebates(Map.of("rebate_ids", "7"))).getRebates().get(0).name);

        String token = Session.getCurrent().getTokenHolder().getToken();
        Map<String, String> rebate = Map.of("access_token", token, "rebate_id", "7");
        // The same rebate posted twice: the first reply has an empty error, the second
        // error_params.
        for (String expected : new String[]{"", "error_params"}) {
            AtomicReference<String> reply = new AtomicReference<>();
            PaymentNetworkService.sendPostWithCallback(reply::set, rebate);
            SdkTesting.await(() -> reply.get() != null);
            assertEquals(expected, new JSONObject(reply.get()).getString("error"));
        }

        Map<String, String> event = Map.of("access_token", token, "event_id", "e1");
        // Starting and cancelling an event each succeed once and fail when repeated; pricing and
        // the events list succeed in between.
        assertTrue(this.<BaseResp>done(PaymentNetworkService.initEvent(event)).isSuccess());
        assertTrue(this.<BaseResp>done(PaymentNetworkService.initEvent(event)).hasError());
        assertTrue(this.<BaseResp>done(PaymentNetworkService.fetchEventPricing(event)).isSuccess());
        assertTrue(this.<BaseResp>done(PaymentNetworkService.fetchLessIsMoreEvents(event)).isSuccess());
        assertTrue(this.<BaseResp>done(PaymentNetworkService.cancelEvent(event)).isSuccess());
        assertTrue(this.<BaseResp>done(PaymentNetworkService.cancelEvent(event)).hasError());

        // A test-channel commit is refused with NO_AUTH until the server's testChannel switch is
        // on, then credits 100 points; the switch is reset in finally.
        CommitResp refused = done(PaymentNetworkService.commitTestChannel(12, 345, "gems_100"));
        assertEquals((int) PaymentResultType.NO_AUTH.getCode(), refused.getErrorCode());
        SdkServer.testChannel = true;
        try {
            CommitResp commit = done(PaymentNetworkService.commitTestChannel(12, 345, "gems_100"));
            assertEquals(100, commit.getAppPointAmount());
        } finally {
            SdkServer.testChannel = false;
        }
    }

    @Test
    public void aReceiptThePlayStoreNeverIssuedIsNotCredited() throws Exception {
        // A purchase with an empty signature and a token the store never issued must be refused as
        // INVALID_SIGNATURE.
        Purchase forged = new Purchase("{\"productIds\":[\"gems_100\"],\"purchaseToken\":\"forged\",\"purchaseState\":1}", "");
        CommitResp commit = done(PaymentNetworkService.commitPurchase(activity, forged, 12, 345, ""));
        assertEquals((int) PaymentResultType.INVALID_SIGNATURE.getCode(), commit.getErrorCode());
    }

    @Test
    public void aPriceListKeepsOnlyTheRebateTheGameAsksFor() throws Exception {
        Map<String, String> items = Map.of("item_ids", "gems_100,gems_500");
        // Rebate 0 gives no item a rebate. Asking for rebate 500 with request type 1 attaches it
        // to gems_500 only.
        assertEquals("[{\"item_id\":\"gems_100\",\"is_subscription\":false,\"rebate_id\":0},{\"item_id\":\"gems_500\",\"is_subscription\":false,\"rebate_id\":0}]",
                denominations(done(PaymentNetworkService.fetchChannels(activity, session(0, 0), items))));
        assertEquals("[{\"item_id\":\"gems_100\",\"is_subscription\":false,\"rebate_id\":0},{\"item_id\":\"gems_500\",\"is_subscription\":false,\"rebate_id\":500}]",
                denominations(done(PaymentNetworkService.fetchChannels(activity, session(500, 1), items))));
    }

    /** The store owns gems_100, bought by this account for server 12 role 345, and sub_month, bought by another account. */
    private void ownMineAndAnotherAccounts() throws Exception {
        BillingClient.own(owned("gems_100", Session.getCurrent().getOpenId()), owned("sub_month", "guest:other"));
    }

    /** A purchase made earlier for the account, with the account id a purchase flow gives the store. */
    private Purchase owned(String productId, String openId) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA.owned-" + productId).put("productIds", new JSONArray().put(productId))
                .put("purchaseToken", "owned-" + productId).put("purchaseState", Purchase.PurchaseState.PURCHASED).put("quantity", 1)
                .put("obfuscatedAccountId", HashHelper.hash(openId + activity.getPackageName())).put("obfuscatedProfileId", "12#345")
                .toString(), "");
    }

    private static PaymentSession session(long rebateId, int requestType) {
        // Builds a request for player-7 buying one gems_100 on server 12, role 345, region SG;
        // only the rebate id and request type vary.
        return new PaymentSession(new PaymentRequest("player-7", "gems_100", 1, 12, 345, "SG", rebateId, requestType, false), null);
    }

    private static String denominations(ChannelsResp resp) {
        // Only the first channel's denominations are serialized, so comparisons are on exact JSON
        // text, field order included.
        return new Gson().toJson(resp.getChannels().get(0).getDenominations());
    }

    @SuppressWarnings("unchecked")
    private <T> T done(Task<?> task) throws InterruptedException {
        // Blocks until the task ends and fails the test on any error. The caller's target type
        // fixes T, so a wrong type fails at the cast there.
        task.waitForCompletion();
        assertNull(task.getError());
        return (T) task.getResult();
    }

    private static String describe(ProductItem item) {
        return item.getProductId2() + " " + item.getFormattedPrice2() + " " + item.getCurrencyCode();
    }

    /** What the game does: starts the purchase from the game activity, which the system hands the payment's result (4658). */
    private JsonResult<?> buy(String productId, String priceCode) {
        AtomicReference<JsonResult<?>> done = new AtomicReference<>();
        // purchase starts the payment activity for a result from the game activity. The test
        // builds that activity from the started intent, waits for it to finish, and passes its
        // result code and intent back to the game. done is read without waiting, so the callback
        // has run by the time receiveResult returns.
        new PaymentRequest("player-7", productId, 1, 12, 345, "SG", 0, 0, false).purchase(game, productId, priceCode, done::set);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(4658, started.requestCode);
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup();
        SdkTesting.await(() -> payment.get().isFinishing());
        shadowOf(game).receiveResult(started.intent, shadowOf(payment.get()).getResultCode(), shadowOf(payment.get()).getResultIntent());
        return done.get();
    }

    private interface Call {
        void start(com.zalsabex.sdk.plugin.SdkPlugin<JsonResult<?>> callback);
    }

    /**
     * Starts a callback-style call and waits on SdkTesting until the callback has delivered a
     * result.
     */
    private static JsonResult<?> await(Call call) {
        AtomicReference<JsonResult<?>> done = new AtomicReference<>();
        call.start(done::set);
        SdkTesting.await(() -> done.get() != null);
        return done.get();
    }

}
