/*
 * STAND-IN for the Play Billing client library 1.x API (com.android.billingclient.api), which the
 * served versions no longer have. Billing is a service that is not rebuilt: this plain stand-in
 * answers unpaid. See BillingStandIn.
 */
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the billing stand-in offers and what is owned: nothing, until a test's own call sets it.
 */
public final class BillingStandIn {
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean approveNext;
    private static int orders;

    private BillingStandIn() {
    }

    /**
     * Test call: offer a product ("inapp") or subscription ("subs") at the price, a currency symbol
     * or code and an amount ("$0.99", "EUR 4.99").
     */
    public static synchronized void offer(String sku, String type, String title, String price) {
        String currency = price.replaceAll("[0-9.,\\s]", "");
        for (Currency known : Currency.getAvailableCurrencies()) {
            if (known.getSymbol(Locale.US).equals(currency)) {
                currency = known.getCurrencyCode();
            }
        }
        long micros = new BigDecimal(price.replaceAll("[^0-9.]", "")).movePointRight(6).longValue();
        try {
            products.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("description", title).put("price", price).put("price_currency_code", currency)
                    .put("price_amount_micros", micros).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test call: the user owns this product. */
    public static synchronized Purchase own(String sku) {
        orders++;
        try {
            Purchase purchase = new Purchase(new JSONObject().put("orderId", "order-" + orders).put("productId", sku)
                    .put("packageName", "com.example.eva.mobile").put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", "token-" + sku + "-" + orders).put("autoRenewing", false).toString(), "");
            purchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test call: the next purchase flow goes through instead of being cancelled. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /** Test call: nothing offered, nothing owned. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        approveNext = false;
    }

    static synchronized List<SkuDetails> products() {
        return new ArrayList<>(products);
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    static synchronized String typeOf(String sku) {
        for (SkuDetails details : products) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return BillingClient.SkuType.INAPP;
    }

    static synchronized Purchase completePurchase(SkuDetails details) {
        if (!approveNext || details == null) {
            return null;
        }
        approveNext = false;
        return own(details.getSku());
    }

    static synchronized boolean consume(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                purchases.remove(purchase);
                return true;
            }
        }
        return false;
    }
}
