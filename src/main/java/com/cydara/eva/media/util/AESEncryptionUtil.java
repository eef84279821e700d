package com.cydara.eva.media.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility for encryption/ decryption for storing sensitive/ secret data, authenticating if needed
 */
public class AESEncryptionUtil {

    private int AES_KEY_SIZE_BITS = 256;
    private int AES_KEY_SIZE_BYTES = AES_KEY_SIZE_BITS/8;
    private int AES_IV_SIZE = 16;
    private int AES_SALT_SIZE = 16;

    private String HMAC_ALGORITHM = "HmacSHA256";
    private int HMAC_KEY_SIZE_BITS = 256;
    private int HMAC_KEY_SIZE_BYEST = HMAC_KEY_SIZE_BITS/8;

    private final String PBE_ALGORITHM = "PBKDF2WithHmacSHA1";
    private int PBE_IC = 2000;                    // iteration count

    /**
     * Encrypt the given {@link InputStream} to the {@link FileOutputStream}
     * @param is - Instance of {@link InputStream} that needs encryption
     * @param password - Password/ Text using which encryption is performed
     * @param fous - Instance of {@link FileOutputStream} where encrypted data is written into
     * @throws Exception
     */
    public void encrypt(final InputStream is, char[] password, FileOutputStream fous) throws Exception {
        doEncrypt(is, password, fous);
    }

    /**
     * Encrypt the given {@link InputStream}
     * @param is - Instance of {@link InputStream} that needs encryption
     * @param password - Password/ Text using which encryption is performed
     * @return - Encrypted {@link InputStream}
     * @throws Exception
     */
    public InputStream encrypt(final InputStream is, char[] password) throws Exception {
        byte[] cipherWithMAC = doEncrypt(is, password, null);
        return new ByteArrayInputStream(cipherWithMAC);
    }

    /**
     * Perform encryption and return the encrypted bytes (null when written to the given file stream)
     * @param is - Instance of {@link InputStream} that needs encryption
     * @param password - Password/ Text using which encryption is performed
     * @param fous - Instance of {@link OutputStream} where encrypted data is written into
     * @throws Exception
     */
    private byte[] doEncrypt(final InputStream is, char[] password, FileOutputStream fous) throws Exception {

        Log.d("Cue-me", "AdvancedEncryption : doEncrypt() : begin");
        byte[] salt = new byte[AES_SALT_SIZE];
        SecureRandom saltRandom = new SecureRandom();
        saltRandom.nextBytes(salt);

        // Derive the key
        KeySpec keySpec = new PBEKeySpec(password, salt, PBE_IC, AES_KEY_SIZE_BITS + HMAC_KEY_SIZE_BITS);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
        byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();

        // Split the derived key into AES & HMAC key
        byte[] aesKey = new byte[AES_KEY_SIZE_BYTES];
        byte[] hmacKey = new byte[HMAC_KEY_SIZE_BYEST];
        System.arraycopy(keyBytes, 0, aesKey, 0, aesKey.length);
        System.arraycopy(keyBytes, aesKey.length, hmacKey, 0, hmacKey.length);

        SecretKey aes = new SecretKeySpec(aesKey, "AES");
        SecretKey mac = new SecretKeySpec(hmacKey, HMAC_ALGORITHM);

        // Create the AES Initialization Vector
        byte[] iv = new byte[AES_IV_SIZE];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(iv);
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        // Create the Cipher for AES & prepare for encryption using keys generated above
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aes, ivspec);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();       // Encrypted buffer

        Mac macInstance = Mac.getInstance("HmacSHA256");
        macInstance.init(mac);

        byte[] buff = new byte[1024];
        int len;
        byte[] cipherText = null;

        // A read returning 0 also ends the loop, not only -1.
        while((len = is.read(buff)) > 0) {
            cipherText = cipher.update(buff, 0, len);

            if(null != cipherText && cipherText.length > 0){
                // write encrypted text into encrypted stream
                baos.write(cipherText);
                // The MAC covers only the ciphertext, not the header fields written later.
                macInstance.update(cipherText);
            }
        }

        // flush all remaining text from buffer by adding padding
        cipherText = cipher.doFinal();
        if (null != cipherText && cipherText.length > 0) {
            // write the final BLOCK of cipher text
            baos.write(cipherText);
            macInstance.update(cipherText);
        }
        baos.flush();

        // With HmacSHA256 the tag is 32 bytes, so the header is 4 + 32 + 16 + 16 = 68 bytes before
        // the ciphertext.
        byte[] authenticationCode = macInstance.doFinal();
        byte[] result = null;

        final OutputStream out;
        if(null != fous){
            out = fous;
        }else{
            out = new java.io.ByteArrayOutputStream();
        }

