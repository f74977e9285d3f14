/*
 * Stand-in for the Google Play Billing Library's client: a plain in-process store, not Google
 * Play. It connects at once and answers unpaid (no products, no purchases, a billing flow ends
 * USER_CANCELED) unless a test's own call adds products, owned purchases or the purchase that the
 * next billing flow returns. Listeners are called on the calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> products = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Purchase> owned = Collections.synchronizedMap(new LinkedHashMap<>());
    private static Purchase nextPurchase;

    /** Store setup, for tests only: the store starts empty and unpaid. */
    public static void clearStore() {
        products.clear();
        owned.clear();
        nextPurchase = null;
    }

    public static void addProduct(ProductDetails productDetails) {
        products.put(productDetails.getProductId(), productDetails);
    }

    public static void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    public static void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    public static boolean isOwned(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * The product type asked for is ignored and every owned purchase comes back; the library
     * answers only with purchases of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (owned) {
            purchases = new ArrayList<>(owned.values());
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = products.get(product.getProductId());
            if (details != null && details.getProductType().equals(product.getProductType())) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * The activity and params are ignored: the purchase returned is whatever setNextPurchase
     * stored, whichever product was asked for, whereas the library shows Play's purchase screen
     * for the requested product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        if (purchase == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            addOwnedPurchase(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        int code = owned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(code), token);
    }
}
