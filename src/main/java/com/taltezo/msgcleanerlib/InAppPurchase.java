/*
 * Tracks one in-app product that unlocks the full version, using the Google Play Billing library.
 * init builds the client and connects. A successful setup queries the product details, then either
 * refreshes purchase history (when the last check is over a week old) or queries current
 * purchases. Purchase lists from queries and from purchase updates go through handlePurchases,
 * which writes the full-version flag to AppSettings and notifies the listener. Failed setups and
 * disconnects notify the listener and schedule a reconnect on the main looper with a doubling
 * delay. The callbacks share the connection flag, the retry counters and the stored product
 * details.
 */
package com.taltezo.msgcleanerlib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.taltezo.msgcleanerlib.logging.SafeLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the billing client and the connection state for one instance; init must be called before
 * any other method, because the callbacks use appContext and inAppPurchaseListener without null
 * checks.
 */
public final class InAppPurchase {
   /**
    * Stays null if building the client in init throws; connect, loadSkuAndPurchases,
    * acknowledgePurchase and buy then do nothing.
    */
   private BillingClient billingClient;
   /**
    * The first product returned by the last successful details query; null until then.
    */
   private SkuDetails skuDetails;
   public Context appContext;
   /**
    * Counts consecutive setup failures and disconnects. It is reset to zero only by a successful
    * setup, and it stops scheduleReconnect after ten.
    */
   private int reconnectAttempts;
   /**
    * Set once a history query has been started, so an already-owned result in onPurchasesUpdated
    * triggers at most one history query per instance.
    */
   private boolean historyQueried;
   public String fullVersionSku;
   public InAppPurchase.InAppPurchaseListener inAppPurchaseListener;
   /**
    * True only between a successful setup and the next failure or disconnect; acknowledgePurchase
    * and buy check it.
    */
   private boolean isServiceConnected;
   private boolean isConnecting;
   /**
    * Five minutes, in milliseconds (5 × 60 × 1000 = 300000).
    */
   private long initialReconnectDelay = 5 * 60 * 1000L;
   /**
    * Cap for the backoff: one hour, 3600000 ms.
    */
   private long maxReconnectDelay = 60 * 60 * 1000L;
   /**
    * The delay is doubled before each reconnect is scheduled, so the first retry waits 10 minutes,
    * not 5.
    */
   private long reconnectDelay = this.initialReconnectDelay;

