/*
 * init only logs one debug line; the context is unused and no HTTPS setting changes.
 */
package com.cydara.cueme.config;

import android.content.Context;
import android.util.Log;

public class HttpsAdapter {

    public static void init(Context context) {
        Log.d("Cueme", "useAppKeyStore :: setting acceptall certificates is not enbaled.");
    }

}
