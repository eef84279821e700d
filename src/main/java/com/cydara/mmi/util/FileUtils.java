/*
 * Reads and writes whole files and streams and manages folders on disk. Every byte read or copy
 * goes through the private copy loop: readBytes collects a stream into memory for the read
 * methods, and the stream writers pass it an output stream. closeQuitely closes those streams so
 * that a failed close is only logged. deleteDirectory walks a folder tree depth first, and
 * createDirectory calls it first when a clean folder is asked for. Callers learn of failure from a
 * null or false result, except copyFolder, which passes IOException on.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers. They log what goes wrong instead of throwing: a read that fails gives null, a
 * write that fails leaves what was there.
 */
public class FileUtils {

    /**
     * The stream opened here is handed to the stream overload, which closes it through readBytes;
     * a missing file throws FileNotFoundException, an IOException, so it is logged and gives null.
     */
    public static String readFileStringData(String path, Logger logger) {
        try {
            return readFileStringData(new FileInputStream(path), logger);
        } catch (IOException e) {
            logger.error(e);
            return null;
        }
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readFileStringData(InputStream in, Logger logger) {
        // readBytes returns null on a failed read, so this check keeps new String from being given
        // a null array.
        byte[] data = readBytes(in, logger);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] readFileData(File file, Logger logger) {
        try {
            return readBytes(new FileInputStream(file), logger);
        } catch (IOException e) {
            logger.error(e);
            return null;
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readBytes(InputStream in, Logger logger) {
        // The whole content is held in memory; on a failed read the bytes gathered so far are
        // dropped and null is returned instead.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out, null);
            return out.toByteArray();
        } catch (IOException e) {
            logger.error(e);
            return null;
        } finally {
            // The finally closes the input on success and failure alike, so a caller must not read
            // the stream again after this.
            closeQuitely(in, logger);
        }
    }

    public static void writeToFile(String path, String data, Logger logger) {
        // Encodes as UTF-8 to match readFileStringData; a null data throws NullPointerException
        // here, before any file is touched.
        writeToFile(path, data.getBytes(StandardCharsets.UTF_8), logger);
    }

    public static void writeToFile(String path, byte[] data, Logger logger) {
        File file = new File(path);
        // A bare file name has no parent, so getParentFile is null and no folders are made.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Try-with-resources closes the stream whether the write succeeds or throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            logger.error(e);
        }
    }

    public static void writeToFile(InputStream in, File file, Logger logger) {
        try {
            // Passing null as the buffer makes copy use its default 8192-byte one.
            writeToFile(in, new FileOutputStream(file), null, logger);
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /** Copies the stream into the output through the buffer (null: a new one), closing both. */
    public static void writeToFile(InputStream in, OutputStream out, byte[] buffer, Logger logger) {
        try {
            copy(in, out, buffer);
        } catch (IOException e) {
            logger.error(e);
        } finally {
            // Both are closed in finally, input first; a failed close is logged and does not stop
            // the second close.
            closeQuitely(in, logger);
            closeQuitely(out, logger);
        }
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        // File.delete fails on a folder that still holds entries; deleteDirectory handles those.
        return path != null && new File(path).delete();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    public static boolean deleteDirectory(String path) {
        return path != null && deleteDirectory(new File(path));
    }

    /** Deletes the folder with all it holds (or the file); true when nothing is left. */
    public static boolean deleteDirectory(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so a file goes straight
        // to the delete below.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The children's results are ignored; a child left behind makes the folder's own
                // delete fail, and the method then returns false because the folder still exists.
                deleteDirectory(child);
            }
        }
        // A path that was already gone counts as success: delete returns false, but exists is
        // false too.
        return file.delete() || !file.exists();
    }

    public static boolean createDirectory(String path, boolean clean) {
        File folder = new File(path);
        if (clean) {
            deleteDirectory(folder);
        }
        // mkdirs returns false when the folder already exists, so isDirectory turns that case into
        // true; a plain file in the way gives false.
        return folder.mkdirs() || folder.isDirectory();
    }

    public static boolean createDirectory(File folder, boolean clean) {
        return createDirectory(folder.getPath(), clean);
    }

    /** Copies a folder with what it holds, or a single file, to the destination. */
    public static void copyFolder(File source, File destination, Logger logger) throws IOException {
        if (source.isDirectory()) {
            destination.mkdirs();
            String[] names = source.list();
            // list gives null on an I/O error, which the loop treats as an empty folder.
            for (int i = 0; names != null && i < names.length; i++) {
                copyFolder(new File(source, names[i]), new File(destination, names[i]), logger);
            }
        } else {
            // The destination file is created or overwritten; both streams are closed, in reverse
            // order, even when copy throws.
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                copy(in, out, null);
            }
        }
    }

    public static void closeQuitely(Closeable closeable, Logger logger) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        // A zero-length buffer would make read return 0 forever, so it is replaced with 8192 bytes
        // just as a null one is.
        if (buffer == null || buffer.length == 0) {
            buffer = new byte[8192];
        }
        int read;
        // read returns -1 only at the end of the stream; each pass writes just the bytes actually
        // read, which may be fewer than the buffer holds.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
