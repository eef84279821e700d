package com.cydara.cueme.workbench.crypto;

import java.util.HashMap;
import java.util.Map;

/**
 * The resource keys: the online key (resources of online apps), the base key (offline resources;
 * also the default key), the customer key and the current key. They are loaded by the platform's
 * CryptoKeys at start-up.
 */
public class CryptoKeys {
    public static final String ONLINE_KEY = "OnlineResourceKey";
    public static final String BASE_KEY = "BaseKey";
    public static final String CUSTOMER_KEY = "CustomerKey";
    public static final String CURRENT_KEY = "CurrentKey";

    /**
     * A getter returns null for a key that was not loaded.
     */
    protected static final Map<String, byte[]> keys = new HashMap<>();

    public static byte[] getOnlineKey() {
        return keys.get(ONLINE_KEY);
    }

    public static byte[] getBaseKey() {
        return keys.get(BASE_KEY);
    }

    public static byte[] getCustomerKey() {
        return keys.get(CUSTOMER_KEY);
    }

    public static byte[] getCurrentKey() {
        return keys.get(CURRENT_KEY);
    }
}
