package com.cydara.cueme.workbench.crypto;

/**
 * Encodes values in the form the component database keeps them.
 */
public class CryptoUtil {

    /** An encryption flag as stored: "1" for online resources, "0" for all others. */
    public static String encode(String flag) {
        // Spaces around "1" are ignored. Null and every other value become "0".
        return flag != null && "1".equals(flag.trim()) ? "1" : "0";
    }
}
