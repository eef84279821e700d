package com.cydara.cueme.workbench;

import com.cydara.cueme.workbench.cipher.FileCrypter;
import com.cydara.cueme.workbench.platform.CryptoKeys;
import com.cydara.cueme.workbench.store.ComponentDatabase;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Saves and reads the installed resource files, encrypting those that are to be kept encrypted
 * (FileCrypter's format). A file is read back by its resource:// URL or path; an encrypted one is
 * decrypted with the key given, or else with the key of its encryption flag in the database.
 */
public class FileStore {
    private final ComponentDatabase database;
    private final Logger logger;

    public FileStore(ComponentDatabase database, CryptoKeys keys, Logger logger) {
        this.database = database;
        this.logger = logger;
    }

    /** Writes the stream to the path (appending to it if asked), encrypted with the key if asked. */
    public boolean saveFile(InputStream in, String path, byte[] key, boolean encrypt, boolean append, Logger logger) {
        File file = new File(path);
        // A bare file name has no parent folder and is written in the working folder.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            // Encryption reads the whole plaintext into memory, since FileCrypter seals it in one
            // piece.
            if (encrypt) {
                byte[] plain = FileUtils.readBytes(in, logger);
                // A failed read writes nothing and returns false. With append, a new header, nonce
                // and ciphertext follow the file's existing bytes.
                return plain != null && FileCrypter.process(key, plain, new FileOutputStream(file, append), logger);
            }
            try (OutputStream out = new FileOutputStream(file, append)) {
                FileUtils.writeToFile(in, out, null, logger);
            }
            return true;
        } catch (IOException e) {
            logger.error("FileStore : saveFile() : %s : %s", path, e);
            return false;
        }
    }

    public InputStream readFile(String resourceUrl, byte[] key, Logger logger) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String path = resourceUrl.startsWith("resource://")
                ? PathUtils.getResourcePath() + File.separator + resourceUrl.substring("resource://".length())
                : resourceUrl;
        byte[] data = FileUtils.readBytes(new FileInputStream(path), logger);
        if (data == null) {
            throw new IOException("Cannot read " + resourceUrl);
        }
        // Data without the FileCrypter header is returned as read.
        if (FileCrypter.isEncrypted(data)) {
            if (key == null) {
                // The database keeps "1" for online resources (see CryptoUtil.encode). Any other
                // value, null included, selects the base key.
                key = "1".equals(database.getResourceEntry(resourceUrl)) ? CryptoKeys.getOnlineKey() : CryptoKeys.getBaseKey();
            }
            // A wrong key or a changed file fails here, when the GCM tag check throws.
            data = FileCrypter.decrypt(key, data);
        }
        return new ByteArrayInputStream(data);
    }
}
