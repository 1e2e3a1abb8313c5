/*
 * Maps the last extension of a path to a MIME type through Android's MimeTypeMap.
 */
package app.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeUtil {
    /**
     * The MIME type for the path's file extension, such as "image/jpeg" for "a/b.JPG"; null when
     * the path has no extension or the extension is unknown.
     */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        // Only the last path segment is examined, so in "a.b/file" the dot in the folder name is
        // not taken as an extension.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A trailing dot, as in "file.", counts as no extension.
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }
}
