package com.cydara.cueme.workbench.platform;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * Makes the resource keys on the device at first start (random 256-bit keys) and keeps them in a
 * file of the app's private storage; later starts load them from there.
 */
public class CryptoKeys extends com.cydara.cueme.workbench.crypto.CryptoKeys {

    public CryptoKeys(File folder) throws IOException {
        File file = new File(folder, "cueme.keys");
        Properties stored = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                stored.load(in);
            }
        }
        boolean changed = false;
        SecureRandom random = new SecureRandom();
        for (String name : new String[] {ONLINE_KEY, BASE_KEY, CUSTOMER_KEY, CURRENT_KEY}) {
            if (stored.getProperty(name) == null) {
                byte[] key = new byte[32];
                random.nextBytes(key);
                stored.setProperty(name, Base64.encodeToString(key, Base64.NO_WRAP));
                changed = true;
            }
        }
        if (changed) {
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                stored.store(out, null);
            }
        }
        synchronized (keys) {
            keys.clear();
            for (String name : stored.stringPropertyNames()) {
                keys.put(name, Base64.decode(stored.getProperty(name), Base64.NO_WRAP));
            }
        }
    }

    /** The key of that name, or null. */
    public static Object getKey(String name) {
        return keys.get(name);
    }

    /** The key resources are kept under by default: the base key. */
    public static byte[] getDefaultKey() {
        return getBaseKey();
    }
}
