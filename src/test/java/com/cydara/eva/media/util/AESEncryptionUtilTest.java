/*
 * Checks that media bytes sealed by the utility come back unchanged when decrypted with the same
 * password, whether encrypt returns a stream or writes into an output stream. It also checks that
 * decrypt throws as soon as it is called when the sealed stream has had one bit flipped or the
 * password is wrong. The same seeded bytes are used for every case.
 */
package com.cydara.eva.media.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream encryption format: what is encrypted decrypts back, and a tampered stream is refused. */
@RunWith(RobolectricTestRunner.class)
public class AESEncryptionUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] readAll(InputStream in) throws Exception {
        // Copies until read returns -1; writing only the n bytes each read returns keeps a short
        // last read from adding stale bytes from the buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[700];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void encryptedStreamsDecryptBackAndTamperingIsRefused() throws Exception {
        // The seed of 7 gives the same 5000 bytes on every run, which is more than one 700-byte
        // read.
        byte[] media = new byte[5000];
        new Random(7).nextBytes(media);
        AESEncryptionUtil util = new AESEncryptionUtil();

        byte[] sealed = readAll(util.encrypt(new ByteArrayInputStream(media), "secret".toCharArray()));
        assertArrayEquals(media, readAll(util.decrypt(new ByteArrayInputStream(sealed), "secret".toCharArray())));

        File file = folder.newFile("media.enc");
        util.encrypt(new ByteArrayInputStream(media), "secret".toCharArray(), new FileOutputStream(file));
        assertArrayEquals(media, readAll(util.decrypt(Files.newInputStream(file.toPath()), "secret".toCharArray())));

        // Flips the lowest bit of the byte 20 from the end; the lambda wraps only the decrypt
        // call, so the refusal must come before any byte is read.
        sealed[sealed.length - 20] ^= 1;
        assertThrows(Exception.class, () -> util.decrypt(new ByteArrayInputStream(sealed), "secret".toCharArray()));
        // A fresh sealed stream, because the one above has been tampered with.
        byte[] other = readAll(util.encrypt(new ByteArrayInputStream(media), "secret".toCharArray()));
        assertThrows(Exception.class, () -> util.decrypt(new ByteArrayInputStream(other), "wrong".toCharArray()));
    }
}