        try {
            ByteArrayOutputStream prefixBaos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(prefixBaos);

            dos.writeInt(authenticationCode.length);
            dos.write(authenticationCode); // 32 bytes
            dos.write(iv);  //16 byte
            dos.write(salt); //16 bytes
            dos.flush();

            byte[] cipherWithMAC =prefixBaos.toByteArray();
            out.write(cipherWithMAC);

            // The header must be written before the ciphertext, because decryption reads it first
            // from the start of the stream.
            baos.writeTo(out);
            baos.close();
            out.flush();

            Log.d("Cue-me", "AdvancedEncryption : doEncrypt() : end");
            // When a file stream is given, the return value stays null and the file stream is
            // closed in the finally block.
            if(null == fous){
                result = ((ByteArrayOutputStream)out).toByteArray();
            }
        }finally {
            try{if(null != out){out.close();}}catch(Exception | Error e){}
        }
        return result;
    }

    /**
     * Decrypt the given stream & return clear text {@link InputStream}
     * @param is - Instance of {@link InputStream} that needs decryption
     * @param key - Password/ Key using which decryption needs to be performed
     * @return
     * @throws Exception
     */
    public InputStream decrypt(final InputStream is, char[] key) throws Exception {
        return doDecrypt(is,key);
    }

    /**
     * Perform Decryption and return clear text {@link InputStream}
     * @param input - Instance of {@link InputStream} that needs decryption
     * @param key - Password/ Key using which decryption needs to be performed
     * @return
     * @throws Exception
     */
    private InputStream doDecrypt(final InputStream input, char[] key)
            throws Exception {
        Log.d("Cue-me", "AdvancedEncryption : doDecrypt() : begin");
        InputStream result = null;
        boolean markSupported = false;
        InputStream is = new BufferedInputStream(input);
        DataInputStream dis = new DataInputStream(is);

        // A stored MAC length that does not match the computed MAC makes validateMAC return false.
        int authenticationCodeLength = dis.readInt();
        byte[] storedMAC = new byte[authenticationCodeLength];
        dis.readFully(storedMAC, 0, authenticationCodeLength);

        byte[] iv = new byte[AES_IV_SIZE];
        dis.readFully(iv, 0, 16);
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        byte[] salt = new byte[AES_SALT_SIZE];
        dis.readFully(salt, 0, 16);

        // Derive the key
        KeySpec keySpec = new PBEKeySpec(key, salt, PBE_IC, AES_KEY_SIZE_BITS + HMAC_KEY_SIZE_BITS);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
        byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();

        // Split the derived key into AES & HMAC key
        byte[] aesKey = new byte[AES_KEY_SIZE_BYTES];
        byte[] hmacKey = new byte[HMAC_KEY_SIZE_BYEST];
        System.arraycopy(keyBytes, 0, aesKey, 0, aesKey.length);
        System.arraycopy(keyBytes, aesKey.length, hmacKey, 0, hmacKey.length);

        SecretKey aes = new SecretKeySpec(aesKey, "AES");
        SecretKey mac = new SecretKeySpec(hmacKey, HMAC_ALGORITHM);

        Mac macInstance = Mac.getInstance("HmacSHA256");
        macInstance.init(mac);
        // Verify HMAC
        markSupported = is.markSupported();
        if (markSupported) {
            is.mark(Integer.MAX_VALUE);     // the ciphertext starts here
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len = -1;

        // Read encrypted data
        while((len = dis.read(buff)) > 0) {
            // A buffered stream normally supports mark, so the ciphertext is only kept in memory
            // when it does not.
            if(!markSupported){
                baos.write(buff, 0, len);
            }
            macInstance.update(buff, 0, len);
        }

        byte[] computedMAC = macInstance.doFinal();
        boolean macValid = validateMAC(storedMAC,computedMAC);
        if(!macValid){
            throw new Exception("Security Exception : MAC validation failed!!!");
        }

        // Validation passed. move forwrd with decryption...
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aes, ivspec);

        try{
            // Rewinds to the ciphertext start, marked before the MAC was computed.
            if(markSupported){
                is.reset();
                result = new CipherInputStream(is, cipher);
                Log.d("Cue-me", "AdvancedEncryption : doDecrypt() : end");
            }else{
                Log.d("Cue-me", "AdvancedEncryption : doDecrypt()#2 : end");
                byte[] decrypted = cipher.doFinal(baos.toByteArray());
                result = new ByteArrayInputStream(decrypted);
            }
        }finally {
            try{if(null != baos){baos.close();}}catch(Exception | Error e){}
        }
        return result;
    }

    /**
     * Method to verify the authenticity of the input (using MAC)
     * @param storedMac - MAC created/ computed earlier
     * @param computedMac - MAC computed during decryption/ authentication stage
     * @return
     */
    private boolean validateMAC(byte[] storedMac, byte[] computedMac) {
        int result = 0;
        if(storedMac.length != computedMac.length){
            return false;
        }else{
            // Every byte is compared before deciding, so the time taken does not depend on where
            // the first difference lies.
            for (int i = 0; i < storedMac.length; i++) {
                result |= storedMac[i] ^ computedMac[i];
            }
            if(result == 0){
                return true;
            }else{
                return false;
            }
        }
    }
}
