/*
 * Exposes a file given by absolute path as a content URI under AUTH so other apps can open or
 * inspect it. uriFor packs the whole path into the URI, and openFile, getType and query each read
 * the file path back from that URI. Insert, update and delete change nothing and report nothing
 * done.
 */
package com.velsaza.printer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves files by absolute path as content:// URIs, so other apps can open
 *  them (a plain file:// URI handed to another app is rejected on modern Android). */
public class Files extends ContentProvider {

    public static final String AUTH = "com.example.printer.files";

    @Override public boolean onCreate() { return true; }

    /**
     * Encoding the full path, slashes included, keeps it as one segment; getPath on the provider
     * side decodes it back into a path naming the file.
     */
    public static Uri uriFor(File f) {
        return Uri.parse("content://" + AUTH + "/" + Uri.encode(f.getAbsolutePath()));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String p = uri == null ? null : uri.getPath();
        if (p == null) throw new FileNotFoundException("no path in uri");
        // "w", "wt" and "rwt" open read-write with create+truncate, "r" read-only,
        // anything else ("rw" to edit in place) read-write with create, keeping the contents.
        int flags;
        // A mode that is exactly w or contains t is checked first, so rwt truncates even though it
        // also contains r; wa contains w but no t and falls to the last branch, which keeps the
        // contents.
        if (mode != null && (mode.equals("w") || mode.contains("t"))) {
            flags = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if (mode != null && mode.contains("r") && !mode.contains("w")) {
            flags = ParcelFileDescriptor.MODE_READ_ONLY;
        } else {
            flags = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        }
        return ParcelFileDescriptor.open(new File(p), flags);
    }

    @Override
    public String getType(Uri uri) {
        // The type is guessed only from the lower-cased extension, so .PDF also maps to
        // application/pdf; anything unrecognised, including a path with no extension, is
        // octet-stream.
        String p = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sort) {
        File f = new File(uri == null ? "" : uri.getPath() == null ? "" : uri.getPath());
        // Without a projection the caller gets the two standard openable columns; any other
        // requested column is null, and the cursor always has exactly one row, even for a missing
        // file, whose length then reads as 0.
        if (projection == null) {
            projection = new String[]{"_display_name", "_size"};
        }
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if ("_display_name".equals(projection[i])) {
                row[i] = f.getName();
            } else if ("_size".equals(projection[i])) {
                row[i] = f.length();
            } else {
                row[i] = null;
            }
        }
        c.addRow(row);
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String sel, String[] selArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] selArgs) { return 0; }
}
