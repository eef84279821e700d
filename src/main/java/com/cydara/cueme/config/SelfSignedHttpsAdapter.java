package com.cydara.cueme.config;

import android.content.Context;
import android.util.Log;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Replaces the process-wide HttpsURLConnection socket factory and hostname verifier.
 */
public class SelfSignedHttpsAdapter {
    /* this class updates HttpsURLConnection to use a custom socketFactory and hostnameverifier
     * backed by SelfSignedTrustManager.
     */

    public void updateHTTPSTrustStore(Context context)
    {
        try {
            KeyStore keystore = KeyStore.getInstance("BKS");
            // The keystore is loaded from the asset. A missing asset throws into the outer catch,
            // and the defaults stay unchanged.
            keystore.load(context.getAssets().open("AppKeystore"), null);

            //We will use the keystore to create a TrustManager, and finally a SSLContext.

            try
            {
                // The context is given no key managers (null), so no client certificate is
                // offered.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init( null, new TrustManager[] {new SelfSignedTrustManager(keystore)}, new SecureRandom());
                // Process-wide default: it affects every HttpsURLConnection created afterwards,
                // not only this caller's.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                // Installed after the verifier has captured the previous default, so verification
                // still goes through the earlier verifier.
                HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            Log.d("Cueme", "HttpsAdapter: WARNING: Not using Trusted certificates. AppKeystore file not found. Error :" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Wraps the platform default trust manager built from the given keystore and defers the final
     * server decision to it.
     */
    private class SelfSignedTrustManager implements X509TrustManager {
        private KeyStore mKeyStore_ = null;
        private X509TrustManager mStandardTrustManager_ = null;

        public SelfSignedTrustManager(KeyStore keystore) {

            try {
                mKeyStore_ = keystore;

                // With the keystore, the platform's default algorithm decides which certificates
                // count as trusted.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(mKeyStore_);

                TrustManager[] trustmanagers = tmf.getTrustManagers();
                // An empty array is turned into an exception so the catch below handles it.
                if (trustmanagers.length == 0) {
                    throw new NoSuchAlgorithmException("no trust manager found");
                }
                Log.d("Cueme", "SelfSignedTrustManager :: Using TrustManager : " + trustmanagers[0]);
                // Only the first manager is used, and it must be an X509TrustManager or the cast
                // throws.
                mStandardTrustManager_ = (X509TrustManager) trustmanagers[0];
            }
            catch(Exception e)
            {
                // Without a delegate nothing can be trusted, so the adapter is not installed: the
                // failure reaches updateHTTPSTrustStore, which keeps the defaults.
                throw new IllegalStateException(e);
             }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            Log.d("Cueme", "SelfSignedTrustManager :: checkClientTrusted : Arg1 " + authType);
        }


        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            /*
                Implement your own trust management logic in this method.
                Throw an exception if the server certificate should not be trusted.
             */
            Log.d("Cueme", "SelfSignedTrustManager: checkServerTrusted :: number of server certificates : " + chain.length);
            // Index 0 is the server's own certificate. An empty chain throws
            // ArrayIndexOutOfBoundsException here.
            X509Certificate cert = chain[0];
            Log.d("Cueme", "certificate details : " + cert.getType());
            for (int i = 0; i < chain.length; i++) {
                X509Certificate certificate = chain[i];
                // no per-certificate checks against the keystore are done here
                if (mKeyStore_ == null) {
                } else {
                }
            }

            Log.d("Cueme", "Verify certificate using TrustManager");
            // The trust decision is made only by this call. Its CertificateException propagates to
            // the handshake.
            mStandardTrustManager_.checkServerTrusted(chain, authType);
        }


        @Override
        public X509Certificate[] getAcceptedIssuers() { return null;}


    }

    /**
     * Delegates to the verifier that was the default when this object was created.
     */
    private class MyHostnameVerifier implements HostnameVerifier {

        // default verifier captured before this one is installed as the default
        private final HostnameVerifier mDefaultVerifier_ = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Returns exactly the earlier default's answer, adding no rule of its own.
            return mDefaultVerifier_.verify(hostname, session);
        }
    }
}
