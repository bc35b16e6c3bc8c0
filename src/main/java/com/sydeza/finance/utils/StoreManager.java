package com.sydeza.finance.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The Play store's view of the user's purchases, through the billing library. Until the store
 * has answered, and wherever no store answers, nothing is owned: the app runs unpaid and no
 * product details are loaded. Every getter answers at once from the last answer of the store.
 */
public class StoreManager implements PurchasesUpdatedListener, BillingClientStateListener {

    static final List<String> INAPP_SKUS = Arrays.asList(Utils.PREMIUM_VERSION_SKU);
    static final List<String> SUBS_SKUS = Arrays.asList(Utils.MONTHLY_SUBSCRIPTION_SKU, Utils.YEARLY_SUBSCRIPTION_SKU,
            Utils.PREMIUM_MONTHLY_SUBSCRIPTION_SKU, Utils.PREMIUM_YEARLY_SUBSCRIPTION_SKU);

    public SkuDetails premiumVersion, monthlySubscription, yearlySubscription;

    private final Context mContext;
    private final BillingClient mBillingClient;

    // Purchased items as last reported by the store, by type.
    private volatile List<Purchase> mInappPurchases = new ArrayList<>();
    private volatile List<Purchase> mSubsPurchases = new ArrayList<>();

    private volatile boolean mLegacyPremium, mSubscriptionActive;
    private volatile String mSubscriptionID;
    private volatile Date mSubscriptionExpirationDate;

    public StoreManager(Context context) {
        mContext = context;
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d("StoreManager", "billing setup: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            updatePurchases(BillingClient.SkuType.INAPP);
            updatePurchases(BillingClient.SkuType.SUBS);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d("StoreManager", "billing service disconnected");
    }

    /**
     * Asks the store for the owned items and the product details of one type ("inapp" or
     * "subs"). Without a connection a new one is started and the answer comes after it.
     */
    public void updatePurchases(final String skuType) {
        if (!mBillingClient.isReady()) {
            if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED)
                mBillingClient.startConnection(this);
            return;
        }
        mBillingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                List<Purchase> owned = new ArrayList<>();
                for (Purchase purchase : purchases)
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        owned.add(purchase);
                        acknowledge(purchase);
                    }
                if (skuType.equals(BillingClient.SkuType.SUBS)) mSubsPurchases = owned;
                else mInappPurchases = owned;
                checkLicenseState();
            }
        });
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType)
                .setSkusList(skuType.equals(BillingClient.SkuType.SUBS) ? SUBS_SKUS : INAPP_SKUS).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) return;
                for (SkuDetails sku : skuDetailsList) {
                    if (sku.getSku().equals(Utils.PREMIUM_VERSION_SKU)) premiumVersion = sku;
                    else if (sku.getSku().equals(Utils.MONTHLY_SUBSCRIPTION_SKU)) monthlySubscription = sku;
                    else if (sku.getSku().equals(Utils.YEARLY_SUBSCRIPTION_SKU)) yearlySubscription = sku;
                }
            }
        });
    }

    /**
     * Works out the licence from the items the store last reported: the one-time premium
     * version, and the subscription with the latest next renewal date.
     */
    public void checkLicenseState() {
        boolean legacyPremium = false;
        for (Purchase purchase : mInappPurchases)
            if (purchase.getSkus().contains(Utils.PREMIUM_VERSION_SKU)) legacyPremium = true;

        String subscriptionID = null;
        Date expiration = null;
        for (Purchase purchase : mSubsPurchases)
            for (String sku : purchase.getSkus()) {
                if (!SUBS_SKUS.contains(sku)) continue;
                // The store lists a subscription only while it runs; it runs to the end of the
                // period in which the present moment lies.
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(purchase.getPurchaseTime());
                Date now = new Date();
                while (!end.getTime().after(now))
                    end.add(sku.contains("month") ? Calendar.MONTH : Calendar.YEAR, 1);
                if (expiration == null || end.getTime().after(expiration)) {
                    expiration = end.getTime();
                    subscriptionID = sku;
                }
            }

        mLegacyPremium = legacyPremium;
        mSubscriptionID = subscriptionID;
        mSubscriptionExpirationDate = expiration;
        mSubscriptionActive = subscriptionID != null;
    }

    public boolean isPremiumEnabled() {
        return mLegacyPremium || mSubscriptionActive;
    }

    public boolean isSubscriptionActive() {
        return mSubscriptionActive;
    }

    public boolean isLegacyPremium() {
        return mLegacyPremium;
    }

    public String subscriptionID() {
        return mSubscriptionID;
    }

    public Date subscriptionExpirationDate() {
        return mSubscriptionExpirationDate;
    }

    /**
     * Opens the store's purchase flow; the answer is the billing response code (0 = OK).
     */
    public int startPurchase(Activity activity, SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        return mBillingClient.launchBillingFlow(activity, params).getResponseCode();
    }

    /**
     * The store's answer to a purchase flow. A completed purchase is added to the owned items,
     * acknowledged, and announced to the premium screen.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        boolean completed = false;
        List<Purchase> inapp = new ArrayList<>(mInappPurchases);
        List<Purchase> subs = new ArrayList<>(mSubsPurchases);
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            completed = true;
            if (purchase.getSkus().contains(Utils.PREMIUM_VERSION_SKU)) inapp.add(purchase);
            else subs.add(purchase);
            acknowledge(purchase);
        }
        if (!completed) return;
        mInappPurchases = inapp;
        mSubsPurchases = subs;
        checkLicenseState();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Utils.PURCHASE_COMPLETED_BROADCAST));
    }

    private void acknowledge(Purchase purchase) {
        if (purchase.isAcknowledged()) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d("StoreManager", "acknowledge: " + billingResult.getResponseCode());
            }
        });
    }
}
