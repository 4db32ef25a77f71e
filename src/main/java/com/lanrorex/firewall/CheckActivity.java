/*
 * Keeps the user's premium tier in the shared store and refreshes it from Google Play.
 * checkProfessional connects a BillingClient and queries one-time products and then subscriptions,
 * one after the other, into one list. It maps the highest product found to a Subscription and
 * stores it as JSON. The static getters read that value back, and onCreate caches it in
 * hasSubscription for subclasses. The stored value changes only when both queries answer OK, so a
 * failed check keeps the tier from the previous one.
 */
package com.lanrorex.firewall;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens that depend on the premium subscription. The subscription found by the last check with
 * the Play Billing library is stored under "subscription"; without one every premium feature
 * stays locked.
 */
public class CheckActivity extends BaseActivity {

    /**
     * Product ids as sold in Play; fromProducts ranks them Lifetime, then Year, then 6 months,
     * then Month.
     */
    public static final String ITEM_SKU_LIFETIME = "premium_lifetime";
    public static final String ITEM_SKU_YEAR = "premium_year";
    public static final String ITEM_SKU_6MONTH = "premium_6month";
    public static final String ITEM_SKU_MONTH = "premium_month";

    private static final String KEY_SUBSCRIPTION = "subscription";

    public enum Subscription {
        None,
        Month,
        Month6,
        Year,
        Lifetime
    }

    protected boolean hasSubscription = false;

    /**
     * getObject throws when nothing is stored, and Gson throws on malformed JSON; both end in
     * None, so a device that never finished a check has no premium. Gson writes the enum as its
     * constant name, e.g. "Year".
     */
    public static Subscription getSubscription(Context context) {
        try {
            return (Subscription) new TinyDB(context).getObject(KEY_SUBSCRIPTION, Subscription.class);
        } catch (Exception e) {
            return Subscription.None;
        }
    }

    public static boolean hasSubscription(Context context) {
        return getSubscription(context) != Subscription.None;
    }

    public static boolean isLifeTime(Context context) {
        return getSubscription(context) == Subscription.Lifetime;
    }

    /**
     * Asks the Play Billing library for the user's purchases and stores the subscription they
     * give (None when there is none). When the billing service can't be reached nothing is
     * stored. The listener, if any, is then called on the main thread with a null view.
     */
    public static void checkProfessional(Context context, final View.OnClickListener listener) {
        // The application context is used because the billing callbacks arrive later, possibly
        // after the calling screen has gone.
        final Context appContext = context.getApplicationContext();
        // Billing callbacks may come on another thread; posting done through this handler is what
        // puts the listener on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable done = () -> {
            if (listener != null)
                listener.onClick(null);
        };
        final BillingClient billingClient = BillingClient.newBuilder(appContext)
                .setListener((billingResult, purchases) -> {
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup failed: the client is closed and the listener still runs, leaving the
                // stored tier as it was.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    billingClient.endConnection();
                    handler.post(done);
                    return;
                }
                // Collects product ids from both queries; the subscription query starts only
                // inside the one-time query's callback, so the list is filled in order and read
                // once, after both have answered.
                final List<String> products = new ArrayList<>();
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (inAppResult, inAppPurchases) -> {
                            addPurchased(products, inAppPurchases);
                            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                                    (subsResult, subsPurchases) -> {
                                        addPurchased(products, subsPurchases);
                                        // Both results must be OK; e.g. one-time OK with
                                        // premium_lifetime but subscriptions failing stores
                                        // nothing, even though Lifetime is already in the list.
                                        if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                                && subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                            new TinyDB(appContext).putObject(KEY_SUBSCRIPTION, fromProducts(products));
                                        // The client is closed after each check, so every call
                                        // builds and connects a new one.
                                        billingClient.endConnection();
                                        handler.post(done);
                                    });
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Only purchases in state PURCHASED count, so pending ones add nothing; a purchase carrying
     * several product ids adds all of them.
     */
    private static void addPurchased(List<String> products, List<Purchase> purchases) {
        if (purchases == null)
            return;
        for (Purchase purchase : purchases)
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                products.addAll(purchase.getProducts());
    }

    /**
     * Picks the highest tier present, checked from Lifetime down; e.g. [premium_month,
     * premium_year] gives Year. A list with no known id gives None.
     */
    private static Subscription fromProducts(List<String> products) {
        if (products.contains(ITEM_SKU_LIFETIME))
            return Subscription.Lifetime;
        if (products.contains(ITEM_SKU_YEAR))
            return Subscription.Year;
        if (products.contains(ITEM_SKU_6MONTH))
            return Subscription.Month6;
        if (products.contains(ITEM_SKU_MONTH))
            return Subscription.Month;
        return Subscription.None;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; a check that finishes while the screen is open leaves this field
        // unchanged until the screen is created again.
        hasSubscription = hasSubscription(this);
    }
}
