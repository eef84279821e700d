/*
 * Encrypts a byte array with AES-GCM under a fresh random nonce and writes the header, the nonce
 * and the ciphertext to a stream; decrypt reverses this for bytes read back. isEncrypted checks
 * only the header and the minimum length, so a wrong key or altered bytes show up only when
 * decrypt throws. The key must be 16, 24 or 32 bytes long.
 */
package com.cydara.cueme.workbench.cipher;

import com.cydara.mmi.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encrypted resource format: a header, a random 12-byte nonce and the AES-GCM ciphertext,
 * whose tag refuses a changed file or a wrong key.
 */
public class FileCrypter {
    /**
     * The marker that isEncrypted looks for; its length plus the nonce's fixes where the
     * ciphertext starts.
     */
    private static final byte[] HEADER = "CUEMEENC1".getBytes(StandardCharsets.US_ASCII);
    private static final int NONCE_LENGTH = 12;

    /** Encrypts the data with the key and writes it out; false (logged) when that fails. */
    public static boolean process(byte[] key, byte[] plain, OutputStream out, Logger logger) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A new nonce on every call matters: reusing a nonce under the same key breaks GCM's
            // secrecy.
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits, so the ciphertext written is 16 bytes longer than the
            // plain data.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            out.write(HEADER);
            out.write(nonce);
            out.write(cipher.doFinal(plain));
            // On success the caller's stream is closed here.
            out.close();
            return true;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            // RuntimeException is caught too, so a null key gives false instead of an exception.
            logger.error("FileCrypter : process() : %s", e);
            return false;
        }
    }

    public static boolean isEncrypted(byte[] data) {
        // Data shorter than header plus nonce (9 + 12 = 21 bytes) counts as plain.
        return data.length >= HEADER.length + NONCE_LENGTH
                && Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER);
    }

    /** The plain data of an encrypted file. */
    public static byte[] decrypt(byte[] key, byte[] data) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read in place from the 12 bytes right after the header.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, data, HEADER.length, NONCE_LENGTH));
        int start = HEADER.length + NONCE_LENGTH;
        // doFinal checks the tag and throws AEADBadTagException, a BadPaddingException, when it
        // does not match.
        return cipher.doFinal(data, start, data.length - start);
    }
}
