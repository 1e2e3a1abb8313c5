/*
 * Sorts URIs into local and remote and maps them to files on the device. A file: URI or a bare
 * path stands for itself, and any other URI gets a cache file named by the SHA-1 hex of the URI
 * string. download fills such a file on one shared worker thread, writing a ".part" sibling first
 * and renaming it into place only after the copy finished. That way the target is either absent or
 * holds a whole download.
 */
package app.core.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileUtils {
    /**
     * A single thread, so downloads run one after another in the order they were submitted.
     */
    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor();

    /**
     * True when the URI is a file on this device (a file: URI or a plain path) that exists.
     */
    public static boolean exists(Uri uri) {
        return isFileUri(uri) && uri.getPath() != null && new File(uri.getPath()).exists();
    }

    /**
     * True for URIs read on the device itself (files, content, resources, assets); false for
     * network addresses.
     */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        // A null scheme, as with a bare path, counts as local.
        return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    /**
     * The local file for a URI string: a file: URI or a plain path is that file; any other URI
     * gets a file in the app's cache folder (java.io.tmpdir on Android) named after the URI, so
     * equal URIs share one file.
     */
    public static File toFile(String uriString) {
        Uri uri = Uri.parse(uriString);
        if (isFileUri(uri)) {
            return new File(uri.getPath());
        }
        // SHA-1 gives 20 bytes, or 40 hex characters, so the name has a fixed length however long
        // the URI is.
        return new File(System.getProperty("java.io.tmpdir"), "download-" + sha1(uriString));
    }

    /**
     * Copies what the URL holds into the file, on a worker thread; a failure is logged and leaves
     * no partial file behind.
     */
    public static void download(final File target, final String url) {
        DOWNLOADS.execute(new Runnable() {
            @Override
            public void run() {
                File part = new File(target.getPath() + ".part");
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception ex) {
                    // A failed copy deletes the part file and never touches the target.
                    part.delete();
                    ErrorLogger.log(ex);
                    return;
                }
                // If the rename fails, the part file is dropped so no stray ".part" stays behind.
                if (!part.renameTo(target)) {
                    part.delete();
                }
            }
        });
    }

    private static boolean isFileUri(Uri uri) {
        return uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme());
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            // Reached only if the digest or the encoding is unavailable; the name then still stays
            // the same for the same URI string.
            return Integer.toHexString(text.hashCode());
        }
    }
}
