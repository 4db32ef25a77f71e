/*
 * Purchase screen built on Google Play Billing. onCreate either marks every price as an error,
 * when a package check in Utility flags the device, or connects the shared billingClient. Once
 * connected, two asynchronous product queries run: one for the one-time lifetime item and one for
 * the three subscriptions. Each result is handed to showItems on the UI thread, which fills the
 * price labels, wires the buy buttons to purchaseItem and computes discount badges. Failed queries
 * go to onError, which marks the affected rows. Completed purchases come back through the
 * PurchasesUpdatedListener, which acknowledges them and records the tier in tinyDB. onDestroy
 * closes the connection.
 */
package com.lanrorex.firewall.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.lanrorex.firewall.CheckActivity;
import com.lanrorex.firewall.R;
import com.lanrorex.firewall.Utility;
import com.lanrorex.firewall.utility.CustomDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityInApp extends CheckActivity {

    private TextView mMPrice;
    private TextView mM3Price;
    private TextView mYPrice;
    private TextView mLPrice;

    /**
     * The acknowledgement result is ignored; acknowledgement is only requested from
     * onPurchasesUpdated.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };
    private BillingClient billingClient;

    /**
     * billingClient stays null when onCreate skipped initGoogle, hence the check; any exception
     * from endConnection is swallowed so teardown cannot fail.
     */
    private void deInitGoogle() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Percentage by which min is below p, e.g. p 24 and min 18 give (24 - 18) * 100 / 24 = 25. A p
     * of zero gives a non-finite result.
     */
    private double discountPercent(double p, double min) {
        return (p - min) * 100 / p;
    }

    private void initGoogle() {
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                           List<Purchase> purchases) {
                // Handles the outcome of every billing flow started by purchaseItem, including
                // purchases that complete later.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null && !purchases.isEmpty()) {
                        // Only PURCHASED entries change state; a pending purchase is skipped here,
                        // but the thank-you dialog below still shows because the list is
                        // non-empty.
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Each purchase is acknowledged once, the first time it is seen
                                // unacknowledged.
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                }

                                // When a purchase covers several products, the highest tier wins
                                // in the order lifetime, year, six months, month.
                                ArrayList<String> products = new ArrayList<>(purchase.getProducts());
                                if (products.contains(CheckActivity.ITEM_SKU_LIFETIME)) {
                                    tinyDB.putObject("subscription", CheckActivity.Subscription.Lifetime);
                                } else if (products.contains(CheckActivity.ITEM_SKU_YEAR)) {
                                    tinyDB.putObject("subscription", CheckActivity.Subscription.Year);
                                } else if (products.contains(CheckActivity.ITEM_SKU_6MONTH)) {
                                    tinyDB.putObject("subscription", CheckActivity.Subscription.Month6);
                                } else if (products.contains(CheckActivity.ITEM_SKU_MONTH)) {
                                    tinyDB.putObject("subscription", CheckActivity.Subscription.Month);
                                }
                                // Clearing the trial flag makes later showItems calls treat the
                                // free-trial offer as unavailable.
                                tinyDB.putBoolean("trial", false);

                                findViewById(R.id.areaTrial).setVisibility(View.GONE);
                                findViewById(R.id.trialDesc).setVisibility(View.GONE);
                            }
                        }

                        new CustomDialog(ActivityInApp.this)
                                .setTitle(R.string.inApp_thankYou)
                                .setMessage(R.string.inApp_applyChanges)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        // An OK result with no purchases, or an already-owned response, is handed
                        // to checkProfessional instead of storing a tier here.
                        checkProfessional(ActivityInApp.this, null);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    checkProfessional(ActivityInApp.this, null);
                }
            }
        })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection().build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The owned tier is read once at setup and captured by both query callbacks,
                    // so a purchase made while the screen is open does not change which rows show
                    // "already owned" until the screen is reopened.
                    final Subscription subscription = getSubscription(ActivityInApp.this);

                    ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    String[] productIds = {
                            ITEM_SKU_LIFETIME,
                    };
                    for (String productId : productIds) {
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                    }

                    // The product details callback can arrive on a background thread, so view
                    // updates are posted with runOnUiThread.
                    billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build(),
                            (billingResult1, queryProductDetailsResult) -> {
                                runOnUiThread(() -> {
                                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        showItems(queryProductDetailsResult.getProductDetailsList(), subscription);

                                    } else {
                                        onError(BillingClient.ProductType.INAPP);
                                    }
                                });
                            }
                    );

                    // The subscription products go in a second query because Play Billing takes
                    // one product type per query. A failure here marks only the three subscription
                    // rows.
                    productList = new ArrayList<>();
                    String[] productIds2 = {
                            ITEM_SKU_MONTH,
                            ITEM_SKU_6MONTH,
                            ITEM_SKU_YEAR,
                    };
                    for (String productId : productIds2) {
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());
                    }

                    billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build(),
                            (billingResult1, queryProductDetailsResult) -> {
                                runOnUiThread(() -> {
                                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        showItems(queryProductDetailsResult.getProductDetailsList(), subscription);

                                    } else {
                                        onError(BillingClient.ProductType.SUBS);
                                    }
                                });
                            }
                    );
                } else {
                    // The empty-string form of onError marks all four rows. The dialog cannot be
                    // cancelled, and its close button finishes the activity.
                    onError();

                    new CustomDialog(ActivityInApp.this)
                            .setTitle(R.string.error_occurred)
                            .setMessage(String.format(Locale.getDefault(), getString(R.string.gplay_connection_failed), billingResult.getResponseCode()))
                            .setPositiveButton(R.string.close, (dialog, which) -> finish())
                            .setCancelable(false)
                            .show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void onError() {
        onError("");
    }

    /**
     * The argument picks which rows to mark: an empty string marks all four, a product id marks
     * that one row, INAPP marks the lifetime row and SUBS marks the year, six-month and month
     * rows. For example, onError(SUBS) leaves the lifetime row untouched. Each marked row shows
     * "already owned" if the stored tier matches it and "error" otherwise, drops to 16sp and loses
     * its click listener.
     */
    private void onError(String subscriptionType) {
        CheckActivity.Subscription subscription = getSubscription(this);

        if (subscriptionType.isEmpty() || subscriptionType.equals(ITEM_SKU_LIFETIME) || subscriptionType.equals(BillingClient.ProductType.INAPP)) {
            TextView textView = findViewById(R.id.mLPrice);
            textView.setText(subscription == CheckActivity.Subscription.Lifetime ? R.string.already_owned : R.string.error);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            findViewById(R.id.mBuySubL).setOnClickListener(null);
        }

        if (subscriptionType.isEmpty() || subscriptionType.equals(ITEM_SKU_YEAR) || subscriptionType.equals(BillingClient.ProductType.SUBS)) {
            TextView textView = findViewById(R.id.mYPrice);
            textView.setText(subscription == CheckActivity.Subscription.Year ? R.string.already_owned : R.string.error);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            findViewById(R.id.mBuySubY).setOnClickListener(null);

            // The trial offer belongs to the yearly product, so marking the year row also hides
            // the trial area and stores false in its tag.
            findViewById(R.id.areaTrial).setVisibility(View.GONE);
            findViewById(R.id.areaTrial).setTag(false);
            findViewById(R.id.trialDesc).setVisibility(View.GONE);
        }

        if (subscriptionType.isEmpty() || subscriptionType.equals(ITEM_SKU_6MONTH) || subscriptionType.equals(BillingClient.ProductType.SUBS)) {
            TextView textView = findViewById(R.id.mM3Price);
            textView.setText(subscription == CheckActivity.Subscription.Month6 ? R.string.already_owned : R.string.error);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            findViewById(R.id.mBuySubM3).setOnClickListener(null);
        }

        if (subscriptionType.isEmpty() || subscriptionType.equals(ITEM_SKU_MONTH) || subscriptionType.equals(BillingClient.ProductType.SUBS)) {
            TextView textView = findViewById(R.id.mMPrice);
            textView.setText(subscription == CheckActivity.Subscription.Month ? R.string.already_owned : R.string.error);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            findViewById(R.id.mBuySubM).setOnClickListener(null);
        }
    }

    /**
     * Called once per query result, so each call sees only the lifetime item or only the
     * subscriptions. An empty list returns early and leaves the labels as they were.
     */
    private void showItems(List<ProductDetails> productDetailsList, CheckActivity.Subscription subscription) {
        if (productDetailsList.isEmpty())
            return;

        String prValueNormMonth = "";
        String prValueMonth6 = "";
        String prValueNormYear = "";
        for (ProductDetails productDetails : productDetailsList) {
            final String productId = productDetails.getProductId();
            String price = "";
            try {
                // A one-time product uses its single offer price. A subscription uses the first
                // pricing phase of the last offer in the list. Any exception, such as missing
                // offer details, leaves price empty.
                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionPlanList = productDetails.getSubscriptionOfferDetails();
                    price = subscriptionPlanList.get(subscriptionPlanList.size() - 1).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                }
            } catch (Throwable ignored) {
            }

            if (productId.equals(ITEM_SKU_LIFETIME)) {
                if (subscription == CheckActivity.Subscription.Lifetime) {
                    onError(productId);
                } else {
                    TextView textView = findViewById(R.id.mLPrice);
                    textView.setText(price);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // One-time products need no offer token, so purchaseItem receives an empty
                    // one.
                    findViewById(R.id.mBuySubL).setOnClickListener(view -> purchaseItem(productDetails, ""));

                    textView = findViewById(R.id.mLDiscount);
                    textView.setText(getString(R.string.unlimited));
                    textView.setVisibility(View.VISIBLE);
                }
                continue;
            }

            if (productId.equals(ITEM_SKU_YEAR)) {
                // Only digits and dots are kept for the discount maths, e.g. "$12.99" becomes
                // "12.99".
                prValueNormYear = price.replaceAll("[^\\d.]", "");

                try {
                    boolean trialAvailable = false;
                    // The trial flag defaults to true and is cleared after a purchase. An offer
                    // counts as a trial only if its id is "freetrial", or if it is tagged so and
                    // also has a non-null id.
                    if (tinyDB.getBoolean("trial", true)) {
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionPlanList = productDetails.getSubscriptionOfferDetails();
                        if (subscriptionPlanList != null) {
                            for (ProductDetails.SubscriptionOfferDetails plan : subscriptionPlanList) {
                                if (plan.getOfferId() != null && (plan.getOfferId().equals("freetrial") || plan.getOfferTags().contains("freetrial"))) {
                                    trialAvailable = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        trialAvailable = false;
                    }

                    findViewById(R.id.areaTrial).setVisibility(trialAvailable ? View.VISIBLE : View.GONE);
                    // Stores whether a trial is available on the view's tag, next to its
                    // visibility.
                    findViewById(R.id.areaTrial).setTag(trialAvailable);
                    findViewById(R.id.trialDesc).setVisibility(trialAvailable ? View.VISIBLE : View.GONE);

                    ((TextView) findViewById(R.id.trialDesc)).setText(String.format(getString(R.string.trial_desc_v2), price));
                    ((TextView) findViewById(R.id.mTrialSubtitle)).setText(String.format(getString(R.string.then_12_99_year), price));
                } catch (Throwable ex) {
                    // Any exception while checking offers or formatting the trial texts hides the
                    // trial area, as if no trial existed.
                    findViewById(R.id.areaTrial).setVisibility(View.GONE);
                    findViewById(R.id.areaTrial).setTag(false);
                    findViewById(R.id.trialDesc).setVisibility(View.GONE);
                }

                // If the year tier is owned, onError runs after the trial setup above, so it hides
                // the trial area again.
                if (subscription == CheckActivity.Subscription.Year) {
                    onError(productId);
                } else {
                    TextView textView = findViewById(R.id.mYPrice);
                    textView.setText(price);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // The yearly button buys the last offer in the list, the same offer whose
                    // price is shown.
                    findViewById(R.id.mBuySubY).setOnClickListener(view -> {
                        try {
                            List<ProductDetails.SubscriptionOfferDetails> subscriptionPlanList = productDetails.getSubscriptionOfferDetails();
                            String offerToken = subscriptionPlanList.get(subscriptionPlanList.size() - 1).getOfferToken();

                            purchaseItem(productDetails, offerToken);
                        } catch (Exception ex) {
                            Utility.ToastUtility.show(this, getString(R.string.error_occurred));
                        }
                    });

                    // The trial is bought only after confirmation, using the token of the first
                    // offer matching the same freetrial test. If no such offer is found, an error
                    // toast is shown instead.
                    findViewById(R.id.mBuyTrial).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new CustomDialog(ActivityInApp.this)
                                    .setTitle(getString(R.string.note))
                                    .setMessage(getString(R.string.trial_desc))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int which) {
                                            try {
                                                String offerToken = "";
                                                List<ProductDetails.SubscriptionOfferDetails> subscriptionPlanList = productDetails.getSubscriptionOfferDetails();
                                                if (subscriptionPlanList != null) {
                                                    for (ProductDetails.SubscriptionOfferDetails plan : subscriptionPlanList) {
                                                        if (plan.getOfferId() != null && (plan.getOfferId().equals("freetrial") || plan.getOfferTags().contains("freetrial"))) {
                                                            offerToken = plan.getOfferToken();
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (!offerToken.isEmpty()) {
                                                    purchaseItem(productDetails, offerToken);
                                                } else {
                                                    Utility.ToastUtility.show(ActivityInApp.this, getString(R.string.error_occurred));
                                                }
                                            } catch (Exception ex) {
                                                Utility.ToastUtility.show(ActivityInApp.this, getString(R.string.error_occurred));
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    });
                }

                continue;
            }

            if (productId.equals(ITEM_SKU_6MONTH)) {
                // Recorded even when the six-month tier is owned, so the discount calculation
                // below still has the price.
                prValueMonth6 = price.replaceAll("[^\\d.]", "");

                if (subscription == CheckActivity.Subscription.Month6) {
                    onError(productId);
                } else {
                    TextView textView = findViewById(R.id.mM3Price);
                    textView.setText(price);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // Buys the last offer of the six-month product; a missing or empty offer list
                    // ends in the error toast.
                    findViewById(R.id.mBuySubM3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionPlanList = productDetails.getSubscriptionOfferDetails();
                                ProductDetails.SubscriptionOfferDetails subscriptionPlan = subscriptionPlanList.get(subscriptionPlanList.size() - 1);

                                purchaseItem(productDetails, subscriptionPlan.getOfferToken());
                            } catch (Exception ex) {
                                Utility.ToastUtility.show(ActivityInApp.this, getString(R.string.error_occurred));
                            }
                        }
                    });
                }
                continue;
            }

            if (productId.equals(ITEM_SKU_MONTH)) {
                // Recorded even when the monthly tier is owned, since the yearly badge is computed
                // from it.
                prValueNormMonth = price.replaceAll("[^\\d.]", "");

                if (subscription == CheckActivity.Subscription.Month) {
                    onError(productId);
                } else {
                    TextView textView = findViewById(R.id.mMPrice);
                    textView.setText(price);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // Buys the last offer of the monthly product, in the same way as the six-month
                    // row.
                    findViewById(R.id.mBuySubM).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionPlanList = productDetails.getSubscriptionOfferDetails();
                                ProductDetails.SubscriptionOfferDetails subscriptionPlan = subscriptionPlanList.get(subscriptionPlanList.size() - 1);

                                purchaseItem(productDetails, subscriptionPlan.getOfferToken());
                            } catch (Exception ex) {
                                Utility.ToastUtility.show(ActivityInApp.this, getString(R.string.error_occurred));
                            }
                        }
                    });
                }
            }
        }

        try {
            TextView mYDiscount = findViewById(R.id.mYDiscount);
            TextView mM3Discount = findViewById(R.id.mM3Discount);
            // Badges appear only when the month, six-month and year prices all came in the same
            // list. Any other list, including the lifetime-only one, hides both badges.
            if (prValueNormMonth.isEmpty() || prValueMonth6.isEmpty() || prValueNormYear.isEmpty()) {
                mM3Discount.setVisibility(View.GONE);
                mYDiscount.setVisibility(View.GONE);
            } else {
                double prMonth = Double.parseDouble(prValueNormMonth);
                double pr6Mo = Double.parseDouble(prValueMonth6);
                double prYear = Double.parseDouble(prValueNormYear);

                if (subscription != CheckActivity.Subscription.Month6) {
                    // The six-month badge compares two six-month periods with one year. For
                    // example, 9.99 doubles to 19.98, and a yearly price of 14.99 gives (19.98 -
                    // 14.99) * 100 / 19.98 ≈ 24.97, shown as "- 25%".
                    prYear = pr6Mo * 2;
                    mM3Discount.setText("- " + Math.round(discountPercent(prYear, Double.parseDouble(prValueNormYear))) + "%");
                    mM3Discount.setVisibility(View.VISIBLE);
                } else {
                    mM3Discount.setVisibility(View.GONE);
                }

                if (subscription != CheckActivity.Subscription.Year) {
                    // The yearly badge compares twelve months with one year. For example, 2.49 *
                    // 12 = 29.88, and a yearly price of 14.99 gives (29.88 - 14.99) * 100 / 29.88
                    // ≈ 49.83, shown as "- 50%".
                    prMonth = prMonth * 12;
                    mYDiscount.setText("- " + Math.round(discountPercent(prMonth, Double.parseDouble(prValueNormYear))) + "%");
                    mYDiscount.setVisibility(View.VISIBLE);
                } else {
                    mYDiscount.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);
        // The views are looked up after setContentView so the fields point into the inflated
        // layout.
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        mMPrice = findViewById(R.id.mMPrice);
        mM3Price = findViewById(R.id.mM3Price);
        mYPrice = findViewById(R.id.mYPrice);
        mLPrice = findViewById(R.id.mLPrice);

        findViewById(R.id.mBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When the package check is flagged, billing is never started: all four labels show an
        // error, lose their backgrounds and get no buy listeners, and billingClient stays null.
        if (Utility.PackageUtils.hasLuckyPatcher(this)) {
            mMPrice.setText(R.string.error);
            mM3Price.setText(R.string.error);
            mYPrice.setText(R.string.error);
            mLPrice.setText(R.string.error);

            mMPrice.setBackgroundResource(0);
            mM3Price.setBackgroundResource(0);
            mYPrice.setBackgroundResource(0);
            mLPrice.setBackgroundResource(0);
        } else {
            initGoogle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the billing connection after the activity's own teardown.
        deInitGoogle();
    }

    /**
     * Builds a flow for a single product. Subscriptions need the offer token chosen by the caller,
     * while one-time products do not. launchBillingFlow returns at once, and the purchase outcome
     * arrives later in onPurchasesUpdated.
     */
    public void purchaseItem(ProductDetails productDetails, String offerToken) {
        try {
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

            BillingFlowParams.ProductDetailsParams p;
            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                p = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();
            } else {
                p = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build();
            }
            productDetailsParamsList.add(p);

            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);

            // An already-owned response from the launch itself goes to checkProfessional in the
            // same way as the asynchronous one.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                checkProfessional(this, null);
            }
        } catch (Exception ex) {
            // Any exception while building or launching the flow is reported with a toast and a
            // printed stack trace, so the button never crashes the screen.
            Utility.ToastUtility.show(this, getString(R.string.error_occurred));
            ex.printStackTrace();
        }
    }
}
