package stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for Android's media provider (authority "media"), which Robolectric does not
 * have. It keeps the rows that a run or a test insert()s in memory, one table per URI path (such
 * as external/images/media), and answers query() from them: the projection (all columns when
 * null), a simple "column=?" selection, and an optional "column [ASC|DESC]" sort order. Register
 * it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");
    private static final Pattern SORT = Pattern.compile("\\s*(\\w+)(?:\\s+(ASC|DESC))?\\s*", Pattern.CASE_INSENSITIVE);

    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Adds the row to the URI's table, with an _id when it has none; returns the row's URI.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_id")) {
            row.put("_id", (long) rows.size() + 1);
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>();
        String column = null;
        if (selection != null) {
            Matcher m = SELECTION.matcher(selection);
            // A selection other than a single "column=?" with one argument throws, unlike
            // Android's media provider, which hands the selection to SQLite as a full WHERE
            // clause.
            if (!m.matches() || selectionArgs == null || selectionArgs.length != 1) {
                throw new IllegalArgumentException("Only \"column=?\" selections are supported: " + selection);
            }
            column = m.group(1);
        }
        for (ContentValues row : tables.getOrDefault(uri.getPath(), Collections.emptyList())) {
            if (column == null || selectionArgs[0].equals(row.getAsString(column))) {
                rows.add(row);
            }
        }
        if (sortOrder != null) {
            Matcher m = SORT.matcher(sortOrder);
            if (!m.matches()) {
                throw new IllegalArgumentException("Only \"column [ASC|DESC]\" sort orders are supported: " + sortOrder);
            }
            final String key = m.group(1);
            Comparator<ContentValues> order = (a, b) -> compare(a.get(key), b.get(key));
            rows.sort("DESC".equalsIgnoreCase(m.group(2)) ? order.reversed() : order);
        }
        String[] columns = projection;
        // A null projection yields only the keys present in the matched rows, so an empty result
        // has no columns, unlike Android's provider, which returns every table column.
        if (columns == null) {
            Set<String> all = new LinkedHashSet<>();
            for (ContentValues row : rows) {
                all.addAll(row.keySet());
            }
            columns = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws for any URI, unlike Android's media provider, which deletes the matching rows.
        throw new UnsupportedOperationException("The app deletes no media rows");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no media rows");
    }
}
