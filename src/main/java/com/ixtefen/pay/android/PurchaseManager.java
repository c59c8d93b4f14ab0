/*
 * Wraps one Play Billing client for the whole app. It connects, reconnects with growing delays,
 * and keeps the last setup result in setupState; each query, launch, acknowledge and consume call
 * checks that result before it reaches the client. Purchases that arrive through
 * onPurchasesUpdated or refreshPurchases are filtered against the commit cache and the
 * pending-record store, checked against the current session and stored user info, and committed to
 * the payment server. They are then acknowledged or consumed and cached through the
 * CommitConsumeMapper chain. The ConsumeResult list that results goes to the registered
 * GoogleBillingPayment handlers, which are keyed by account, package, server and role, and a
 * handler that returns true is dropped. Query helpers turn billing callbacks into bolts Tasks,
 * which resolve to null or FALSE when setup is not complete.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.CommitCache;
import com.zalsabex.sdk.cache.PurchaseRecordStore;
import com.zalsabex.sdk.helper.HashHelper;
import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.service.PaymentNetworkService;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.UserInfoRecord;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchaseManager
        implements LifecycleObserver, BillingClientStateListener, PurchasesUpdatedListener, Serializable {
    private static final String TAG;
    private final Application application;
    private final BillingClient billingClient;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager.
     */
    private volatile static PurchaseManager instance;

    /**
     * Keys have the form "accountId#packageName#serverId#roleId". The map is read and changed under
     * synchronized (this) in addHandler, removeHandler and notifyPurchaseListeners.
     */
    Map handlers;

    /**
     * Runs reconnect attempts on the main thread; scheduleReconnect posts to it with the current
     * retryDelayMs.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final UserInfoRecord userInfoRecord;
    /**
     * Holds the last BillingResult from setup. It is null until onBillingSetupFinished first runs
     * and is set to -1 after a disconnect; only response code 0 lets the gated calls reach the
     * client.
     */
    private final MutableLiveData setupState = new MutableLiveData(null);
    /**
     * Delay before the next reconnect. scheduleReconnect doubles it after each post, capped at
     * 900000 ms, and a successful setup resets it to 1000. The waits run 1000, 2000, 4000 …
     * 512000, then 900000 from the eleventh post on.
     */
    private long retryDelayMs = 1000;

    private PurchaseManager(@NonNull Application application) {
        this.handlers = new HashMap();
        this.userInfoRecord = new UserInfoRecord();

        this.application = application;
        // The manager itself receives purchase updates. Enabling pending one-time products lets
        // purchases arrive in the pending state (2), which processPurchasesWithResults filters.
        this.billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // startConnection can throw IllegalStateException; construction still finishes, and a
        // retry is posted to the main thread instead.
        try {
            this.billingClient.startConnection(this);
        } catch (IllegalStateException e) {
            scheduleReconnect();
        }
    }

    /**
     * Only the first call's Application is used; later calls return the existing instance whatever
     * they pass.
     */
    public static PurchaseManager getInstance(Application application) {
        if (PurchaseManager.instance == null) {
            synchronized (PurchaseManager.class) {
                if (PurchaseManager.instance == null) {
                    PurchaseManager.instance = new PurchaseManager(application);
                }
            }
        }
        return PurchaseManager.instance;
    }

    /**
     * Turns queryPurchasesAsync into a Task of the purchase list. The callback passes the list on
     * without checking the response code. When setup is incomplete the listener is never
     * registered, so the task resolves to null here and callers using whenAllResult still finish.
     */
    private Task queryPurchasesByType(final String skuType) {
        TaskCompletionSource source = new TaskCompletionSource();
        boolean result = this.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
                source.setResult(purchaseList);
            }
        });

        if (!result) {
            Task task = source.getTask();
            if (!task.isCompleted()) {
                source.setResult(null);
            }
        }

        return source.getTask();
    }

    /**
     * Uses only the first product id of the purchase; a null purchase resolves FALSE without any
     * query.
     */
    Task verifyPurchase(Purchase purchase) {
        if (purchase == null) {
            return Task.forResult(Boolean.FALSE);
        }

        final String sku = (String) purchase.getProducts().get(0);
        return this.isSubscriptionPurchased(sku);
    }

    private Task isSubscriptionPurchased(String sku) {
        // These two product ids are never treated as subscriptions and skip the product details
        // query.
        if ("9999".equals(sku) || "android.test.purchased".equals(sku)) {
            return Task.forResult(Boolean.FALSE);
        }

        // Asks for subscription details of this one SKU. querySkuDetails resolves null when setup
        // is incomplete or the response code is not 0, and that gives FALSE.
        return this.querySkuDetails("subs", Collections.singletonList(sku))
                .onSuccess(task -> {
                    if (task.isCancelled()
                            || task.isFaulted()
                            || task.getResult() == null) {
                        return Boolean.FALSE;
                    }

                    // TRUE needs an entry whose product id equals the SKU; an empty or non-matching list
                    // yields FALSE.
                    List detailsList = (List) task.getResult();
                    for (ProductDetails detail : (List<ProductDetails>) detailsList) {
                        if (sku.equals(detail.getProductId())) {
                            return Boolean.TRUE;
                        }
                    }

                    return Boolean.FALSE;
                });
    }

    /**
     * False both when setup is incomplete (null result) and when the feature response code is not
     * 0; only the second case logs.
     */
    private boolean isSubscriptionSupported() {
        BillingResult result = this.isFeatureSupported("subscriptions");
        if (result != null) {
            int code = result.getResponseCode();
            if (code == 0) {
                return true;
            }
            Log.w(TAG, "isSubscriptionSupported() error: " + result.getDebugMessage());
        }
        return false;
    }

    /**
     * Checks one purchase against the session and the stored identity and, if it passes, commits
     * it and chains CommitConsumeMapper. Each rejection returns null, which the caller skips. When
     * hasConsumeResult is set, each rejection also adds a ConsumeResult to results, with its own
     * code from 3 to 10.
     */
    private Task processPurchase(
            Purchase purchase,
            boolean hasConsumeResult,
            List results
    ) {
        Session session = Session.getCurrent();
        if (session == null
                || TextUtils.isEmpty(session.getOpenId())) {
            if (hasConsumeResult) {
                results.add(
                        ConsumeResult.create(purchase, 3));
            }
            return null;
        }

        int serverId = 0;
        int channelId = 0;
        List products = purchase.getProducts();
        String sku = (String) products.get(0);
        Context context = application.getApplicationContext();
        String userId = HashHelper.hash(
                session.getOpenId() + context.getPackageName());

        // The two test product ids skip every identity check and are committed with serverId and
        // channelId 0.
        if ("android.test.purchased".equals(sku) || "9999".equals(sku)) {
        } else {
            // some extra checks in case of normal purchase (iap or subscription)
            AccountIdentifiers accountIds = purchase.getAccountIdentifiers();
            if (userId == null) {
                if (hasConsumeResult) {
                    results.add(ConsumeResult.create(purchase, 4));
                }
                return null;
            }
            if (accountIds == null) {
                if (hasConsumeResult) {
                    results.add(ConsumeResult.create(purchase, 5));
                }
                return null;
            }

            String accountId = accountIds.getObfuscatedAccountId();
            String profileId = accountIds.getObfuscatedProfileId();

            if (accountId == null) {
                if (hasConsumeResult) {
                    results.add(ConsumeResult.create(purchase, 6));
                }
                return null;
            }
            if (profileId == null) {
                if (hasConsumeResult) {
                    results.add(ConsumeResult.create(purchase, 7));
                }
                return null;
            }

            Log.i(TAG, accountId + " " + profileId);

            // Empty ids from Play fall back to UserInfoRecord, which updateUserInfo fills and
            // whose openId must match the session's.
            if (TextUtils.isEmpty(accountId)
                    || TextUtils.isEmpty(profileId)) {
                // fall back to the locally stored user info
                UserInfoRecord.UserInfo userInfo = this.userInfoRecord.getUserInfo();
                if (userInfo == null) {
                    if (hasConsumeResult) {
                        results.add(ConsumeResult.create(purchase, 8));
                    }
                    SdkLogger.warn(
                            "User info cannot be found. Skip " + purchase.getOrderId());
                    return null;
                }

                if (!TextUtils.equals(session.getOpenId(), userInfo.openId)) {
                    if (hasConsumeResult) {
                        results.add(ConsumeResult.create(purchase, 9));
                    }
                    SdkLogger.warn(
                            "User openId doesn't match. Skip " + purchase.getOrderId());
                    return null;
                }

                serverId = userInfo.serverId;
                // The stored roleId is sent as the channel id.
                channelId = userInfo.roleId;
            } else {
                if (!userId.equals(accountId)) {
                    if (hasConsumeResult) {
                        results.add(ConsumeResult.create(purchase, 10));
                    }
                    SdkLogger.warn("User accountId doesn't match with the purchased item. Skip " + purchase.getOrderId());
                    return null;
                }
                // The profile id is read as server#role with a split limit of 2. For example,
                // "12#345" gives serverId 12 and channelId 345, and a value without '#' leaves
                // both at 0. A non-numeric part makes parseInt throw NumberFormatException.
                String[] profileParts = profileId.split("#", 2);
                if (profileParts.length == 2) {
                    serverId = Integer.parseInt(profileParts[0]);
                    channelId = Integer.parseInt(profileParts[1]);
                }
            }
        }

        // userId can still be null here only on the test-product path, which never checked it; the
        // commit then gets an empty string.
        if (userId == null) {
            userId = "";
        }

        // Resolves to the ConsumeResult made by CommitConsumeMapper or by the mappers it chains.
        return this.commitPurchase(purchase, serverId, channelId, userId).onSuccessTask(new CommitConsumeMapper(
                this,
                purchase,
                context));
    }

    /**
     * Passes the processed purchase list to every handler and drops handlers whose
     * handleConsumeResults returns true. A cancelled, failed or null result reaches no handler.
     */
    private Continuation createHandlerRemover() {
        return new Continuation() {
            @Override
            public List then(Task input) {
                if (input.isCancelled()
                        || input.isFaulted()
                        || input.getResult() == null) {
                    return null;
                }
                // This continuation runs on the UI thread executor that onPurchasesUpdated passes
                // in.
                List purchaseList = (List) input.getResult();
                synchronized (this) {
                    // iter.remove drops a handler during the walk without breaking the iteration;
                    // entries with a null key or value are left alone.
                    for (Iterator iter = handlers.entrySet().iterator(); iter.hasNext(); ) {
                        Object entry = iter.next();
                        if (entry != null && ((Map.Entry) entry).getKey() != null && ((Map.Entry) entry).getValue() != null) {
                            boolean canceled = ((GoogleBillingPayment) ((Map.Entry) entry).getValue())
                                    .handleConsumeResults(purchaseList);
                            if (canceled) {
                                iter.remove();
                            }
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * Used for live purchase updates, where skipped or rejected purchases need no ConsumeResult.
     */
    private Task processPurchases(Collection purchases) {
        return this.processPurchasesWithResults(purchases, false);
    }

    /**
     * Filters the purchases, starts a commit chain for each one that passes, and resolves, once
     * all chains end, to the combined result list. Skip and rejection results come first, in
     * iteration order, followed by one ConsumeResult per commit task in the order the tasks
     * started. With hasConsumeResult false, only the commit results appear. If any chain faults,
     * whenAllResult faults and no list is returned.
     */
    private Task processPurchasesWithResults(
            Collection purchases,
            boolean hasConsumeResult
    ) {
        final ArrayList tasks = new ArrayList();
        final Context context = application.getApplicationContext();
        // Synchronized because both processPurchase and the final continuation add to it, and the
        // continuation may run on whichever thread finished the last task.
        final List results = Collections.synchronizedList(
                new ArrayList());
        for (final Purchase purchase : (Collection<Purchase>) purchases) {
            // A purchase already cached after a successful commit adds code 1 and is not committed
            // again.
            if (CommitCache.isCached(context, purchase)) {
                // no need to process second time
                if (hasConsumeResult) {
                    results.add(ConsumeResult.create(purchase, 1));
                }
                continue;
            }

            // A pending purchase (state 2) goes on only if its token was saved to
            // PurchaseRecordStore, which CommitConsumeMapper does on a PENDING_TRANSACTION
            // response; otherwise it adds code 2.
            if (purchase.getPurchaseState() == 2
                    && !PurchaseRecordStore
                    .getInstance(context)
                    .containsRecord(context, purchase.getPurchaseToken())) {
                // Check if the purchase token is cached in the purchase
                // record store before further processing a pending purchase
                if (hasConsumeResult) {
                    results.add(ConsumeResult.create(purchase, 2));
                }
                continue;
            }

            Task task = this.processPurchase(purchase, hasConsumeResult, results);
            if (task != null) {
                tasks.add(task);
            }
        }

        return Task.whenAllResult(tasks)
                .onSuccess(new Continuation() {
                    @Override
                    public List then(Task task) {
                        // The ConsumeResult cast relies on CommitConsumeMapper and
                        // CacheCommitMapper ending every chain with one.
                        for (Object taskObj : tasks) {
                            ConsumeResult result =
                                    (ConsumeResult) ((Task) taskObj).getResult();
                            results.add(result);
                        }
                        return results;
                    }
                });
    }


    /**
     * Task form of querySkuDetailsAsync for one product type. It resolves to the product details
     * list on response code 0, and to null on any other code or when setup is incomplete.
     */
    private Task querySkuDetails(
            String str,
            List productsList
    ) {
        TaskCompletionSource source = new TaskCompletionSource();
        List arrayList = new ArrayList(productsList.size());
        for (Object next : productsList) {
            arrayList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId((String) next)
                    .setProductType(str)
                    .build());
        }
        QueryProductDetailsParams.newBuilder().setProductList(arrayList).build();

        boolean result = this.querySkuDetailsAsync(
                productsList,
                str,
                (billingResult, detailsResult) -> {
                    if (billingResult.getResponseCode() == 0) {
                        source.setResult(detailsResult.getProductDetailsList());
                    } else {
                        Log.e(TAG, billingResult.getDebugMessage());
                        source.setResult(null);
                    }
                });
        // If the query was not queued, the listener was never handed to the client, so the task is
        // completed here with null.
        if (!result) {
            Task task = source.getTask();
            if (!task.isCompleted()) {
                source.setResult(null);
            }
        }
        return source.getTask();
    }

    /**
     * Posts a startConnection retry after the current delay, then doubles the delay for the next
     * call, capped at 900000 ms. A throw during the retry schedules another retry with the grown
     * delay.
     */
    private void scheduleReconnect() {
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    billingClient.startConnection(PurchaseManager.this);
                } catch (IllegalStateException e) {
                    scheduleReconnect();
                }
            }
        }, this.retryDelayMs);
        this.retryDelayMs = Math.min(this.retryDelayMs * 2L, 900000L);
    }

    static String getTag() {
        return TAG;
    }

    static {
        TAG = "Garena MSDK:" + PurchaseManager.class.getSimpleName();
    }

    public LiveData getSetupState() {
        return this.setupState;
    }

    /**
     * Returns null instead of a BillingResult while setup has not succeeded, so callers must check
     * for null.
     */
    public BillingResult isFeatureSupported(String feature) {
        BillingResult currentState = (BillingResult) this.setupState.getValue();
        if (currentState != null && currentState.getResponseCode() == 0) {
            return this.billingClient.isFeatureSupported(feature);
        }
        Log.e(TAG, "isFeatureSupported: billingSetupIncomplete");
        return null;
    }

    /**
     * Also returns null while setup has not succeeded; the outcome of the flow arrives later
     * through onPurchasesUpdated.
     */
    public BillingResult launchBillingFlow(
            final Activity activity,
            final BillingFlowParams params
    ) {
        BillingResult currentState = (BillingResult) this.setupState.getValue();
        if (currentState != null && currentState.getResponseCode() == 0) {
            return this.billingClient.launchBillingFlow(activity, params);
        }
        Log.e(TAG, "launchBillingFlow: billingSetupIncomplete");
        return null;
    }

    /**
     * Queries in-app purchases, and subscriptions when supported, and merges them into one set. A
     * query that resolved null adds nothing, and the HashSet drops purchases that are equal under
     * Purchase.equals.
     */
    public Task queryAllPurchases() {
        final ArrayList tasks = new ArrayList();
        tasks.add(this.queryPurchasesByType("inapp"));
        if (this.isSubscriptionSupported()) {
            tasks.add(this.queryPurchasesByType("subs"));
        }
        return Task.whenAllResult(tasks)
                .onSuccess(task -> {
                    HashSet set = new HashSet();
                    for (Object taskObj : tasks) {
                        final Task queryTask = (Task) taskObj;
                        final List list2 = (List) queryTask.getResult();
                        if (list2 != null) {
                            set.addAll(list2);
                        }
                    }
                    return set;
                });
    }

    /** The product ids of every owned purchase. */
    public Task restorePurchases() {
        // Flattens every owned purchase into its product ids; a purchase with several products
        // adds all of them.
        return queryAllPurchases().onSuccess(task -> {
            Set<String> ids = new HashSet<>();
            for (Purchase purchase : (Set<Purchase>) task.getResult()) {
                ids.addAll(purchase.getProducts());
            }
            return ids;
        });
    }

    /**
     * Returns whether the query was handed to the client; on false the listener is never called,
     * so callers must complete their own result.
     */
    public boolean querySkuDetailsAsync(
            List productsList,
            String productType,
            ProductDetailsResponseListener listener)
    {
        List arrayList = new ArrayList(productsList.size());
        for (Object next : productsList) {
            arrayList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId((String) next)
                    .setProductType(productType)
                    .build());
        }
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(arrayList).build();

        final BillingResult currentState = (BillingResult) this.setupState.getValue();
        if (currentState != null && currentState.getResponseCode() == 0) {
            this.billingClient.queryProductDetailsAsync(params, listener);
            return true;
        }

        Log.e(TAG, "querySkuDetailsAsync: billingSetupIncomplete");
        return false;
    }

    /**
     * Runs the same merged query as queryAllPurchases, then sends every purchase through
     * processPurchasesWithResults. include_consume_result decides whether skipped and rejected
     * purchases also appear in the result list.
     */
    public Task refreshPurchases(boolean include_consume_result) {
        Log.d(TAG, "queryPurchasesAsync called");
        final ArrayList tasks = new ArrayList();
        tasks.add(queryPurchasesByType("inapp"));
        if (isSubscriptionSupported()) {
            tasks.add(queryPurchasesByType("subs"));
        }

        return Task.whenAllResult(tasks)
                .onSuccess(new Continuation() {
                    @Override
                    public Set then(Task task) {
                        HashSet set = new HashSet();
                        for (Object task_obj : tasks) {
                            final List list = (List) ((Task) task_obj).getResult();
                            if (list != null) {
                                set.addAll(list);
                            }
                        }
                        return set;
                    }
                })
                .continueWithTask(new Continuation() {
                    private void logPurchases(Set purchase_set) {
                        // Purchase details are logged only when dev mode is off.
                        if (purchase_set != null && !SdkConfig.isDevMode()) {
                            SdkLogger.debug("query purchase result");
                            for (Purchase purchase : (Set<Purchase>) purchase_set) {
                                SdkLogger.debug(purchase.toString());
                            }
                        }
                    }

                    @Override
                    public Task then(Task input) {
                        Set set = (Set) input.getResult();
                        this.logPurchases(set);
                        return processPurchasesWithResults(set, include_consume_result);
                    }
                });
    }

    public boolean queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        BillingResult current_status = (BillingResult) this.setupState.getValue();
        if (current_status != null && current_status.getResponseCode() == 0) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(skuType).build();
            this.billingClient.queryPurchasesAsync(params, listener);
            return true;
        }
        Log.e(TAG, "queryPurchasesAsync: billingSetupIncomplete");
        return false;
    }


    /**
     * Key example: ("a", "p", 1, 2) gives "a#p#1#2", and a null serverId or roleId appears as
     * "null". A second handler with the same key replaces the first.
     */
    public void addHandler(String accountId, String packageName, Integer serverId,
                           Integer roleId, GoogleBillingPayment payment) {
        synchronized (this) {
            final String handlerId = accountId + "#" + packageName + "#" + serverId + "#" + roleId;
            this.handlers.remove(handlerId);
            this.handlers.put(handlerId, payment);
            Log.i(TAG, "Google Handler added: " + handlerId);
        }
    }


    public void removeHandler(String accountId, String packageName, Integer serverId,
                              Integer roleId) {
        synchronized (this) {
            final String handlerId = accountId + "#" + packageName + "#" + serverId + "#" + roleId;
            this.handlers.remove(handlerId);
            Log.i(TAG, "Google Handler removed: " + handlerId);
        }
    }

    public void updateUserInfo(String openId, int serverId, int roleId) {
        userInfoRecord.setUserInfo(openId, serverId, roleId);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List purchases) {
        // In Play Billing's response codes, 0 is OK, 7 is item already owned and 1 is user
        // cancelled.
        int code = result.getResponseCode();
        Log.i(TAG, "Billing Result: " + code);
        if (code == 0) {
            if (purchases == null) {
                return;
            }

            // the set drops duplicate purchases
            final Set purchase_set = new HashSet(purchases);
            // Live updates are processed without skip results, and the handlers receive the list
            // on the UI thread.
            this.processPurchases(purchase_set)
                    .continueWith(createHandlerRemover(), Task.UI_THREAD_EXECUTOR);

        } else if (code == 7) {
            Log.d(TAG, result.getDebugMessage());
            // For an item that is already owned, the owned purchases are queried again and
            // processed, so the handlers still get a result list.
            this.refreshPurchases(false)
                    .continueWith(createHandlerRemover(), Task.UI_THREAD_EXECUTOR);

        } else if (code == 1) {
            Log.i(TAG, result.getDebugMessage());
            // A cancel, like any other error below, skips processing and goes straight to each
            // handler's setPurchaseError.
            notifyPurchaseListeners("User cancelled payment", PaymentResultType.PAYMENT_USER_CANCELLED);

        } else {
            Log.i(TAG, result.getDebugMessage());
            notifyPurchaseListeners("Error Recd: " + code, PaymentResultType.ERROR);
        }
    }

    /**
     * Sends the error to each handler and drops every handler whose setPurchaseError returns true.
     */
    private void notifyPurchaseListeners(String message, PaymentResultType resultType) {
        synchronized (this) {
            for (Iterator iter = handlers.entrySet().iterator(); iter.hasNext();) {
                Object entry = iter.next();
                if (entry != null && ((Map.Entry) entry).getKey() != null
                        && ((Map.Entry) entry).getValue() != null) {
                    final boolean canceled = ((GoogleBillingPayment) ((Map.Entry) entry).getValue()).setPurchaseError(message, resultType);
                    if (canceled) {
                        iter.remove();
                    }
                }
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        final int code = result.getResponseCode();
        final String msg = result.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + code + " " + msg);

        // Stored before the retry decision so gated calls see the new state at once;
        // LiveData.setValue must be called on the main thread.
        this.setupState.setValue(result);

        if (code == 0) {
            // A success resets the backoff, so a later disconnect retries after 1000 ms again.
            this.retryDelayMs = 1000;
        } else {
            this.scheduleReconnect();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, retrying");
        // Code -1 is not 0, so every gated call fails fast until the next successful setup.
        this.setupState.setValue(
                BillingResult.newBuilder()
                        .setResponseCode(-1)
                        .build());

        this.scheduleReconnect();
    }

    /**
     * Resolves TRUE if the purchase is already acknowledged or the acknowledge succeeds, and FALSE otherwise. It
     * never faults, so the chained mappers always receive a Boolean.
     */
    Task acknowledgePurchaseIfNeeded(Purchase purchase) {
        TaskCompletionSource source = new TaskCompletionSource();

        if (purchase.isAcknowledged()) {
            source.setResult(Boolean.TRUE);
            return source.getTask();
        }

        boolean queued = this.acknowledgeWithBilling(
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(),
                new AcknowledgePurchaseResponseListener() {
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            source.setResult(Boolean.TRUE);
                        } else {
                            Log.w(PurchaseManager.getTag(),
                                    "Acknowledge response is: " + billingResult.getDebugMessage());
                            source.setResult(Boolean.FALSE);
                        }
                    }
                });

        // When setup is incomplete the acknowledge is never sent and the result is FALSE, which
        // keeps CacheCommitMapper from caching the purchase.
        if (!queued) {
            Task task = source.getTask();
            if (!task.isCompleted()) {
                source.setResult(Boolean.FALSE);
            }
        }

        return source.getTask();
    }

    /**
     * Asks the payment server to commit the purchase with the resolved server, channel and user
     * ids. A failed or cancelled network task becomes a null response instead of a fault, so
     * CommitConsumeMapper still runs and treats the purchase as not normal.
     */
    private Task commitPurchase(Purchase purchase, int serverId,
                                 int channelId, String userId) {
        return PaymentNetworkService.commitPurchase(
                application.getApplicationContext(),
                purchase,
                serverId,
                channelId,
                userId)
        .continueWith(new Continuation() {
            @Override
            public CommitResp then(
                    Task input) {
                if (input.isCancelled() || input.isFaulted()) {
                    return null;
                }
                return (CommitResp) input.getResult();
            }
        });
    }

    /**
     * Consumes the purchase by its token. It resolves TRUE on response code 0, and FALSE on any
     * other code or when setup is incomplete.
     */
    Task consumePurchase(Purchase purchase) {
        TaskCompletionSource source = new TaskCompletionSource();

        boolean queued = this.consumeWithBilling(ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build(), new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == 0) {
                    source.setResult(Boolean.TRUE);
                } else {
                    Log.w(PurchaseManager.getTag(),
                            "Consume response is: " + billingResult.getDebugMessage());
                    source.setResult(Boolean.FALSE);
                }
            }
        });

        if (!queued) {
            Task task = source.getTask();
            if (!task.isCompleted()) {
                source.setResult(Boolean.FALSE);
            }
        }

        return source.getTask();
    }

    /**
     * Sends the acknowledge only after a successful setup and returns whether it did; on false the
     * listener is never called.
     */
    public boolean acknowledgeWithBilling(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeResponseListener) {
        final BillingResult currentState = (BillingResult) this.setupState.getValue();
        if (currentState != null && currentState.getResponseCode() == 0) {
            this.billingClient.acknowledgePurchase(params, acknowledgeResponseListener);
            return true;
        }
        Log.e(TAG, "acknowledgePurchase: billingSetupIncomplete");
        return false;
    }

    /**
     * Applies the same setup check as acknowledgeWithBilling before calling consumeAsync.
     */
    public boolean consumeWithBilling(ConsumeParams params, ConsumeResponseListener consumeResponseListener) {
        BillingResult currentState = (BillingResult) this.setupState.getValue();
        if (currentState != null && currentState.getResponseCode() == 0) {
            this.billingClient.consumeAsync(params, consumeResponseListener);
            return true;
        }

        Log.e(TAG, "consumeAsync: billingSetupIncomplete");
        return false;
    }

}
