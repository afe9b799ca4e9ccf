/*
 * Exercises the app's saved-files library through PageDriver. Pages are imported from generated
 * JPEGs, saved as PDFs or image sets, then listed, starred, previewed, reopened, shared and
 * deleted. Saving to a user-chosen document goes through the system picker. Helpers read any
 * content Uri back and extract PDF text with PDFBox, so a test can tell which pages landed in a
 * file by the word drawn on each. Every test starts its own PageDriver and imports its own pages.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** A JPEG page with one big word on it. */
    static File page(String word) throws Exception {
        // Draws the word in black at 140 px on a white 1240 by 1754 canvas; the tests tell pages
        // apart only by these words.
        Bitmap b = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(140);
        new Canvas(b).drawText(word, 120, 500, p);
        // createTempFile gives each call a unique name, so repeated pages never overwrite one
        // another.
        File f = File.createTempFile("page", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream os = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 92, os);
        os.close();
        return f;
    }

    /** Imports f as the file picker's answer. */
    static JSONObject pick(PageDriver d, File f) throws Exception {
        return d.pick(f, "{}");
    }

    static byte[] read(Uri u) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(u);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Copies the whole stream in 64 KiB chunks and stops at the first read returning 0 or -1.
        byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        in.close();
        return bo.toByteArray();
    }

    static String text(byte[] pdf) throws Exception {
        // Only text content is extracted, so a page kept purely as an image yields no words.
        try (PDDocument doc = Loader.loadPDF(pdf)) { return new PDFTextStripper().getText(doc); }
    }

    /** The share screen's intent (unwrapped from the chooser) and the files it hands over. */
    static Intent shared(PageDriver d) {
        // Lets pending work run first, so the share activity asked for by the last call has been
        // started.
        d.idle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A chooser carries the wrapped intent in EXTRA_INTENT; a direct share is returned as is.
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return i;
    }

    static java.util.List<Uri> streams(Intent i) {
        if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) return i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Any other action is read as a single EXTRA_STREAM in a one-element list, which holds
        // null if that extra is absent.
        return java.util.Collections.singletonList((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    static JSONObject file(JSONObject list, String id) throws Exception {
        org.json.JSONArray a = list.getJSONArray("files");
        // Linear search by id; returns null when no entry matches.
        for (int k = 0; k < a.length(); k++) if (a.getJSONObject(k).getString("id").equals(id)) return a.getJSONObject(k);
        return null;
    }

    @Test public void libsave() throws Exception {
        PageDriver d = PageDriver.start();
        assertTrue(pick(d, page("INVOICE")).getBoolean("ok"));
        assertTrue(pick(d, page("ORANGE")).getBoolean("ok"));
        // Saves only page 1, so the extracted text must hold ORANGE but not INVOICE, and size must
        // equal the bytes the Uri serves.
        JSONObject o = d.call("libsave", "{\"pages\":[1],\"n\":\"bill\"}");
        assertTrue(o.toString(), o.getBoolean("ok"));
        assertEquals("bill", o.getString("id"));
        assertEquals("Download/Printa", o.getString("where"));
        byte[] pdf = read(Uri.parse(o.getString("uri")));
        assertEquals(o.getLong("size"), pdf.length);
        String t = text(pdf);
        assertTrue(t, t.contains("ORANGE"));
        assertFalse(t, t.contains("INVOICE"));
        // With no pages key both imported pages are saved, and an empty name is replaced by a
        // generated one.
        JSONObject o2 = d.call("libsave", "{\"n\":\"\"}");
        assertTrue(o2.toString(), o2.getString("name").startsWith("مسح 20"));
        assertEquals(2, o2.getInt("pages"));
        assertEquals(2, d.call("liblist", "").getJSONArray("files").length());
        // below Android 10 the file goes straight into Download/Printa, under the same safe name
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // The older path writes straight into shared storage, so write permission is granted for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The finally restores SDK_INT, since the static field would otherwise stay at 28 for
        // later code in this JVM.
        try {
            // The slash cannot stay in a file name, so a/b is saved as "a b", percent-encoded in
            // the Uri as a%20b.pdf.
            o = d.call("libsave", "{\"pages\":[0],\"n\":\"a/b\"}");
            assertTrue(o.toString(), o.getString("uri").endsWith("/Download/Printa/a%20b.pdf"));
        } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35); }
    }

    @Test public void savedImagesAndLog() throws Exception {
        PageDriver d = PageDriver.start();
        pick(d, page("ORANGE"));
        pick(d, page("LEMON"));
        // The trailing colon is dropped from the id, and one JPEG is written per page, so count is
        // 2.
        JSONObject im = d.call("libsaveimg", "{\"n\":\"shots:\"}");
        assertTrue(im.toString(), im.getBoolean("ok"));
        assertEquals("shots", im.getString("id"));
        assertEquals(2, im.getInt("count"));
        assertEquals("shots - صفحة 1.jpg", im.getJSONArray("files").getString(0));
        JSONObject lg = d.call("logsave", "{\"n\":\"log\"}");
        assertTrue(lg.toString(), lg.getBoolean("ok"));
        JSONObject list = d.call("liblist", "");
        JSONObject f = file(list, "shots");
        assertEquals("img", f.getString("kind"));
        assertEquals(2, f.getInt("p"));
        // A list entry's s must equal the size libsaveimg reported; t must be within two minutes
        // of the clock.
        assertEquals(im.getLong("size"), f.getLong("s"));
        assertFalse(f.getBoolean("star"));
        f = file(list, "log");
        assertEquals("pdf", f.getString("kind"));
        assertEquals(2, f.getInt("p"));
        assertEquals(lg.getLong("size"), f.getLong("s"));
        assertTrue(Math.abs(System.currentTimeMillis() - f.getLong("t")) < 120000);

        // the share screen gets content Uris that Files serves
        assertTrue(d.call("libshare", "{\"id\":\"shots\",\"as\":\"img\"}").getBoolean("ok"));
        Intent i = shared(d);
        assertEquals("image/jpeg", i.getType());
        java.util.List<Uri> us = streams(i);
        assertEquals(2, us.size());
        for (Uri u : us) {
            assertEquals(Files.AUTH, u.getAuthority());
            byte[] b = read(u);
            // A height of 1754 means the shared JPEGs keep the imported page's full height.
            assertEquals(1754, android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length).getHeight());
        }
        assertTrue(d.call("libshare", "{\"id\":\"log\",\"as\":\"pdf\"}").getBoolean("ok"));
        i = shared(d);
        assertEquals("application/pdf", i.getType());
        String t = text(read(streams(i).get(0)));
        assertTrue(t, t.contains("ORANGE") && t.contains("LEMON"));
        assertFalse("no page numbers: " + t, t.contains(" / 2"));
        // A PDF entry cannot be shared as images.
        assertFalse(d.call("libshare", "{\"id\":\"log\",\"as\":\"img\"}").getBoolean("ok"));
    }

    @Test public void libraryKeepsAndDrops() throws Exception {
        PageDriver d = PageDriver.start();
        pick(d, page("ORANGE"));
        pick(d, page("LEMON"));
        d.call("logsave", "{\"n\":\"log\",\"landscape\":1}");
        d.call("libsaveimg", "{\"n\":\"shots\",\"pages\":[0]}");
        d.call("libsave", "{\"n\":\"bill\",\"pages\":[1]}");
        assertTrue(d.call("libstar", "{\"id\":\"log\",\"star\":true}").getBoolean("ok"));
        assertTrue(file(d.call("liblist", ""), "log").getBoolean("star"));

        // Page 5 of a 2-page file is clamped to the last index, so i comes back as 1; the
        // landscape save makes w exceed h.
        JSONObject pg = d.call("pdfpage", "{\"id\":\"log\",\"i\":5}");
        assertEquals(2, pg.getInt("n"));
        assertEquals(1, pg.getInt("i"));
        assertTrue(pg.getInt("w") > pg.getInt("h"));
        assertTrue(pg.getString("img").startsWith("data:image/jpeg;base64,"));

        // Reopening bill puts its one page back among the working pages, renamed to x.pdf.
        JSONObject op = d.call("libopen", "{\"id\":\"bill\",\"name\":\"x\"}");
        assertEquals(1, op.getJSONArray("pages").length());
        assertEquals("x.pdf", op.getJSONArray("pages").getJSONObject(0).getString("n"));

        JSONObject del = d.call("libdel", "{\"id\":\"log\"}");
        assertFalse(del.getBoolean("ok"));
        assertEquals("الملف مميز، شيل التمييز الأول", del.getString("msg"));
        assertTrue(d.call("libdel", "{\"id\":\"bill\"}").getBoolean("ok"));
        assertFalse(d.call("libdel", "{\"id\":\"bill\"}").getBoolean("ok"));
        // The starred log is skipped and shots is deleted, leaving only log.
        JSONObject many = d.call("libdelmany", "{\"ids\":[\"log\",\"shots\"]}");
        assertEquals(1, many.getInt("deleted"));
        assertEquals(1, many.getInt("skipped"));
        JSONObject list = d.call("liblist", "");
        assertEquals(1, list.getJSONArray("files").length());
        assertNotNull(file(list, "log"));
    }

    @Test public void savepdf() throws Exception {
        PageDriver d = PageDriver.start();
        pick(d, page("ORANGE"));
        // send returns an async id at once; the result only arrives after the picker answers, so
        // await follows receiveResult.
        int id = d.send("savepdf", "{\"name\":\"a.pdf\"}").getInt("async");
        d.idle();
        Intent asked = shadowOf(d.act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals("a.pdf", asked.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.pdf");
        Uri dst = Files.uriFor(out);
        shadowOf(d.act).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(dst));
        assertTrue(d.await(id, 60000).getBoolean("ok"));
        try (PDDocument doc = Loader.loadPDF(read(dst))) { assertEquals(1, doc.getNumberOfPages()); }
        // then the text layer replaces it
        long end = System.currentTimeMillis() + 60000;
        String t = "";
        // Polls every 200 ms for up to 60 s; read or parse errors are ignored because the file may
        // be caught mid-rewrite.
        while (!t.contains("ORANGE") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            try { t = text(read(dst)); } catch (Exception e) { }
        }
        assertTrue(t, t.contains("ORANGE"));

        id = d.send("savepdf", "{}").getInt("async");
        d.idle();
        asked = shadowOf(d.act).getNextStartedActivityForResult().intent;
        // A cancelled picker must end the pending call with ok false and cancel true.
        shadowOf(d.act).receiveResult(asked, Activity.RESULT_CANCELED, null);
        JSONObject c = d.await(id, 10000);
        assertFalse(c.getBoolean("ok"));
        assertTrue(c.getBoolean("cancel"));
    }
}
