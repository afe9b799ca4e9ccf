/*
 * Robolectric tests of the page's share and print calls, driven through PageDriver. Pages are
 * picked first, then share, shareimg, sharedo, shareapps, sharetext, print and testpage are
 * called. Each test checks the resulting send intent or the spooled PDF. Shared files are read
 * back through the content resolver and inspected with PDFBox or BitmapFactory. Print output is
 * read from the file ShadowPrintManager records.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.velsaza.printer.StoreTest.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velsaza.printer.host.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Decodes the full image from the shared Uri's bytes and returns its pixel height.
     */
    static int jpegHeight(Uri u) throws Exception {
        byte[] b = read(u);
        return BitmapFactory.decodeByteArray(b, 0, b.length).getHeight();
    }

    @Test public void shareAsPdfAndImages() throws Exception {
        PageDriver d = PageDriver.start();
        pick(d, page("ORANGE"));
        pick(d, page("LEMON"));
        // Page indexes are zero-based into the picked list, so [1] shares only LEMON; landscape 1
        // must make the page wider than tall, checked below.
        assertTrue(d.call("share", "{\"pages\":[1],\"landscape\":1}").getBoolean("ok"));
        Intent i = shared(d);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("application/pdf", i.getType());
        // The receiving app can read the content Uri only with this grant flag set.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (PDDocument doc = Loader.loadPDF(read(streams(i).get(0)))) {
            assertEquals(1, doc.getNumberOfPages());
            assertTrue(doc.getPage(0).getMediaBox().getWidth() > doc.getPage(0).getMediaBox().getHeight());
        }
        // the app it went to opens it to edit in place: what it holds stays
        int len = read(streams(i).get(0)).length;
        // Opening the shared file read-write, as an editing app would, must not truncate it; the
        // length before and after must match.
        d.act.getContentResolver().openFileDescriptor(streams(i).get(0), "rw").close();
        assertEquals(len, read(streams(i).get(0)).length);

        // With an empty request both picked pages go out as separate JPEGs in one
        // ACTION_SEND_MULTIPLE.
        assertEquals(2, d.call("shareimg", "{}").getInt("count"));
        i = shared(d);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
        assertEquals(2, streams(i).size());
        assertEquals(1754, jpegHeight(streams(i).get(1)));

        // sharedo addresses the intent to the named package and reports the page count and byte
        // size; the size must equal the shared file's length, and page 0 must hold ORANGE.
        JSONObject o = d.call("sharedo", "{\"kind\":\"pdf\",\"pkg\":\"com.mail\",\"pages\":[0]}");
        assertEquals(1, o.getInt("pages"));
        i = shared(d);
        assertEquals("com.mail", i.getPackage());
        byte[] pdf = read(streams(i).get(0));
        assertEquals(o.getLong("size"), pdf.length);
        assertTrue(text(pdf).contains("ORANGE"));

        // A single image goes as ACTION_SEND rather than SEND_MULTIPLE.
        assertEquals(1, d.call("sharedo", "{\"kind\":\"img\",\"pkg\":\"com.chat\",\"pages\":[1]}").getInt("count"));
        i = shared(d);
        assertEquals("com.chat", i.getPackage());
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals(1754, jpegHeight(streams(i).get(0)));
    }

    /**
     * Builds a fake resolvable activity for pkg with a non-localized label; StartCommand's !app
     * line reuses it to install share targets.
     */
    static ResolveInfo target(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Send";
        ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.nonLocalizedLabel = label;
        return ri;
    }

    @Test public void shareAppsAndText() throws Exception {
        PageDriver d = PageDriver.start();
        Intent q = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        // Four targets are registered, but the app itself and the second com.mail entry must both
        // be dropped, leaving one entry per other package, the first label kept.
        for (ResolveInfo ri : new ResolveInfo[] { target("com.mail", "Mail"), target(d.act.getPackageName(), "Printa"),
                target("com.mail", "Mail 2"), target("com.chat", "Chat") })
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(q, ri);
        JSONArray l = d.call("shareapps", "{\"kind\":\"pdf\"}").getJSONArray("list");
        assertEquals(2, l.length());
        assertEquals("com.mail", l.getJSONObject(0).getString("p"));
        assertEquals("Mail", l.getJSONObject(0).getString("name"));
        assertEquals("com.chat", l.getJSONObject(1).getString("p"));

        // An empty text is refused with ok false.
        assertFalse(d.call("sharetext", "{\"text\":\"\"}").getBoolean("ok"));
        assertTrue(d.call("sharetext", "{\"text\":\"job log\"}").getBoolean("ok"));
        Intent i = shared(d);
        assertEquals("text/plain", i.getType());
        assertEquals("job log", i.getStringExtra(Intent.EXTRA_TEXT));
        // The shared text carries Printa.txt as its subject.
        assertEquals("Printa.txt", i.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Runs pending work so the print job completes, then loads the PDF that ShadowPrintManager
     * last spooled; callers must close it.
     */
    static PDDocument spooled(PageDriver d) throws Exception {
        d.idle();
        return Loader.loadPDF(java.nio.file.Files.readAllBytes(ShadowPrintManager.spooled.toPath()));
    }

    @Test public void printDialog() throws Exception {
        PageDriver d = PageDriver.start();
        pick(d, page("ORANGE"));
        pick(d, page("LEMON"));
        pick(d, page("PEACH"));
        // Pages 0 and 2 on A5 landscape: the spooled pages must measure about 595 by 420 points,
        // long side across.
        JSONObject o = d.call("print", "{\"pages\":[0,2],\"media\":\"A5\",\"landscape\":1}");
        assertEquals(2, o.getInt("count"));
        try (PDDocument doc = spooled(d)) {
            assertEquals(2, doc.getNumberOfPages());
            PDRectangle r = doc.getPage(1).getMediaBox();
            assertEquals(595, r.getWidth(), 1);
            assertEquals(420, r.getHeight(), 1);
        }
        // The print info handed to the print manager must carry the same page count as the spooled
        // PDF.
        assertEquals(2, ShadowPrintManager.info.getPageCount());

        // testpage prints one page at Letter size, 612 by 792 points, and replaces the earlier
        // spool.
        assertTrue(d.call("testpage", "{\"media\":\"LETTER\"}").getBoolean("ok"));
        try (PDDocument doc = spooled(d)) {
            assertEquals(1, doc.getNumberOfPages());
            assertEquals(612, doc.getPage(0).getMediaBox().getWidth(), 1);
            assertEquals(792, doc.getPage(0).getMediaBox().getHeight(), 1);
        }
        assertEquals(1, ShadowPrintManager.info.getPageCount());
    }
}