   public final void init(Context appContext, InAppPurchase.InAppPurchaseListener inAppPurchaseListener) {
      this.appContext = appContext;
      this.inAppPurchaseListener = inAppPurchaseListener;
      // The product id is read from resources, so every query and purchase check here is limited
      // to this single id.
      String sku = appContext.getString(R.string.full_version_sku);
      this.fullVersionSku = sku;

      try {
         BillingClient.Builder builder = BillingClient.newBuilder(appContext);
         // Pending purchases must be enabled for state 2 purchases to reach handlePurchase.
         builder.enablePendingPurchases();
         builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
               // Purchase results, including those started by buy, arrive here rather than as a
               // return value of launchBillingFlow.
               InAppPurchase.this.onPurchasesUpdated(billingResult, purchases);
            }
         });
         this.billingClient = builder.build();
         // Connection is asynchronous; the results arrive in onBillingSetupFinished or
         // onBillingServiceDisconnected.
         this.connect();
      } catch (Throwable e) {
         SafeLogger.INSTANCE.logError("InAppPurchase.init", e, "unable to init InAppPurchase");
      }

   }

   /**
    * Starts an asynchronous connection unless isConnecting is set or no client exists. It is also
    * the Runnable target of scheduleReconnect.
    */
   private final void connect() {
      if (!this.isConnecting) {
         if (this.billingClient == null) {
            return;
         }

         try {
            SafeLogger.INSTANCE.log("InAppPurchase.connect", "begin to connect to billingClient", new Object[0]);
            BillingClient client = this.billingClient;
            if (client != null) {
               BillingClientStateListener stateListener = new BillingClientStateListener() {
                  @Override
                  public void onBillingSetupFinished(BillingResult billingResult) {
                     InAppPurchase.this.onBillingSetupFinished(billingResult);
                  }

                  @Override
                  public void onBillingServiceDisconnected() {
                     InAppPurchase.this.onBillingServiceDisconnected();
                  }
               };
               client.startConnection(stateListener);
            }
         } catch (Throwable e) {
            SafeLogger.INSTANCE.logError("InAppPurchase.connect", e, "unable to connect InAppPurchase");
         }
      }

   }

   /**
    * Response code 0 means OK. Success resets the retry counters and loads data, and failure backs
    * off and retries.
    */
   public final void onBillingSetupFinished(BillingResult billingResult) {
      SafeLogger.INSTANCE.log("InAppPurchase.onBillingSetupFinished", "connect to billingClient is finishing with result: " + this.formatBillingResult(billingResult), new Object[0]);
      if (billingResult.getResponseCode() == 0) {
         this.reconnectAttempts = 0;
         this.reconnectDelay = this.initialReconnectDelay;
         this.isServiceConnected = true;
         // Product details and purchases are only requested after the service reports it is ready.
         this.loadSkuAndPurchases();
      } else {
         SafeLogger.INSTANCE.logWarning("InAppPurchase.onBillingSetupFinished", null, "connection didn't established, " + this.formatBillingResult(billingResult));
         // Example of the backoff: starting from 300000 ms, successive failures give delays of
         // 600000, 1200000, 2400000 and then 3600000 ms, where the cap holds.
         ++this.reconnectAttempts;
         // Back off exponentially, capped at the maximum delay
         this.reconnectDelay = Math.min(this.reconnectDelay * 2, this.maxReconnectDelay);
         this.isServiceConnected = false;
         // The listener hears of each failure, even when no further reconnect will be scheduled.
         this.inAppPurchaseListener.onBillingUnavailable();
         this.scheduleReconnect();
      }

   }

   /**
    * Follows the same backoff path as a failed setup, so a disconnect after a working connection
    * also lengthens the next delay.
    */
   public final void onBillingServiceDisconnected() {
      SafeLogger.INSTANCE.log("InAppPurchase.onBillingServiceDisconnected", "connect to billingClient is disconnected", new Object[0]);
      ++this.reconnectAttempts;
      this.reconnectDelay = Math.min(this.reconnectDelay * 2, this.maxReconnectDelay);
      this.isServiceConnected = false;
      this.inAppPurchaseListener.onBillingUnavailable();
      this.scheduleReconnect();
   }

   /**
    * Two independent requests follow. The details query reports asynchronously to
    * onSkuDetailsResponse, and the purchase check is chosen by the stored last-check date.
    */
   private final void loadSkuAndPurchases() {
      if (this.isServiceConnected) {
         if (this.billingClient != null) {
            try {
               ArrayList<String> skuList = new ArrayList<>();
               skuList.add(this.fullVersionSku);
               SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
               params.setSkusList(skuList);
               // "inapp" selects one-time products, not subscriptions.
               params.setType("inapp");
               SafeLogger.INSTANCE.log("InAppPurchase.querySkus", "begin to querySkuDetailsAsync", new Object[0]);
               BillingClient client = this.billingClient;
               if (client != null) {
                  SkuDetailsResponseListener responseListener = new SkuDetailsResponseListener() {
                     @Override
                     public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        InAppPurchase.this.onSkuDetailsResponse(billingResult, skuDetailsList);
                     }
                  };
                  client.querySkuDetailsAsync(params.build(), responseListener);
               }
            } catch (Throwable e) {
               SafeLogger.INSTANCE.logError("InAppPurchase.querySkus", e, "unable to query SKUs");
            }

            // A missing date falls back to 0, which is always older than a week, so the first run
            // reads history.
            Long lastCheckDate = new AppSettings(this.appContext).getLastPurchaseCheckDate().getOr(0L);
            SafeLogger.INSTANCE.log("InAppPurchase.querySkus", "Purchase last check date: " + lastCheckDate, new Object[0]);
            // The purchase history is re-read when the last check is older than a week
            if (lastCheckDate < (new Date()).getTime() - 7L * 24 * 60 * 60 * 1000) {
               this.queryPurchaseHistory();
            } else {
               this.queryPurchases();
            }

         }
      }
   }

   /**
    * The listener is notified only when the result is OK and at least one product came back;
    * otherwise skuDetails keeps its previous value.
    */
   public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
      SafeLogger.INSTANCE.log("InAppPurchase.onSkuDetailsResponse", "sku details are returned with result: " + this.formatBillingResult(billingResult), new Object[0]);
      SafeLogger logger = SafeLogger.INSTANCE;
      // A null list is logged as "sku count: null" instead of throwing.
      String countText = (new StringBuilder()).append("sku count: ").append(skuDetailsList != null ? skuDetailsList.size() : null).toString();
      logger.log("InAppPurchase.onSkuDetailsResponse", countText, new Object[0]);
      if (billingResult.getResponseCode() != 0) {
         return;
      }

      if (skuDetailsList != null && skuDetailsList.size() > 0) {
         for (SkuDetails sku : skuDetailsList) {
            SafeLogger skuLogger = SafeLogger.INSTANCE;
            String skuText = sku.toString();
            skuLogger.log("InAppPurchase.onSkuDetailsResponse", skuText, new Object[0]);
         }

         // Only the first entry is kept, since the query asked for the single full-version id.
         this.skuDetails = skuDetailsList.get(0);
         this.inAppPurchaseListener.onSkuDetailsReady();
      }

   }

   /**
    * Uses the synchronous queryPurchases call, which reads purchases cached by the Play Store. The
    * result is acted on only when the wrapper, its result and its list are all non-null and the
    * code is 0.
    */
   private final void queryPurchases() {
      try {
         SafeLogger.INSTANCE.log("InAppPurchase.queryPurchases", "begin to queryPurchases", new Object[0]);
         BillingClient client = this.billingClient;
         Purchase.PurchasesResult purchasesResult = client != null ? client.queryPurchases("inapp") : null;
         BillingResult result = purchasesResult != null ? purchasesResult.getBillingResult() : null;
         List<Purchase> purchases = purchasesResult != null ? purchasesResult.getPurchasesList() : null;
         if (purchasesResult != null && result != null && purchases != null && result.getResponseCode() == 0) {
            SafeLogger.INSTANCE.log("InAppPurchase.buy", "queryPurchases result: " + this.formatBillingResult(result), new Object[0]);
            SafeLogger.INSTANCE.log("InAppPurchase.buy", "purchases count: " + purchases.size() + ", " + this.formatBillingResult(result), new Object[0]);
            // An empty list still reaches handlePurchases and clears the full-version flag there.
            this.handlePurchases(purchases);
         } else {
            SafeLogger.INSTANCE.logErrorFormat("InAppPurchase.buy", null, "queryPurchases result: " + this.formatBillingResult(result), new Object[0]);
         }
      } catch (Throwable e) {
         SafeLogger.INSTANCE.logError("InAppPurchase.querySkus", e, "unable to query purchases");
      }

   }

   /**
    * Marks history as queried once the request has been started, whether or not a response ever
    * arrives.
    */
   private final void queryPurchaseHistory() {
      try {
         SafeLogger.INSTANCE.log("InAppPurchase.querySkus", "begin to queryPurchaseHistoryAsync", new Object[0]);
         BillingClient client = this.billingClient;
         if (client != null) {
            PurchaseHistoryResponseListener historyListener = new PurchaseHistoryResponseListener() {
               @Override
               public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                  InAppPurchase.this.onPurchaseHistoryResponse(billingResult, list);
               }
            };
            // The history request is made for its effect on the Play Store's cached purchases. The
            // records themselves are not read; queryPurchases follows in the response.
            client.queryPurchaseHistoryAsync("inapp", historyListener);
         }

         this.historyQueried = true;
      } catch (Throwable e) {
         SafeLogger.INSTANCE.logError("InAppPurchase.querySkus", e, "unable to queryPurchaseHistoryAsync");
      }

   }

   /**
    * Stores the check time only on success, so a failed history query is retried on the next
    * connection. Current purchases are queried in either case.
    */
   public final void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
      SafeLogger.INSTANCE.log("InAppPurchase.onPurchaseHistoryResponse", "purchase history was returned with result: " + this.formatBillingResult(billingResult), new Object[0]);
      if (billingResult.getResponseCode() == 0) {
         AppSettings settings = new AppSettings(this.appContext);
         AppSettings.SettingsEditor editor = settings.getEditor();
         Date now = new Date();
         ((AppSettings.SettingsEditor) editor.lastPurchaseCheckDateKey().put(now.getTime())).apply();
      }

      this.queryPurchases();
   }

   /**
    * Receives purchase results from the billing flow and from purchases completed outside the app.
    */
   public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
      SafeLogger logger = SafeLogger.INSTANCE;
      StringBuilder message = (new StringBuilder()).append("purchases details are returned with result: ");
      String resultText = this.formatBillingResult(billingResult);
      logger.log("InAppPurchase.onPurchasesUpdated", message.append(resultText).toString(), new Object[0]);
      logger = SafeLogger.INSTANCE;
      message = (new StringBuilder()).append("purchases count: ");
      // A null purchase list is logged as "purchases count: null".
      String countText = message.append(purchases != null ? purchases.size() : null).toString();
      logger.log("InAppPurchase.onPurchasesUpdated", countText, new Object[0]);
      // Code 0 with a list goes through the normal purchase checks; a code 0 with a null list
      // falls to the error branch.
      if (billingResult != null && billingResult.getResponseCode() == 0 && purchases != null) {
         this.handlePurchases(purchases);
      } else if (billingResult != null && billingResult.getResponseCode() == 1) {
         // The user cancelled the purchase flow: nothing to do
      } else if (billingResult != null && billingResult.getResponseCode() == 7) {
         // The item is already owned
         AppSettings settings = new AppSettings(this.appContext);
         // Code 7 means the product is already owned, so the full version is granted without
         // inspecting a purchase. The history query then refreshes the cached purchases once.
         AppSettings.SettingsEditor editor = settings.getEditor();
         ((AppSettings.SettingsEditor) editor.isFullVersionKey().put(true)).apply();
         this.inAppPurchaseListener.onFullVersionPurchased();
         if (!this.historyQueried) {
            this.queryPurchaseHistory();
         }
      } else {
         if (billingResult != null) {
            SafeLogger.INSTANCE.logErrorFormat("InAppPurchase.onPurchasesUpdated", null, this.formatBillingResult(billingResult), new Object[0]);
         }

         InAppPurchaseListener listener = this.inAppPurchaseListener;
         StringBuilder error = (new StringBuilder()).append("Error: ");
         // The message carries only the response code, for example "Error: 6", or "Error: null"
         // when the result itself is null.
         listener.onError(error.append(billingResult != null ? billingResult.getResponseCode() : null).toString());
      }

   }

   /**
    * The flag is rewritten on every call: it becomes true if any purchase matches, and false
    * otherwise, including for an empty list.
    */
   private final void handlePurchases(List<Purchase> purchases) {
      boolean isFullVersionPurchased = false;

      for (Purchase purchase : purchases) {
         SafeLogger logger = SafeLogger.INSTANCE;
         String purchaseText = purchase.toString();
         logger.log("InAppPurchase.handlePurchases", purchaseText, new Object[0]);
         // The loop goes on after a match so that every purchase is logged and every
         // unacknowledged one is acknowledged.
         if (this.handlePurchase(purchase)) {
            isFullVersionPurchased = true;
         }
      }

      if (isFullVersionPurchased) {
         AppSettings settings = new AppSettings(this.appContext);
         AppSettings.SettingsEditor editor = settings.getEditor();
         ((AppSettings.SettingsEditor) editor.isFullVersionKey().put(true)).apply();
         this.inAppPurchaseListener.onFullVersionPurchased();
         SafeLogger.INSTANCE.log("InAppPurchase.handlePurchases", "ver-1", new Object[0]);
      } else {
         AppSettings settings = new AppSettings(this.appContext);
         AppSettings.SettingsEditor editor = settings.getEditor();
         ((AppSettings.SettingsEditor) editor.isFullVersionKey().put(false)).apply();
         this.inAppPurchaseListener.onFullVersionNotPurchased();
         SafeLogger.INSTANCE.log("InAppPurchase.handlePurchases", "ver-0", new Object[0]);
      }

   }

   /**
    * Returns true only for the full-version id in state 1 (purchased), or in state 2 (pending)
    * while under 48 hours old. Other ids and states return false.
    */
   private final boolean handlePurchase(Purchase purchase) {
      if (purchase.getSku() != null && purchase.getSku().equals(this.fullVersionSku)) {
         boolean result = false;
         switch (purchase.getPurchaseState()) {
         case 1:
            // Purchased
            result = true;
            // A purchased item that is not acknowledged is acknowledged here. Because this check
            // repeats on each query, a skipped or failed acknowledgement is tried again later.
            if (!purchase.isAcknowledged()) {
               this.acknowledgePurchase(purchase);
            }

            return result;
         case 2:
            // Pending
            this.inAppPurchaseListener.onPurchasePending();
            Date now = new Date();
            // Integer division truncates: a purchase made 47.9 hours ago gives 47 and still counts
            // as purchased, while one made exactly 48 hours ago gives 48 and does not.
            long hoursSincePurchase = (now.getTime() - purchase.getPurchaseTime()) / 3600000L;
            SafeLogger.INSTANCE.log("InAppPurchase.handlePurchase", "hoursSincePurchase=" + hoursSincePurchase, new Object[0]);
            // A pending purchase unlocks the full version for up to 48 hours
            if (hoursSincePurchase < 48) {
               result = true;
            } else {
               SafeLogger.INSTANCE.logEvent("purchase_pending_outdated", String.valueOf(hoursSincePurchase));
               result = false;
            }

            return result;
         }
      }

      return false;
   }

   /**
    * Produces "code (debug message)", for example "7 (Item already owned)", or "7 ()" when the
    * message is null, and "null" for a null result.
    */
   private final String formatBillingResult(BillingResult result) {
      if (result == null) {
         return "null";
      }
      String debugMessage = result.getDebugMessage();
      return result.getResponseCode() + " (" + (debugMessage == null ? "" : debugMessage) + ')';
   }

   /**
    * Does nothing when the service is not connected. The outcome is only logged, in
    * onAcknowledgePurchaseResponse.
    */
   private final void acknowledgePurchase(Purchase purchase) {
      SafeLogger.INSTANCE.log("InAppPurchase.acknowledgePurchase", "begin to acknowledgePurchase. isServiceConnected: " + this.isServiceConnected, new Object[0]);
      if (this.isServiceConnected) {
         if (this.billingClient != null) {
            try {
               AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
               String purchaseToken = purchase.getPurchaseToken();
               acknowledgePurchaseParams.setPurchaseToken(purchaseToken);
               AcknowledgePurchaseParams params = acknowledgePurchaseParams.build();
               BillingClient client = this.billingClient;
               if (client != null) {
                  AcknowledgePurchaseResponseListener responseListener = new AcknowledgePurchaseResponseListener() {
                     @Override
                     public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        InAppPurchase.this.onAcknowledgePurchaseResponse(billingResult);
                     }
                  };
                  client.acknowledgePurchase(params, responseListener);
               }
            } catch (Throwable e) {
               SafeLogger.INSTANCE.logError("InAppPurchase.acknowledgePurchase", e, "unable to connect acknowledgePurchase");
            }

         }
      }
   }

   public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
      SafeLogger.INSTANCE.log("InAppPurchase.onAcknowledgePurchaseResponse", "acknowledgePurchase with result: " + this.formatBillingResult(billingResult), new Object[0]);
      if (billingResult.getResponseCode() != 0) {
         SafeLogger.INSTANCE.logErrorFormat("InAppPurchase.onAcknowledgePurchaseResponse", null, this.formatBillingResult(billingResult), new Object[0]);
      }

   }

   /**
    * Launches the purchase screen for the given product, which is normally the one returned by
    * getSkuDetails. When not connected it only logs; the listener gets no callback, and the
    * purchase outcome arrives in onPurchasesUpdated.
    */
   public final void buy(SkuDetails sku, Activity activity) {
      SafeLogger.INSTANCE.log("InAppPurchase.buy", "begin to buy. isServiceConnected: " + this.isServiceConnected, new Object[0]);
      if (this.isServiceConnected) {
         if (this.billingClient != null) {
            try {
               BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
               billingFlowParams.setSkuDetails(sku);
               BillingFlowParams params = billingFlowParams.build();
               BillingClient client = this.billingClient;
               BillingResult result = client != null ? client.launchBillingFlow(activity, params) : null;
               if (result != null && result.getResponseCode() == 0) {
                  SafeLogger.INSTANCE.log("InAppPurchase.buy", "launchBillingFlow result: " + this.formatBillingResult(result), new Object[0]);
               } else {
                  SafeLogger.INSTANCE.logErrorFormat("InAppPurchase.buy", null, "launchBillingFlow result: " + this.formatBillingResult(result), new Object[0]);
               }
            } catch (Throwable e) {
               SafeLogger.INSTANCE.logError("InAppPurchase.buy", e, "unable to buy");
            }

         }
      }
   }

   private final void scheduleReconnect() {
      // Attempts 1 to 10 schedule a retry; from the eleventh consecutive failure on, retrying
      // stops until something else calls connect.
      if (this.reconnectAttempts <= 10) {
         try {
            Looper mainLooper = Looper.getMainLooper();
            // Posting to the main looper runs connect on the main thread after the delay.
            Handler handler = new Handler(mainLooper);
            handler.postDelayed(new Runnable() {
               @Override
               public final void run() {
                  InAppPurchase.this.connect();
               }
            }, InAppPurchase.this.reconnectDelay);
         } catch (Throwable e) {
            SafeLogger.INSTANCE.logError("InAppPurchase.scheduleReconnect", e, "unable scheduleReconnect");
         }

      }
   }

   /**
    * Returns null until a successful details query has stored a product.
    */
   public final SkuDetails getSkuDetails() {
      return this.skuDetails;
   }

   /**
    * Callbacks that tell the caller about billing availability, product details, pending or
    * completed purchases and errors; they run on the billing library's callback thread.
    */
   public interface InAppPurchaseListener {
      void onError(String message);

      void onSkuDetailsReady();

      void onPurchasePending();

      void onFullVersionPurchased();

      void onBillingUnavailable();

      void onFullVersionNotPurchased();
   }
}
