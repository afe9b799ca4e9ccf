/*
 * Stand-in for Android's media provider (the `media` authority behind MediaStore.Downloads), which
 * Robolectric does not have. Rows live in an SQLite table, each file is a real file at
 * <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>; a taken name gets " (n)" as on a device,
 * _size is read from the file, pending rows are left out of folder queries, and delete drops the
 * file with its row.
 */
package com.velsaza.printer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                        + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                        + " _size INTEGER DEFAULT 0, date_added INTEGER, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) { }
        };
        return true;
    }

    /** content://media/external/downloads/<id> names one row; the bare collection names them all. */
    private static boolean item(Uri u) { return u.getPathSegments().size() > 2; }

    private static String where(Uri u, String sel) {
        String w = item(u) ? "_id=?" : "is_pending=0";
        return sel == null ? w : w + " AND (" + sel + ")";
    }

    /** The selection's values, after the row id for one row. */
    private static String[] args(Uri u, String[] args) {
        if (!item(u)) return args;
        String[] a = new String[(args == null ? 0 : args.length) + 1];
        a[0] = String.valueOf(ContentUris.parseId(u));
        if (args != null) System.arraycopy(args, 0, a, 1, args.length);
        return a;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        String rel = v.getAsString("relative_path");
        if (!rel.endsWith("/")) rel += "/";
        File dir = new File(Environment.getExternalStorageDirectory(), rel);
        dir.mkdirs();
        String name = v.getAsString("_display_name");
        int dot = name.lastIndexOf('.');
        File f = new File(dir, name);
        for (int n = 1; f.exists(); n++) {
            f = new File(dir, dot < 0 ? name + " (" + n + ")" : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        ContentValues row = new ContentValues(v);
        row.put("relative_path", rel);
        row.put("_display_name", f.getName());
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("_data", f.getAbsolutePath());
        long id = db.getWritableDatabase().insert("files", null, row);
        try { f.createNewFile(); } catch (Exception e) { return null; }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
        SQLiteDatabase d = db.getWritableDatabase();
        // the device fills _size when the file is written; here it is read from the file
        Cursor c = d.query("files", new String[]{"_id", "_data"}, null, null, null, null, null);
        while (c.moveToNext()) {
            ContentValues s = new ContentValues();
            s.put("_size", new File(c.getString(1)).length());
            d.update("files", s, "_id=?", new String[]{c.getString(0)});
        }
        c.close();
        return d.query("files", cols, where(uri, sel), args(uri, args), null, null, sort);
    }

    @Override
    public int update(Uri uri, ContentValues v, String sel, String[] args) {
        return db.getWritableDatabase().update("files", v, where(uri, sel), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        SQLiteDatabase d = db.getWritableDatabase();
        Cursor c = d.query("files", new String[]{"_data"}, where(uri, sel), args(uri, args), null, null, null);
        while (c.moveToNext()) new File(c.getString(0)).delete();
        c.close();
        return d.delete("files", where(uri, sel), args(uri, args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = db.getReadableDatabase().query("files", new String[]{"_data"}, where(uri, null), args(uri, null), null, null, null);
        try {
            if (!item(uri) || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally { c.close(); }
    }

    @Override
    public String getType(Uri uri) { return null; }
}
