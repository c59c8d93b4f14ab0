/*
 * Runs in-app and subscription purchases through a shared PurchaseManager from the Play Billing
 * library. Each public flow first calls connectWithTimeout, which races a 10-second timeout
 * against a connection task. The setup-state observer completes that connection task through
 * setConnectionResult. A purchase then looks up product details, checks the currency, the session
 * token and server-side eligibility, and launches the billing flow. purchaseTask stays open after
 * launch until handleConsumeResults or setPurchaseError resolves it. connectionTask, purchaseTask
 * and pendingProductId are shared across these calls, and release undoes the registrations made by
 * the constructor and purchase.
 */
package com.ixtefen.pay.android;

import constants.ChannelType;

import errors.RegistrationException;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import auth.AccessTokenHolder;
import results.JsonResult;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.UnfetchedProduct;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.ProductCache;
import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.helper.HashHelper;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.service.PaymentNetworkService;
import com.soldanor.freefireth.R;
import com.ixtefen.pay.android.data.ConsumeResult;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.helper.PaymentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class GoogleBillingPayment extends BasePayment
    implements LifecycleObserver {

  /**
   * Only when both merchantId and merchantKey are non-null does this object register itself with
   * billingHelper as a handler, and only then do setPurchaseError and buildPurchaseResult return
   * true.
   */
  public final Integer merchantId;
  public final Integer merchantKey;

  /**
   * Holds the current session's account id, read when a handler is registered. removeHandler uses
   * the same value later, so it must not change between those two calls.
   */
  public String accountId;
  /**
   * Set by purchase and cleared by handleConsumeResults once a matching purchase arrives; while it
   * is non-empty, any new purchase fails at once with "Processing another product.".
   */
  public String pendingProductId;

  private final PurchaseManager billingHelper;
  private final transient Context context;
  private final Observer setupStateObserver;
  /**
   * Stays incomplete after a successful launch; whichever of handleConsumeResults,
   * setPurchaseError or release settles it first wins, and later trySet calls are ignored.
   */
  private transient TaskCompletionSource purchaseTask;
  /**
   * Shared between connectToPlayBillingService, which hands out its task, and setConnectionResult,
   * which completes it from the setup-state observer.
   */
  private transient TaskCompletionSource connectionTask;

  private transient LifecycleObserver lifecycleObserver;

  /**
   * Only a FragmentActivity has a lifecycle to watch; for any other context, release must be
   * called by the owner, or the forever-observer added in the constructor stays attached.
   */
  private void observeActivityLifecycle(Context context) {
    if (!(context instanceof FragmentActivity)) {
      return;
    }
    final FragmentActivity  activity = (FragmentActivity)context;
    lifecycleObserver = new DefaultLifecycleObserver() {
      @Override
      public void onDestroy(LifecycleOwner provider) {
        // This gets called when the activity is destroyed
        // We no longer need to observe it and we should unbind our callbacks
        Log.d("google-iab", "Activity is destroyed, start to release resource.");
        // The observer removes itself before release so the destroyed activity does not keep this
        // object reachable.
        activity.getLifecycle().removeObserver(lifecycleObserver);
        lifecycleObserver = null;
        GoogleBillingPayment.this.release();
      }
    };

    activity.getLifecycle().addObserver(lifecycleObserver);
  }

  @Override
  public String getChannelName(Context context) {
    return context.getResources().getString(R.string.pay_channel_google);
  }

  @Override
  public int getChannelType() {
    return ChannelType.GOOGLE;
  }

  /**
   * Response code 0 is the only success; code 3 resolves the connection to false without an error,
   * so connectWithTimeout reports "Disconnected"; any other code faults it with the code and debug
   * message.
   */
  public void onBillingSetupFinished(BillingResult billingResult) {
    int responseCode = billingResult.getResponseCode();
    if (responseCode == 0) {
      Log.d("google-iab", "onBillingSetupFinished successfully");
      setConnectionResult(true, null);
    } else if (responseCode == 3) {
      Log.d("google-iab", billingResult.getDebugMessage());
      setConnectionResult(false, null);
    } else {
      Log.d("google-iab", billingResult.getDebugMessage());
      setConnectionResult(false, new Exception(responseCode + ": " + billingResult.getDebugMessage()));
    }
  }

  public void onBillingDisconnected() {
    Log.d("google-iab", "onBillingServiceDisconnected, reconnecting");
  }

  /**
   * Reuses a connection task that is still pending, so concurrent callers wait on the same one. A
   * new task resolves to TRUE at once when the setup-state LiveData already holds a code-0 result;
   * otherwise it waits for setConnectionResult.
   */
  private Task connectToPlayBillingService() {
    Log.d("google-iab", "connectToPlayBillingService");
    if (connectionTask == null ||
        connectionTask.getTask().isCompleted()) {
      connectionTask = new TaskCompletionSource();

      // Sub-case 1: service is already connected
      final BillingResult  resp = (BillingResult) billingHelper.getSetupState().getValue();
      if (resp != null && resp.getResponseCode() == 0 ) {
        connectionTask.setResult(Boolean.TRUE);
        return connectionTask.getTask();
      }
    } else {
      return connectionTask.getTask();
    }
    return connectionTask.getTask();
  }

  /**
   * The result is TRUE only if the connection task finished first with TRUE. A faulted connection
   * rethrows its error, a cancelled one throws CancellationException, and a false result throws
   * "Disconnected".
   */
  private Task connectWithTimeout() {
    final CancellationTokenSource cancellationSource = new CancellationTokenSource();

    Task timeoutTask = PaymentHelper.timeout(10, TimeUnit.SECONDS, cancellationSource);
    Task connectTask = connectToPlayBillingService();
    Task firstFinished = Task.whenAny(Arrays.<Task<?>>asList(timeoutTask, connectTask));

    return firstFinished.continueWith(new Continuation() {
      @Override
      public Boolean then(Task whenAnyTask) throws Exception {
        // whenAny yields whichever inner task finished first, either the timeout or the
        // connection.
        Task task = (Task)whenAnyTask.getResult();
        // Cancels the timer so it does not keep running once a winner is known.
        cancellationSource.cancel();

        if (task.isFaulted()) {
          Log.d("google-iab", "Failed to build connection: " + task.getError());
          throw task.getError();
        }
        if (task.isCancelled()) {
          Log.d("google-iab", "Cancelled");
          throw new CancellationException();
        }
        if (!((Boolean) task.getResult())) {
          throw new Exception("Disconnected");
        }

        return Boolean.TRUE;
      }
    }, Task.UI_THREAD_EXECUTOR);
  }

  /**
   * Picks the product type with checkSubscriptionAvailable, then queries exactly this one id; the
   * task faults unless the query returns exactly one detail that ProductItem.create can wrap.
   */
  private Task querySkuDetails(final String productId) {
    return checkSubscriptionAvailable(productId).onSuccessTask(new Continuation<Boolean, Task<ProductItem>>() {
      @Override
      public Task<ProductItem> then(Task<Boolean> task) throws Exception {
        TaskCompletionSource<ProductItem> completion = new TaskCompletionSource<ProductItem>();
        String type;
        if (!task.isFaulted() && !task.isCancelled() && task.getResult()) {
          type = "subs";
        } else {
          type = "inapp";
        }
        boolean success =
            billingHelper.querySkuDetailsAsync(Collections.singletonList(productId), type, (billingResult, queryResult) -> {
              int responseCode = billingResult.getResponseCode();
              List skuDetailsList = queryResult.getProductDetailsList();
              Log.w("google-iab", "querySkuDetailsAsync, responseCode = " + responseCode + ", skuDetailsList = " + skuDetailsList);

              // Process the result.

              if (responseCode == 0) {
                // Zero or several details for a single id are both treated as not found.
                if (skuDetailsList.size() != 1) {
                  Log.e("google-iab", billingResult.getDebugMessage());
                  completion.setError(new IllegalArgumentException("SkuDetails is not found, with Id: " + productId));
                  return;
                }

                ProductItem productItem = ProductItem.create((ProductDetails) skuDetailsList.get(0));
                if (productItem != null) {
                  completion.setResult(productItem);
                } else {
                  completion.trySetError(new IllegalStateException("invalid product details type"));
                }
              } else {
                completion.setError(new IllegalStateException("query skuDetails by id failed => " + responseCode + "\n" + billingResult.getDebugMessage()));
              }
            });
        // When the query cannot be started, the callback is not relied on and the task faults here
        // instead.
        if (!success) {
          completion.setError(new IllegalStateException("query skuDetails by id failed."));
        }
        return completion.getTask();
      }
    });
  }

  /**
   * Never faults: the test ids give FALSE, a denomination on the channel supplies its own value,
   * and otherwise a "subs" query decides. For example, an id missing from the channel whose subs
   * query returns no matching detail yields FALSE, so querySkuDetails then queries it as "inapp".
   */
  private Task checkSubscriptionAvailable(String productId) {

    GGPayment.PaymentChannel channel = getChannel();

    if ("9999".equals(productId) || "android.test.purchased".equals(productId)) {
      return Task.forResult(Boolean.FALSE);
    }

    if (channel != null) {
      GGPayment.Denomination denominationWithId = channel.findDenomination(productId);
      if (denominationWithId != null) {
        return Task.forResult(denominationWithId.getValue());
      }
    }
    return queryProductDetails("subs", Collections.singletonList(productId))
        .continueWith(new Continuation<ProductDetailsResult, Boolean>() {
          @Override
          public Boolean then(Task<ProductDetailsResult> task) throws Exception {
            // queryProductDetails reports failures inside its result rather than faulting, so
            // every failure path here maps to FALSE.
            if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
              return Boolean.FALSE;
            }

            for (ProductDetails detail : (List<ProductDetails>) task.getResult().getProductDetails()) {
              if (productId.equals(detail.getProductId())) {
                return Boolean.TRUE;
              }
            }
            return Boolean.FALSE;
          }
        });
  }

  /**
   * Resolves to TRUE when the billing flow was launched, FALSE when the launcher returned no
   * result or a non-zero code, and faults for an empty id, a currency mismatch, a missing or
   * invalid session token, or a failed eligibility check.
   */
  private Task launchBillingFlow(final Activity activity, String productId, final PaymentSession session) {
    Log.d("google-iab", "launchBillingFlow, productId = " + productId);

    if (TextUtils.isEmpty(productId)) {
      TaskCompletionSource<Boolean> completion = new TaskCompletionSource<>();
      completion.setError(new IllegalArgumentException("invalid productId"));
      return completion.getTask();
    }

    // The id "9999" is swapped for the test product id before the lookup.
    if (productId.equals("9999")) {
      productId = "android.test.purchased";
    }

    final String userId = session.getPaymentRequest().getUserId();
    final String itemId = session.getPaymentRequest().getItemId();
    final Integer userQuantity = session.getPaymentRequest().getQuantity();
    final String priceCode = session.getPriceInfo().priceCode;

    return querySkuDetails(productId)
        .onSuccessTask(new Continuation<ProductItem, Task<ProductItem>>() {
          @Override
          public Task<ProductItem> then(Task<ProductItem> task) throws Exception {
            ProductItem productItem = task.getResult();
            // A non-empty priceCode must equal the product's currency code exactly; an empty
            // priceCode skips the check.
            if (!TextUtils.isEmpty(priceCode) && !TextUtils.equals(productItem.getCurrencyCode(), priceCode)) {
              throw new IllegalArgumentException("Invalid purchase, detect incorrect currency ");
            }

            Session s = Session.getCurrent();
            if (s == null) {
              throw new RegistrationException(
                  PaymentResultType.GOP_ERROR_TOKEN);
            }

            AccessTokenHolder tokenHolder = s.getTokenHolder();
            if (tokenHolder == null || !tokenHolder.isValid()) {
              throw new RegistrationException(
                  PaymentResultType.GOP_ERROR_TOKEN);
            }

            // Without a user id, the server eligibility check is skipped and the product goes
            // straight to launch.
            if (TextUtils.isEmpty(userId)) {
              return Task.forResult(productItem);
            }

            return PaymentNetworkService.checkPaymentEligibility(
                tokenHolder,
                userId,
                productItem, session, userQuantity
            ).onSuccess(new Continuation<PaymentEligibility, ProductItem>() {
              @Override
              public ProductItem then(Task<PaymentEligibility> t) throws Exception {
                PaymentEligibility eligibility = t.getResult();

                // A server error code is mapped to a result type and ends the chain before
                // eligibility is read.
                if (eligibility.hasError()) {
                  PaymentResultType code = PaymentResultType.fromCode(eligibility.getErrorCode());
                  throw new RegistrationException(code);
                }

                SdkLogger.info("payment eligibility result {eligible: " + eligibility.eligible
                    + ", code:" + eligibility.getCode() + ", reason:" + eligibility.reason + "}");

                // A refusal stores the reason and the local-currency limits on the session as
                // strings, so callers can show them after the chain faults. A "local_currency_ban"
                // reason gives GOP_RESTRICTED_CURRENCY; every other reason gives
                // GOP_TOPUP_EXCEEDED.
                if (!eligibility.eligible) {
                  SdkLogger.info("payment eligibility result {eligible: " + eligibility.eligible
                      + ", code:" + eligibility.getCode() + ", reason:" + eligibility.reason + "}");

                  session.setReason(eligibility.reason);
                  session.putExtra("local_currency_code", eligibility.localCurrencyCode);
                  session.putExtra("total_limit_in_local_currency", "" + eligibility.totalLimitInLocalCurrency);
                  session.putExtra(
                      "remaining_amount_in_local_currency",
                      "" + eligibility.remainingAmountInLocalCurrency);

                  if ("local_currency_ban".equals(eligibility.reason)) {
                    throw new RegistrationException(
                        PaymentResultType.GOP_RESTRICTED_CURRENCY);
                  }

                  throw new RegistrationException(
                      PaymentResultType.GOP_TOPUP_EXCEEDED);
                }
                return productItem;
              }
            });

          }
        })
        .onSuccess(new Continuation<ProductItem, Boolean>() {
          @Override
          public Boolean then(Task<ProductItem> task) {
            ProductItem productItem = task.getResult();

            // the account id sent to billing is a hash of the open id and the package name, the hash
            // PurchaseManager checks a returning purchase against
            String originalAccountId = Session.getCurrent().getOpenId() + context.getPackageName();
            // This local value shadows the accountId field and does not update it, so handler
            // registration keeps the session account id.
            String accountId = HashHelper.hash(originalAccountId);

            // The product is cached under the hashed account id, with the user and item ids,
            // before the flow starts.
            ProductCache.put(accountId, userId, itemId, productItem);

            // Joins the pair with '#': merchantId 12 and merchantKey 34 give "12#34", and if both
            // are null the string becomes "null#null".
            String pendingTransactionToken = merchantId + "#" + merchantKey;
            if (SdkConfig.getEnvironment() == SdkConfig.Environment.TEST) {
              Log.d("google-iab", "Original key: " + originalAccountId + ", Account ID: " + accountId);
            }

            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder();
            productDetailsParamsBuilder.setProductDetails(productItem.getDetails());

            // A subscription also needs the offer token of its base offer; in-app products are
            // sent without one.
            if (productItem instanceof SubscriptionProduct) {
              productDetailsParamsBuilder.setOfferToken(((SubscriptionProduct) productItem).getBaseOffer().getOfferToken2());
            }

            BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsBuilder.build();

            BillingFlowParams.Builder billingFlowBuilder =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(pendingTransactionToken)
                    .setIsOfferPersonalized(session.getPaymentRequest().isOfferPersonalized());


            BillingResult res =
                billingHelper.launchBillingFlow(activity, billingFlowBuilder.build()
            );

            if (res != null && res.getResponseCode() == 0) {
              return Boolean.TRUE;
            } else {
              if (res != null) {
                Log.w("google-iab", "onSkuDetailsResponse, res.getResponseCode() = " + res.getResponseCode());
              }
              return Boolean.FALSE;
            }
          }
        });
  }

  @Override
  void release() {
    Log.d("google-iab", "onDestroy");
    if (connectionTask != null) {
      connectionTask.trySetCancelled();
    }
    if (purchaseTask != null) {
      purchaseTask.trySetCancelled();
      if (merchantId != null && merchantKey != null) {
        billingHelper.removeHandler(accountId, context.getPackageName(), merchantId, merchantKey);
      }
    }

    billingHelper.getSetupState().removeObserver(setupStateObserver);
  }

  @Override
  Task purchase(final Activity activity, final PaymentSession session, final String productId) {
    if (purchaseTask != null && !purchaseTask.getTask().isCompleted()) {
      return purchaseTask.getTask();
    }

    purchaseTask = new TaskCompletionSource<Boolean>();

    // The new task is assigned before this check, so the rejection replaces any completed previous
    // task.
    if (!TextUtils.isEmpty(pendingProductId)) {
      purchaseTask.setError(new Exception("Processing another product."));
      return purchaseTask.getTask();
    }

    // save the pending transaction id
    if (merchantId != null && merchantKey != null) {
      Session s = Session.getCurrent();
      accountId = s == null ? null : s.getAccountId();
      billingHelper.addHandler(accountId, context.getPackageName(), merchantId, merchantKey, this);
    }

    // Must be set before the flow starts, because handleConsumeResults matches incoming purchases
    // against it.
    this.pendingProductId = productId;

    Task connect = connectWithTimeout();
    return connect.onSuccessTask(new Continuation() {
      @Override
      public Task then(Task task) {
        return launchBillingFlow(activity, productId, session);
      }
    }, Task.UI_THREAD_EXECUTOR).continueWithTask(new Continuation<Boolean, Task>() {
      @Override
      public Task then(Task<Boolean> task) {
        // A FALSE launch faults nothing, so task.getError() is null in that case.
        boolean failed = task.isFaulted() || task.isCancelled() || !task.getResult();
        if (failed) {
          purchaseTask.trySetError(task.getError());
          if (merchantId != null && merchantKey != null) {
            billingHelper.removeHandler(accountId, context.getPackageName(), merchantId, merchantKey);
          }
        }
        // On success the launch result is not returned; callers get purchaseTask, which settles
        // only when the purchase result arrives.
        return purchaseTask.getTask();
      }
    }, Task.UI_THREAD_EXECUTOR);
  }

  Task connectBilling() {
    return connectAndSync(false);
  }

  /**
   * Connects, then asks billingHelper to refresh purchases, forcing the refresh when forceRefresh
   * is true; connectBilling passes false.
   */
  Task connectAndSync(final boolean forceRefresh) {
    return connectWithTimeout()
        .onSuccessTask(new Continuation<Boolean, Task<Boolean>>() {
          @Override
          public Task<Boolean> then(Task<Boolean> task) {
            return billingHelper.refreshPurchases(forceRefresh);
          }
        });
  }

  Task restorePurchases() {
    // connect to PlayBilling Service first
    return connectWithTimeout()
        .onSuccessTask(new Continuation<Boolean, Task<Boolean>>() {
          @Override
          public Task<Boolean> then(Task<Boolean> task) {
            return billingHelper.restorePurchases();
          }
        });
  }

  /**
   * Starts at most two queries, one per non-empty list, and merges them. With both lists null or
   * empty it returns an empty result, and if the combined task fails the caller also gets an empty
   * result rather than an error.
   */
  Task queryAllProductDetails(final List inAppList, final List subsList) {
    return connectWithTimeout()
        .onSuccessTask(new Continuation<Boolean, Task<ProductDetailsResult>>() {
          @Override
          public Task<ProductDetailsResult> then(Task<Boolean> t) {
            final List<Task<ProductDetailsResult>> tasks = new ArrayList<>(2);
            if (inAppList != null && !inAppList.isEmpty()) {
              tasks.add(queryProductDetails("inapp", inAppList));
            }
            if (subsList != null && !subsList.isEmpty()) {
              tasks.add(queryProductDetails("subs", subsList));
            }

            if (tasks.isEmpty()) {
              return Task.forResult(new ProductDetailsResult());
            }

            return Task.whenAllResult(tasks).continueWith(new Continuation<List<ProductDetailsResult>, ProductDetailsResult>() {
              @Override
              public ProductDetailsResult then(Task<List<ProductDetailsResult>> task) throws Exception {
                ProductDetailsResult details = new ProductDetailsResult();

                if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                  Log.e("google-iab", "Product details task failed", task.getError());
                  return details;
                }

                // merge all task's result into single one
                for (ProductDetailsResult t : task.getResult()) {
                  details.merge(t);
                }
                return details;
              }
            });
          }
        });
  }

  /**
   * Settles purchaseTask with a failure JsonResult, not a task error, so callers see a successful
   * task carrying the error code. It returns true only when a purchase task exists and the
   * merchant pair is set.
   */
  public boolean setPurchaseError(String errorMsg, PaymentResultType code) {
    if (purchaseTask != null) {
      // Only logs; trySetResult below leaves an already completed task unchanged.
      if (purchaseTask.getTask().isCompleted()) {
        Log.w("google-iab", "Wrong state.");
      }

      purchaseTask.trySetResult(JsonResult.failure(code, errorMsg));
      if (merchantId != null && merchantKey != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * A connection result that arrives while no task is pending goes into a fresh task.
   * connectToPlayBillingService replaces that task once it is complete, so a stored result is not
   * handed to a later caller.
   */
  private void setConnectionResult(boolean result, Exception error) {
    if (connectionTask == null || connectionTask.getTask().isCompleted()) {
      connectionTask = new TaskCompletionSource<>();
    }
    if (error != null) {
      boolean r = connectionTask.trySetError(error);
      if (!r) {
        SdkLogger.warn("setConnectionResult: trySetError failed: %s", error.getMessage());
      }
    } else {
      boolean r = connectionTask.trySetResult(result);
      if (!r) {
        SdkLogger.warn("setConnectionResult: trySetResult failed: %b", result);
      }
    }
  }

  /**
   * The returned task always completes with a result and never faults. A failed response, a
   * processing exception, a query that cannot start, or a thrown call all mark the type as failed
   * instead.
   */
  private Task queryProductDetails(final String type, final List productIds) {
    final TaskCompletionSource<ProductDetailsResult> completion = new TaskCompletionSource<>();
    try {
      boolean started = billingHelper.querySkuDetailsAsync(productIds, type, (billingResult, queryProductDetailsResult) -> {
        ProductDetailsResult result = new ProductDetailsResult();
        try {
          int responseCode = billingResult.getResponseCode();
          if (responseCode == 0) {
            if (queryProductDetailsResult != null) {
              result.addProductDetails(queryProductDetailsResult.getProductDetailsList());

              // Check for items that were not returned because
              // they were not found or that were not available
              // to purchase for some other reason.
              List<UnfetchedProduct> unfetchedProducts =
                  queryProductDetailsResult.getUnfetchedProductList();
              if (unfetchedProducts != null) {
                for (UnfetchedProduct unfetchedProduct : unfetchedProducts) {
                  int statusCode = unfetchedProduct.getStatusCode();
                  // Each unfetched product's status is recorded by id; isUnavailable later treats
                  // status 4 as unavailable, and only other statuses are logged here.
                  result.putStatusCode(unfetchedProduct.getProductId(), statusCode);

                  if (statusCode != 4) {
                    Log.w("google-iab", "Product was not fetched. productId=" + unfetchedProduct.getProductId() + ", type=" + type + ", statusCode=" + statusCode);
                  }
                }
              }
            } else {
              Log.w("google-iab", "queryProductDetailsAsync returned an empty result. type=" + type);
            }
          } else {
            result.markFailed(type);
            Log.e("google-iab", responseCode + ": " + billingResult.getDebugMessage());
          }
        } catch (Exception e) {
          result.markFailed(type);
          Log.e("google-iab", "Product details response could not be processed. type=" + type, e);
        }

        // trySetResult guards against the callback completing the task after one of the fallback
        // paths already did.
        if (!completion.trySetResult(result)) {
          SdkLogger.warn("onSkuDetailsResponse: trySetResult failed. type=%s", type);
        }
      });

      if (!started) {
        ProductDetailsResult result = new ProductDetailsResult();
        result.markFailed(type);
        Log.e("google-iab", "queryProductDetailsAsync could not start. type=" + type);
        completion.trySetResult(result);
      }
    } catch (Exception e) {
      ProductDetailsResult result = new ProductDetailsResult();
      result.markFailed(type);
      Log.e("google-iab", "queryProductDetailsAsync threw an exception. type=" + type, e);
      completion.trySetResult(result);
    }

    return completion.getTask();
  }

  /**
   * Collects product details, per-id statuses for products that were not fetched, and the product
   * types whose whole query failed.
   */
  static final class ProductDetailsResult {
    private final List productDetails = new ArrayList();
    private final Map statusCodes = new HashMap();
    private final Set failedTypes = new HashSet();

    void markFailed(String type) {
      failedTypes.add(type);
    }

    void addProductDetails(List list) {
      if (list != null) {
        this.productDetails.addAll(list);
      }
    }

    void putStatusCode(String productId, int statusCode) {
      statusCodes.put(productId, statusCode);
    }

    List getProductDetails() {
      return productDetails;
    }

    /**
     * Combines lists and sets; for a product id present in both results, the other result's status
     * code overwrites this one's.
     */
    void merge(ProductDetailsResult other) {
      productDetails.addAll(other.productDetails);
      statusCodes.putAll(other.statusCodes);
      failedTypes.addAll(other.failedTypes);
    }

    /**
     * True if the whole query for the type failed, or if the product came back unfetched with
     * status 4; a product with no recorded status is available unless its type failed.
     */
    boolean isUnavailable(String productId, String type) {
      Integer statusCode = (Integer) statusCodes.get(productId);
      return failedTypes.contains(type)
          || (statusCode != null
              && statusCode == 4);
    }
  }

  /**
   * Only the first purchase whose first product matches pendingProductId is handled; the others
   * are skipped. If nothing matches, including an empty list, the purchase task is settled with an
   * empty general error.
   */
  public boolean handleConsumeResults(List results) {
    for (Object result : results) {
      ConsumeResult consumeResult = (ConsumeResult) result;
      com.android.billingclient.api.Purchase purchase = consumeResult.purchase;
      CommitResp orderInfo = consumeResult.commitResp;

      String productId = (String) purchase.getProducts().get(0);

      boolean isExpectedHandle = productId.equals(pendingProductId);
      // A pending "9999" also matches the test product id it was swapped for at launch.
      isExpectedHandle |=
          "android.test.purchased".equals(purchase.getProducts().get(0)) && "9999".equals(pendingProductId);

      if (isExpectedHandle) {
        // Cleared before the outcome is known, so every branch below frees the slot for the next
        // purchase.
        pendingProductId = null;
        // The checks run in order: subscription binding, pending transaction, any other server
        // error, then success with a check of the purchase state; a null response falls through to
        // "Failed to commit".
        if (orderInfo != null
            && ResultCode.ERR_SUBS_BINDING.getCode() == orderInfo.getResultCode()) {
          return setPurchaseError(orderInfo.getMessage(), PaymentResultType.PAYMENT_ERROR_SUBSCRIPTION_BINDING);
        } else if (orderInfo != null
            && ResultCode.PENDING_TRANSACTION.getCode() == orderInfo.getResultCode()) {
          return setPurchaseError(orderInfo.getMessage(), PaymentResultType.PAYMENT_ERROR_PENDING_TRANSACTION);
        } else if (orderInfo != null && orderInfo.hasError()) {
          // direct payment failed with some error code, show error
          return setPurchaseError(
              TextUtils.isEmpty(orderInfo.getErrorMessage())
                  ? orderInfo.getMessage()
                  : orderInfo.getErrorMessage(),
              PaymentResultType.fromCode(orderInfo.getErrorCode()));
        } else if (orderInfo != null && orderInfo.isSuccess()) {
          // A committed purchase still in state 2 is reported as pending, and any state other than
          // 1 as a general error.
          if (purchase.getPurchaseState() == 2) {
            return setPurchaseError(
                "Pending transaction", PaymentResultType.PAYMENT_ERROR_PENDING_TRANSACTION);
          } else if (purchase.getPurchaseState() != 1) {
            return setPurchaseError("Purchase state is incorrect.", PaymentResultType.PAYMENT_GENERAL_ERROR);
          }

          // get an order id
          return buildPurchaseResult(purchase, orderInfo);
        } else {
          return setPurchaseError(
              (orderInfo == null) ? "Failed to commit" : orderInfo.getMessage(), PaymentResultType.PAYMENT_GENERAL_ERROR);
        }
      }
    }

    return setPurchaseError("", PaymentResultType.PAYMENT_GENERAL_ERROR);
  }

  /**
   * Builds the success payload from the commit response. When the server transaction id is empty,
   * the Play order id is used as txn_id, and the extras become the map in the successful
   * JsonResult.
   */
  private boolean buildPurchaseResult(Purchase purchase, CommitResp resp) {
    Intent data = new Intent();

    data.putExtra("app_point_amount", resp.getAppPointAmount());

    String txnId = resp.getTransactionId();
    if (TextUtils.isEmpty(txnId)) {
      data.putExtra("txn_id", purchase.getOrderId());
    } else {
      data.putExtra("txn_id", txnId);
    }
    data.putExtra("item_name", resp.getItemName());
    data.putExtra("rebate_card_id", resp.getRebateCardId());
    data.putExtra("remaining_days", resp.getRemainingDays());
    data.putExtra("quantity", purchase.getQuantity());

    if (purchaseTask != null) {
      purchaseTask.trySetResult(JsonResult.success(PaymentHelper.toMap(data.getExtras())));

      if (merchantId != null && merchantKey != null) {

        return true;
      }
    }

    return false;
  }

  GoogleBillingPayment(Context context) {
    this(context, null, null);
  }

  /**
   * The PurchaseManager is taken from the application context, so every instance shares it. The
   * forever-observer registered here stays attached until release removes it.
   */
  GoogleBillingPayment(Context context, Integer merchantId, Integer merchantKey) {
    this.context = context;
    this.merchantId = merchantId;
    this.merchantKey = merchantKey;

    billingHelper = PurchaseManager.getInstance((Application) context.getApplicationContext());

    setupStateObserver = new Observer<BillingResult>() {
      @Override
      public void onChanged(BillingResult result) {
        if (result == null) {
          return;
        }

        // Code -1 goes to onBillingDisconnected and leaves connectionTask untouched; every other
        // non-null result settles it.
        if (result.getResponseCode() == -1) {
          onBillingDisconnected();
          return;
        }

        onBillingSetupFinished(result);
      }
    };
    billingHelper.getSetupState().observeForever(setupStateObserver);

    // check lifecycle information
    observeActivityLifecycle(context);

    // prepare merchant id if required
    if (merchantId != null && merchantKey != null) {
      Session s = Session.getCurrent();
      accountId = s == null ? null : s.getAccountId();

      billingHelper.updateUserInfo(accountId, merchantId, merchantKey);
    }
  }

  private static final long serialVersionUID = 6154860243536974973L;
}
