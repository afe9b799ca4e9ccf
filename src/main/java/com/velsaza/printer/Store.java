/*
 * Saves generated PDFs and JPEGs into a Printa folder under the public Downloads directory, then
 * lists, opens, shares and deletes them as documents. On API 29+ every file goes through
 * MediaStore.Downloads rows; below that, plain files are written once the storage permission is
 * granted. rows() is the single scan that every reader goes through, and docKey() groups its files
 * into documents. A JSON file in app-private storage, keyed by the same document key, holds each
 * document's star flag, source name, page count, kind and time. Starred documents are exempt from
 * duplicate purging and from deletion.
 */
package com.velsaza.printer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

    /**
     * Subfolder name used both as the MediaStore RELATIVE_PATH on API 29+ and as the directory
     * name on older releases; rows() filters by the same value, so changing it hides files that
     * were already saved.
     */
    static final String FOLDER = "Printa";

    private static final String MIME_PDF = "application/pdf";
    private static final String MIME_JPG = "image/jpeg";

    /**
     * True from API 29, where saving and listing go through MediaStore.Downloads; below it the
     * code writes plain files and needs the storage permission.
     */
    static boolean scoped() { return Build.VERSION.SDK_INT >= 29; }

    /**
     * Maps the SDK level to a release label, e.g. level 32 falls in the s >= 31 branch and gives
     * "12 (API 32)"; levels below 24 show only the number.
     */
    static String androidName() {
        int s = Build.VERSION.SDK_INT;
        String v = s >= 34 ? "14" : s == 33 ? "13" : s >= 31 ? "12"
                : s == 30 ? "11" : s == 29 ? "10" : s == 28 ? "9"
                : s == 27 ? "8.1" : s == 26 ? "8.0" : s == 25 ? "7.1"
                : s == 24 ? "7.0" : String.valueOf(s);
        return v + " (API " + s + ")";
    }

    // Document key: the file name without extension, copy counters "(n)" and the trailing page label.
    static String docKey(String name) {
        // A null name becomes an empty key, which list() leaves out.
        if (name == null) name = "";
        int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a leading dot is not treated as an extension, so ".pdf"
        // keeps its whole name as the key.
        String k = dot > 0 ? name.substring(0, dot) : name;
        // Each pass strips trailing whitespace and direction marks, one "(n)" counter and one page
        // label; up to four passes peel stacked suffixes, e.g. "Report (2) - <page label> 3.jpg"
        // becomes "Report (2)", then "Report", and the third pass changes nothing and breaks.
        for (int i = 0; i < 4; i++) {
            String n = k.replaceAll("[\\s\\u200e\\u200f\\u2066-\\u2069]+$", "");
            n = n.replaceAll("\\s*\\(\\d+\\)$", "");
            // The separator may be a hyphen, an en dash or an em dash, and the page digits may be
            // ASCII or Arabic-Indic.
            n = n.replaceAll("\\s*[-\u2013\u2014]?\\s*صفحة\\s*[0-9\\u0660-\\u0669]+$", "");
            if (n.equals(k)) break;
            k = n;
        }
        // The passes only touch the end of the name, so leading whitespace is removed here.
        return k.trim();
    }

    // Page number after the page label; Arabic-Indic digits are mapped to ASCII.
    private static int pageOf(String name) {
        // Takes the first page label anywhere in the name, not only at the end; names without one
        // return 0, so unlabeled images share page slot 0 in list() and sort first in local().
        Matcher m = Pattern
                .compile("صفحة\\s*([0-9\\u0660-\\u0669]+)")
                .matcher(name == null ? "" : name);
        if (m.find()) {
            try {
                String d = m.group(1);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < d.length(); i++) {
                    char c = d.charAt(i);
                    // Shifts U+0660..U+0669 down to '0'..'9', e.g. U+0663 becomes '3'.
                    if (c >= '\u0660' && c <= '\u0669') c -= 0x0660 - '0';
                    sb.append(c);
                }
                // A digit run too long for an int throws here and is caught, giving 0.
                return Integer.parseInt(sb.toString());
            } catch (Throwable ignore) { }
        }
        return 0;
    }

    /**
     * Case-insensitive extension check only; these are the only image types that rows() keeps.
     */
    private static boolean isImage(String name) {
        String n = name == null ? "" : name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
    }

    private static boolean isPdf(String name) {
        return name != null && name.toLowerCase().endsWith(".pdf");
    }

    /**
     * One JSON object for all documents, keyed by docKey; each value holds "star" plus the fields
     * written by remember().
     */
    private File metaFile() { return new File(act.getFilesDir(), "files-meta.json"); }

    /**
     * Reads the whole file into a buffer sized from its length; a missing, empty, unreadable or
     * malformed file yields an empty object, so callers never see an error and the next write
     * replaces the file.
     */
    private JSONObject metaAll() {
        try {
            File mf = metaFile();
            if (!mf.exists() || mf.length() == 0) return new JSONObject();
            byte[] b = new byte[(int) mf.length()];
            FileInputStream in = new FileInputStream(mf);
            int p = 0;
            try {
                while (p < b.length) {
                    int r = in.read(b, p, b.length - p);
                    // Stops early at end of stream, and only the p bytes actually read are
                    // decoded.
                    if (r <= 0) break;
                    p += r;
                }
            } finally { in.close(); }
            return new JSONObject(new String(b, 0, p, "UTF-8"));
        } catch (Throwable t) { return new JSONObject(); }
    }

    // Writes to a ".part" file first and renames it; falls back to a direct write.
    private void metaWrite(JSONObject all) {
        // Every failure is swallowed, so a failed write leaves callers unaware and metaAll()
        // returns whatever the file then holds, or an empty object.
        try {
            File dst = metaFile();
            File tmp = new File(dst.getParentFile(), dst.getName() + ".part");
            FileOutputStream os = new FileOutputStream(tmp);
            try {
                os.write(all.toString().getBytes("UTF-8"));
                os.flush();
            } finally { os.close(); }
            // File.renameTo is platform-dependent and may return false; the fallback rewrites the
            // target directly and then drops the temporary copy.
            if (!tmp.renameTo(dst)) {
                FileOutputStream os2 = new FileOutputStream(dst);
                try {
                    os2.write(all.toString().getBytes("UTF-8"));
                    os2.flush();
                } finally { os2.close(); }
                tmp.delete();
            }
        } catch (Throwable ignore) { }
    }

    /**
     * Supplies the content resolver, the private files and cache directories, and the permission
     * checks.
     */
    private final Activity act;

    Store(Activity a) { act = a; }

    /**
     * Read-modify-write of the whole metadata file: other fields of the entry are kept, and a key
     * with no entry gets one that holds only the flag.
     */
    void star(String key, boolean on) {
        JSONObject all = metaAll();
        try {
            JSONObject e = all.optJSONObject(key);
            if (e == null) e = new JSONObject();
            e.put("star", on);
            all.put(key, e);
        } catch (Throwable ignore) { }
        metaWrite(all);
    }

    /**
     * Unknown keys, and entries without "star", count as not starred.
     */
    boolean isStarred(String key) {
        JSONObject e = metaAll().optJSONObject(key);
        return e != null && e.optBoolean("star", false);
    }

    /**
     * Reuses any existing entry so the star flag survives; "p" becomes the page count that list()
     * reports for PDF-only documents, and "t" is the wall-clock time of this call.
     */
    void remember(String key, String src, int pages, String kind) {
        JSONObject all = metaAll();
        try {
            JSONObject e = all.optJSONObject(key);
            if (e == null) e = new JSONObject();
            e.put("n", src == null ? "" : src);
            e.put("p", pages);
            e.put("kind", kind);
            e.put("t", System.currentTimeMillis());
            all.put(key, e);
        } catch (Throwable ignore) { }
        metaWrite(all);
    }

    /**
     * Result of a save: the stored display name, the size as read back, and a content: URI on API
     * 29+ or a file: URI below.
     */
    static final class Saved {
        String name = "";
        String uri = "";
        long size = 0;
    }

    /**
     * Refuses a missing or zero-length source before touching storage, then picks the path by API
     * level; both paths take displayName through safeDisplay, any mime other than PDF with a .jpg
     * name.
     */
    Saved put(File src, String displayName, String mime) throws IOException {
        if (src == null || !src.exists() || src.length() == 0) {
            throw new IOException("الملف اللي اتبنى فاضي");
        }
        String name = safeDisplay(displayName, "مسح", mime.equals(MIME_PDF) ? ".pdf" : ".jpg");
        if (scoped()) return putScoped(src, name, mime);
        return putLegacy(src, name);
    }

    /**
     * Replaces path separators, reserved characters and control characters with spaces, collapses
     * whitespace, uses the fallback when nothing remains, and caps the length at 100. It then
     * appends ext unless the name already ends with it in any case, e.g. " a/b:c " with ".pdf"
     * gives "a b c.pdf".
     */
    static String safeDisplay(String raw, String fallback, String ext) {
        String s = raw == null ? "" : raw;
        s = s.trim();
        s = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ");
        s = s.replaceAll("\\s+", " ");
        s = s.trim();
        if (s.length() == 0) s = fallback;
        // The cap applies before ext is added, so the result can reach 100 characters plus the
        // extension length.
        if (s.length() > 100) s = s.substring(0, 100).trim();
        String low = s.toLowerCase();
        if (!low.endsWith(ext)) s = s + ext;
        return s;
    }

    // Tries a pending row first, then a plain one.
    private Saved putScoped(File src, String name, String mime) throws IOException {
        IOException first;
        try {
            return putScoped(src, name, mime, true);
        } catch (IOException e) { first = e; }
        // Second attempt without IS_PENDING; if it also fails, both messages are joined so the
        // first cause is not lost.
        try {
            return putScoped(src, name, mime, false);
        } catch (IOException e) {
            throw new IOException(first.getMessage() + " / وبعدين: " + e.getMessage());
        }
    }

    /**
     * Inserts a Downloads row, streams src into it, and clears IS_PENDING when it was set. It then
     * reads the row back and checks its pending state and size. Any failure after the insert
     * deletes the row before the error is thrown.
     */
    private Saved putScoped(File src, String name, String mime, boolean pending)
            throws IOException {
        ContentResolver cr = act.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        v.put(MediaStore.Downloads.MIME_TYPE, mime);
        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
        // A pending row stays hidden from other apps until IS_PENDING is reset to 0 after the
        // copy.
        if (pending) v.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri uri;
        try {
            // Each provider exception is rewrapped as an IOException that names its type, so put()
            // has a single failure type.
            uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        } catch (SecurityException e) {
            throw new IOException("أندرويد رفض الكتابة في التنزيلات (SecurityException): "
                    + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new IOException("التنزيلات رفضت الاسم أو المسار (IllegalArgumentException): "
                    + e.getMessage());
        } catch (IllegalStateException e) {
            throw new IOException("التنزيلات رفضت الصف المعلّق (IllegalStateException): "
                    + e.getMessage());
        } catch (Throwable t) {
            throw new IOException("فتح صف جديد في التنزيلات فشل ("
                    + t.getClass().getSimpleName() + "): " + t.getMessage());
        }
        // insert can return null without throwing, and that case is treated as a failure.
        if (uri == null) {
            throw new IOException("التنزيلات رجّعت صف فاضي (insert = null) للاسم: " + name);
        }
        try {
            OutputStream os;
            try {
                os = cr.openOutputStream(uri);
            } catch (SecurityException e) {
                throw new IOException("أندرويد رفض فتح الملف للكتابة (SecurityException): "
                        + e.getMessage());
            } catch (Throwable t) {
                throw new IOException("فتح الملف للكتابة فشل ("
                        + t.getClass().getSimpleName() + "): " + t.getMessage());
            }
            if (os == null) {
                throw new IOException("التنزيلات مدّتش مسار كتابة للملف (openOutputStream = null)");
            }
            try {
                InputStream in = new FileInputStream(src);
                try {
                    byte[] buf = new byte[64 * 1024];
                    int r;
                    long total = 0;
                    try {
                        // total counts the copied bytes only so the error can report how far the
                        // copy got.
                        while ((r = in.read(buf)) > 0) { os.write(buf, 0, r); total += r; }
                        os.flush();
                    } catch (IOException e) {
                        throw new IOException("الكتابة وقفت بعد " + total + " بايت من "
                                + src.length() + " (" + e.getClass().getSimpleName() + "): "
                                + e.getMessage());
                    }
                } finally { try { in.close(); } catch (Throwable ignore) { } }
            } finally { try { os.close(); } catch (Throwable ignore) { } }

            // Publishes the row; an update that touches zero rows is treated as a failure, which
            // triggers the row cleanup below.
            if (pending) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                int upd;
                try {
                    upd = cr.update(uri, done, null, null);
                } catch (Throwable t) {
                    throw new IOException("الملف اتكتب بس إقفال الصف المعلّق فشل ("
                            + t.getClass().getSimpleName() + "): " + t.getMessage());
                }
                if (upd <= 0) {
                    throw new IOException("الملف اتكتب بس الصف فضل معلّق في التنزيلات");
                }
            }
            Saved s = new Saved();
            Cursor c;
            try {
                // Reads back what the provider stored instead of trusting the write.
                c = cr.query(uri,
                        new String[]{
                            MediaStore.Downloads.DISPLAY_NAME,
                            MediaStore.Downloads.SIZE,
                            MediaStore.Downloads.IS_PENDING
                        },
                        null, null, null);
            } catch (Throwable t) {
                throw new IOException("مش قادر أقرا الصف بعد الكتابة ("
                        + t.getClass().getSimpleName() + "): " + t.getMessage());
            }
            try {
                if (c != null && c.moveToFirst()) {
                    s.name = c.getString(0);
                    s.size = c.getLong(1);
                    // Guards against a cursor that returned fewer columns than were requested.
                    int pen = c.getColumnCount() > 2 ? c.getInt(2) : 0;
                    if (pen != 0) {
                        throw new IOException("الملف لسه معلّق في التنزيلات (IS_PENDING = " + pen + ")");
                    }
                } else {
                    throw new IOException("الملف اتكتب بس مش موجود في التنزيلات لما رجعت أقراه");
                }
            } finally { if (c != null) c.close(); }
            if (s.size == 0) {
                throw new IOException("الملف نزل بصفر بايت في التنزيلات");
            }
            // The stored byte count must match the source exactly, e.g. a 120000-byte PDF read
            // back as 65536 bytes fails and its row is removed.
            if (s.size != src.length()) {
                throw new IOException("حجم الملف في التنزيلات (" + s.size
                        + ") مش زي اللي اتكتب (" + src.length() + ")");
            }
            s.uri = uri.toString();
            return s;
        } catch (Throwable t) {
            // Drop the half-written row before reporting.
            try { cr.delete(uri, null, null); } catch (Throwable ignore) { }
            // Other exception types are wrapped, so the method only ever throws IOException.
            if (t instanceof IOException) throw (IOException) t;
            throw new IOException("الكتابة في التنزيلات فشلت ("
                    + t.getClass().getSimpleName() + "): " + t.getMessage());
        }
    }

    /**
     * Needs a non-null publicDir(), that is, the write permission below API 29, and never
     * overwrites an existing file.
     */
    private Saved putLegacy(File src, String name) throws IOException {
        File dir = publicDir();
        if (dir == null) {
            throw new IOException("التطبيق محتاج إذن التخزين عشان يحفظ في التنزيلات");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("مش قادر أعمل مجلد " + FOLDER);
        }
        File dst = new File(dir, name);
        int n = 1;
        // Counts up until a name is free, e.g. with "scan.pdf" and "scan (1).pdf" present, the
        // copy becomes "scan (2).pdf".
        while (dst.exists()) { dst = new File(dir, withSuffix(name, n++)); }
        copy(src, dst);
        try {
            // Asks the media scanner to index the new file; errors are ignored because the file
            // itself is already written.
            MediaScannerConnection.scanFile(act, new String[]{dst.getAbsolutePath()},
                    new String[]{"*/*"}, null);
        } catch (Throwable ignore) { }
        // Verifies by length against the source, the same check as the scoped path.
        if (!dst.exists() || dst.length() != src.length()) {
            throw new IOException("الملف اتحفظ بس مش موجود في التنزيلات لما رجعت أقراه");
        }
        Saved s = new Saved();
        s.name = dst.getName();
        s.size = dst.length();
        s.uri = Uri.fromFile(dst).toString();
        return s;
    }

    /**
     * Inserts " (n)" before the last dot, e.g. "a.b.pdf" with 1 gives "a.b (1).pdf"; with no dot
     * it appends. docKey strips the counter again, so numbered copies group with the original.
     */
    private static String withSuffix(String name, int n) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return name + " (" + n + ")";
        return name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
    }

    /**
     * Returns null on API 29+, when the write permission is not granted, or when the check throws;
     * callers treat null as no access.
     */
    private File publicDir() {
        if (Build.VERSION.SDK_INT >= 29) return null;
        try {
            if (act.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) return null;
        } catch (Throwable t) { return null; }
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(base, FOLDER);
    }

    /**
     * Streams src into dst, replacing dst's contents; close errors are ignored.
     */
    static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream os = null;
        try {
            os = new FileOutputStream(dst);
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
            os.flush();
        } finally {
            try { in.close(); } catch (Throwable ignore) { }
            try { if (os != null) os.close(); } catch (Throwable ignore) { }
        }
    }

    /**
     * One stored file: id is the MediaStore _ID on API 29+ or the file name below that, and when
     * is in milliseconds since the epoch.
     */
    private static final class Row {
        String id;
        String name;
        long size;
        long when;
        String uri;
    }

    /**
     * Every caller gets a fresh read of storage, because nothing is cached between calls.
     */
    private List<Row> rows() {
        List<Row> out = new ArrayList<Row>();
        if (scoped()) {
            ContentResolver cr = act.getContentResolver();
            Cursor c = null;
            try {
                // RELATIVE_PATH is matched by prefix, so subfolders of the folder are included;
                // the provider's ORDER BY returns the newest rows first.
                c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{
                            MediaStore.Downloads._ID,
                            MediaStore.Downloads.DISPLAY_NAME,
                            MediaStore.Downloads.SIZE,
                            MediaStore.Downloads.DATE_ADDED,
                            MediaStore.Downloads.RELATIVE_PATH
                        },
                        MediaStore.Downloads.RELATIVE_PATH + " LIKE ?",
                        new String[]{ Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "%" },
                        MediaStore.Downloads.DATE_ADDED + " DESC");
                // A query or cursor error ends the scan silently and returns the rows already
                // read.
                if (c != null) {
                    while (c.moveToNext()) {
                        Row r = new Row();
                        r.id = String.valueOf(c.getLong(0));
                        r.name = c.getString(1);
                        r.size = c.getLong(2);
                        // DATE_ADDED is in seconds, so it is scaled to milliseconds to match
                        // File.lastModified() on the legacy path.
                        r.when = c.getLong(3) * 1000L;
                        r.uri = ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                c.getLong(0)).toString();
                        // Rows with no name, or that are not PDF, JPEG or PNG by extension, are
                        // skipped.
                        if (r.name == null) continue;
                        if (!isPdf(r.name) && !isImage(r.name)) continue;
                        out.add(r);
                    }
                }
            } catch (Throwable ignore) {
            } finally { if (c != null) c.close(); }
        } else {
            // Below API 29 the folder is listed directly; without the permission or the folder the
            // list is empty.
            File dir = publicDir();
            if (dir != null && dir.isDirectory()) {
                File[] fs = dir.listFiles();
                if (fs != null) {
                    for (File f : fs) {
                        if (!f.isFile()) continue;
                        String n = f.getName();
                        if (!isPdf(n) && !isImage(n)) continue;
                        Row r = new Row();
                        r.id = n;
                        r.name = n;
                        r.size = f.length();
                        r.when = f.lastModified();
                        r.uri = Uri.fromFile(f).toString();
                        out.add(r);
                    }
                }
            }
            // Newest first.
            Collections.sort(out, new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) { return Long.compare(b.when, a.when); }
            });
        }
        return out;
    }

    /**
     * Convenience form that discards the purge count.
     */
    JSONArray list() throws Exception { return list(new int[]{0}); }

    // Groups files by document key and deletes same-size duplicates of unstarred documents.
    JSONArray list(int[] purged) throws Exception {
        // Rows arrive newest first, so order lists keys by their newest file and g.get(0) is
        // always a group's newest file.
        List<Row> all = rows();
        Map<String, List<Row>> groups = new HashMap<String, List<Row>>();
        List<String> order = new ArrayList<String>();
        for (Row r : all) {
            String k = docKey(r.name);
            // Names that reduce to an empty key are left out of the listing.
            if (k.length() == 0) continue;
            List<Row> g = groups.get(k);
            if (g == null) {
                g = new ArrayList<Row>();
                groups.put(k, g);
                order.add(k);
            }
            g.add(r);
        }
        JSONObject meta = metaAll();
        for (String k : order) {
            JSONObject me = meta.optJSONObject(k);
            // Starred documents are never deduplicated.
            if (me != null && me.optBoolean("star", false)) continue;
            List<Row> g = groups.get(k);
            if (g.size() < 2) continue;
            List<Row> keep = new ArrayList<Row>();
            // The group's newest file picks the mode: a PDF group keeps that file and deletes
            // every other file of exactly the same size.
            boolean pdf = isPdf(g.get(0).name);
            if (pdf) {
                keep.add(g.get(0));
                for (int i = 1; i < g.size(); i++) {
                    Row d = g.get(i);
                    // A same-size row leaves the listing whether or not deleteRow succeeds, and
                    // purged[0] counts only successful deletes.
                    if (d.size == g.get(0).size) { if (deleteRow(d)) purged[0]++; }
                    else keep.add(d);
                }
            } else {
                // Image groups deduplicate per page number: the first file seen for a page stays,
                // later files with the same page and size are deleted, and different sizes are
                // kept. E.g. pages 1, 1, 2 sized 50, 50, 70 delete only the second page-1 file.
                Map<Integer, Row> bySlot = new HashMap<Integer, Row>();
                for (Row r : g) {
                    int p = pageOf(r.name);
                    Row ex = bySlot.get(p);
                    if (ex == null) { bySlot.put(p, r); keep.add(r); continue; }
                    if (ex.size == r.size) { if (deleteRow(r)) purged[0]++; }
                    else keep.add(r);
                }
            }
            groups.put(k, keep);
        }
        JSONArray arr = new JSONArray();
        for (String k : order) {
            List<Row> g = groups.get(k);
            JSONObject me = meta.optJSONObject(k);
            boolean star = me != null && me.optBoolean("star", false);
            long size = 0, when = 0; int imgs = 0;
            // E.g. three images of 100, 200 and 150 bytes give s = 450, t = the newest time and p
            // = 3.
            for (Row r : g) { size += r.size; when = Math.max(when, r.when); if (isImage(r.name)) imgs++; }
            JSONObject mine = meta.optJSONObject(k);
            // Image documents report their image count as pages; PDF documents report the
            // remembered page count, at least 1, or 1 when there is no metadata.
            int slots = imgs > 0 ? imgs : (mine == null ? 1 : Math.max(1, mine.optInt("p", 1)));
            JSONObject o = new JSONObject();
            o.put("id", k);
            o.put("n", k);
            o.put("s", size);
            o.put("t", when);
            o.put("p", slots);
            o.put("star", star);
            // kind comes from the files present, not from the kind field in the metadata.
            o.put("kind", imgs > 0 ? "img" : "pdf");
            arr.put(o);
        }
        return arr;
    }

    // Returns a local PDF copy; image documents are assembled into a PDF in page order.
    File local(String id) throws IOException {
        // Files are found by recomputing docKey for every stored file, so id must be a key as
        // returned by list().
        List<Row> files = filesOf(id);
        if (files.isEmpty()) throw new IOException("الملف مش موجود في التنزيلات");
        Row head = files.get(0);
        File cache = act.getCacheDir();
        // When the first file is a PDF, only that file is copied and the rest of the group is
        // ignored.
        if (isPdf(head.name)) {
            // The cache name depends only on the id, so opening the same document again overwrites
            // the earlier copy.
            File out = new File(cache, "open_" + Math.abs(id.hashCode()) + ".pdf");
            copyFrom(head.uri, out);
            return out;
        }
        // Sorted by page label; unlabeled images count as page 0 and come first.
        Collections.sort(files, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) { return Integer.compare(pageOf(a.name), pageOf(b.name)); }
        });
        List<PdfOut.Item> items = new ArrayList<PdfOut.Item>();
        for (Row r : files) {
            File jpg = new File(cache, "pg_" + Math.abs(r.name.hashCode()) + ".jpg");
            copyFrom(r.uri, jpg);
            // Each image is decoded only to read its width and height and is recycled at once; a
            // file that cannot be decoded is still added with size 0 by 0.
            Bitmap bmp = BitmapFactory.decodeFile(jpg.getAbsolutePath());
            int w = bmp == null ? 0 : bmp.getWidth();
            int h = bmp == null ? 0 : bmp.getHeight();
            if (bmp != null) bmp.recycle();
            items.add(new PdfOut.Item(jpg, w, h, 0));
        }
        File out = new File(cache, "open_" + Math.abs(id.hashCode()) + ".pdf");
        PdfOut.write(out, items, 595f, 842f, false, false);
        return out;
    }

    /**
     * Linear scan over all stored files; an id that matches no file gives an empty list.
     */
    private List<Row> filesOf(String id) {
        List<Row> out = new ArrayList<Row>();
        for (Row r : rows()) if (docKey(r.name).equals(id)) out.add(r);
        return out;
    }

    /**
     * Fails when the document holds no images, e.g. a saved PDF; otherwise returns cache copies in
     * page order, with the same page-0-first rule as local().
     */
    List<File> localImages(String id) throws IOException {
        List<Row> files = filesOf(id);
        List<Row> keep = new ArrayList<Row>();
        for (Row r : files) if (isImage(r.name)) keep.add(r);
        if (keep.isEmpty()) throw new IOException("الملف ده محفوظ PDF مش صور");
        Collections.sort(keep, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) { return Integer.compare(pageOf(a.name), pageOf(b.name)); }
        });
        List<File> out = new ArrayList<File>();
        for (Row r : keep) {
            // The cache name is hashed from the file name, so repeated calls overwrite earlier
            // copies.
            File f = new File(act.getCacheDir(), "sh_" + Math.abs(r.name.hashCode()) + ".jpg");
            copyFrom(r.uri, f);
            out.add(f);
        }
        return out;
    }

    private void copyFrom(String uri, File out) throws IOException {
        InputStream in;
        // content: URIs are opened through the resolver and anything else is read as a file: path;
        // a null stream from the resolver is reported as an IOException.
        if (uri.startsWith("content:")) {
            in = act.getContentResolver().openInputStream(Uri.parse(uri));
        } else {
            in = new FileInputStream(new File(Uri.parse(uri).getPath()));
        }
        if (in == null) throw new IOException("مش قادر أقرا الملف من التنزيلات");
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
            os.flush();
        } finally {
            try { in.close(); } catch (Throwable ignore) { }
            try { if (os != null) os.close(); } catch (Throwable ignore) { }
        }
    }

    boolean delete(String id) throws IOException {
        // Starred documents must be unstarred first. Metadata is removed even when some files
        // could not be deleted, and the partial failure is thrown afterwards.
        if (isStarred(id)) throw new IOException("الملف مميز، شيل التمييز الأول");
        List<Row> files = filesOf(id);
        if (files.isEmpty()) throw new IOException("الملف مش موجود في التنزيلات");
        boolean all = true;
        for (Row r : files) { if (!deleteRow(r)) all = false; }
        JSONObject meta = metaAll();
        meta.remove(id);
        metaWrite(meta);
        if (!all) throw new IOException("بعض ملفات المستند مش اتشالت");
        return true;
    }

    // Starred documents are skipped and counted in stars[0].
    int deleteMany(List<String> ids, int[] stars) {
        // Counts only the documents whose files were all deleted. Unknown ids are skipped, and an
        // exception for one id is swallowed without stopping the loop. Metadata is kept when any
        // delete fails.
        int n = 0;
        for (String id : ids) {
            try {
                if (isStarred(id)) { stars[0]++; continue; }
                List<Row> files = filesOf(id);
                if (files.isEmpty()) continue;
                boolean all = true;
                for (Row r : files) { if (!deleteRow(r)) all = false; }
                if (all) {
                    JSONObject meta = metaAll();
                    meta.remove(id);
                    metaWrite(meta);
                    n++;
                }
            } catch (Throwable ignore) { }
        }
        return n;
    }

    /**
     * Success means the provider deleted more than zero rows on API 29+, or File.delete returned
     * true on older releases; any exception counts as failure.
     */
    private boolean deleteRow(Row r) {
        try {
            if (scoped()) {
                return act.getContentResolver().delete(Uri.parse(r.uri), null, null) > 0;
            }
            File f = new File(Uri.parse(r.uri).getPath());
            boolean ok = f.delete();
            try {
                // Rescans the deleted path so the media index drops its entry.
                MediaScannerConnection.scanFile(act, new String[]{f.getAbsolutePath()}, null, null);
            } catch (Throwable ignore) { }
            return ok;
        } catch (Throwable t) { return false; }
    }
}
