/*
 * Stand-in for the Google Play Billing Library (see BillingClient): a product made from JSON with
 * "productId", "type", "title", "description" and, for one-time products, "oneTimePurchaseOffer"
 * with "formattedPrice", "priceAmountMicros" and "priceCurrencyCode".
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject json;

    public ProductDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOffer");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject offer;

        OneTimePurchaseOfferDetails(JSONObject offer) {
            this.offer = offer;
        }

        public String getFormattedPrice() {
            return offer.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return offer.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return offer.optString("priceCurrencyCode");
        }
    }
}
