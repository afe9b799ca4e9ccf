package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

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

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** A JPEG page with one big word on it. */
    static File page(String word) throws Exception {
        Bitmap b = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(140);
        new Canvas(b).drawText(word, 120, 500, p);
        File f = File.createTempFile("page", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream os = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 92, os);
        os.close();
        return f;
    }

    /** Imports f as the file picker's answer. */
    static JSONObject pick(PageDriver d, File f) throws Exception {
        int id = d.send("pick", "{}").getInt("async");
        d.idle();
        Intent asked = shadowOf(d.act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(d.act).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return d.await(id, 60000);
    }

    static byte[] read(Uri u) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(u);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        in.close();
        return bo.toByteArray();
    }

    static String text(byte[] pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) { return new PDFTextStripper().getText(doc); }
    }

    @Test public void libsave() throws Exception {
        PageDriver d = PageDriver.start();
        assertTrue(pick(d, page("INVOICE")).getBoolean("ok"));
        assertTrue(pick(d, page("ORANGE")).getBoolean("ok"));
        JSONObject o = d.call("libsave", "{\"pages\":[1],\"n\":\"bill\"}");
        assertTrue(o.toString(), o.getBoolean("ok"));
        assertEquals("bill", o.getString("id"));
        byte[] pdf = read(Uri.parse(o.getString("uri")));
        assertEquals(o.getLong("size"), pdf.length);
        String t = text(pdf);
        assertTrue(t, t.contains("ORANGE"));
        assertFalse(t, t.contains("INVOICE"));
        JSONObject o2 = d.call("libsave", "{\"n\":\"\"}");
        assertTrue(o2.toString(), o2.getString("name").startsWith("مسح 20"));
        assertEquals(2, o2.getInt("pages"));
    }
}
