/*
 * Tests of the page editing commands, driven through PageDriver: finding a sheet's corners,
 * cropping to a quad, stamping a signature, drawing over a page, OCR and the smart scanner. Each
 * test starts a PageDriver, adds pages through the picker, sends a named command with JSON
 * arguments, then checks the JSON reply and the pixels of the page's current JPEG. The helpers
 * make solid bitmaps, write them as JPEG files or PNG data URLs, and compare colours with a
 * tolerance.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /**
     * A solid bitmap; with Color.TRANSPARENT it becomes an empty layer to draw a signature or
     * markup on.
     */
    static Bitmap plain(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * JPEG at quality 95 drops alpha and blurs edges a little, so the pixel checks below go
     * through near() and never test for exact colours.
     */
    static File jpeg(Bitmap b) throws Exception {
        File f = File.createTempFile("page", ".jpg");
        FileOutputStream o = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        o.close();
        return f;
    }

    /**
     * PNG keeps transparency, which the stamp and markup commands need so that only the drawn
     * parts cover the page.
     */
    static String png(Bitmap b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return "data:image/png;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
    }

    /** Imports b through the picker, as the page's `pick` does. */
    static JSONObject pick(PageDriver d, Bitmap b) throws Exception {
        JSONObject r = d.pick(jpeg(b), "{}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        return r;
    }

    /** The page's image as it is now. */
    static Bitmap page(PageDriver d, int i) {
        // Reads the page's file anew from the shared Pages list, because every edit points the
        // page at a new file.
        return BitmapFactory.decodeFile(Pages.get(d.act).pages.get(i).file.getAbsolutePath());
    }

    static void near(int want, int got) {
        int d = 0;
        // Shifts 0, 8 and 16 take blue, green and red, and alpha is ignored; for example, want
        // FFFF0000 against got FFE01010 differs by 31, 16 and 16, and the largest, 31, is under
        // 60, so it passes.
        for (int s = 0; s < 24; s += 8) d = Math.max(d, Math.abs((want >> s & 255) - (got >> s & 255)));
        assertTrue(Integer.toHexString(want) + " != " + Integer.toHexString(got), d < 60);
    }

    @Test public void scandetect() throws Exception {
        PageDriver d = PageDriver.start();
        // a light sheet, turned a little, with lines of text on a dark table
        d.pick(PagesTest.sheetPhoto(File.createTempFile("sheet", ".jpg")), "{}");
        pick(d, plain(600, 800, 0xFF808080));
        JSONObject r = d.call("scandetect", "{\"i\":0}");
        assertTrue(r.toString(), r.getBoolean("found"));
        JSONArray q = r.getJSONArray("q");
        // Sixteen values are eight x,y points, corners and the midpoints between them, so corner k
        // sits at indexes k*4 and k*4+1; the checks skip the midpoints.
        assertEquals(16, q.length());
        float[] want = { 260 / 1200f, 220 / 1600f, 980 / 1200f, 260 / 1600f, 940 / 1200f, 1380 / 1600f, 220 / 1200f, 1340 / 1600f };
        for (int k = 0; k < 4; k++) {
            assertEquals(q.toString(), want[k * 2], q.getDouble(k * 4), 0.03);
            assertEquals(q.toString(), want[k * 2 + 1], q.getDouble(k * 4 + 1), 0.03);
        }
        // Page 1 is flat grey, so no sheet is found; the reply is still ok and gives a quad set
        // 0.04 in from the edges, whose first x is 0.04 and whose x at index 8, the opposite
        // corner, is 0.96.
        r = d.call("scandetect", "{\"i\":1}");
        assertTrue(r.getBoolean("ok"));
        assertFalse(r.toString(), r.getBoolean("found"));
        assertEquals(0.04, r.getJSONArray("q").getDouble(0), 1e-9);
        assertEquals(0.96, r.getJSONArray("q").getDouble(8), 1e-9);
    }

    @Test public void scanrect() throws Exception {
        PageDriver d = PageDriver.start();
        Bitmap b = plain(600, 800, Color.WHITE);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(60, 80, 160, 180, p);      // at the crop's top-left
        p.setColor(Color.BLUE);
        c.drawRect(440, 380, 540, 480, p);    // at the crop's bottom-right
        p.setColor(0xFFE66E6E);
        c.drawRect(250, 200, 350, 300, p);    // a flat pink stamp
        pick(d, b);
        pick(d, b);
        // Eight values are four corners; x runs 0.1 to 0.9 of 600, giving 480, and y runs 0.1 to
        // 0.6 of 800, giving 400, with the crop starting at (60, 80).
        JSONObject r = d.call("scanrect", "{\"i\":0,\"q\":[0.1,0.1,0.9,0.1,0.9,0.6,0.1,0.6]}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        JSONObject p0 = r.getJSONArray("pages").getJSONObject(0), p1 = r.getJSONArray("pages").getJSONObject(1);
        assertEquals(480, p0.getInt("w"));
        assertEquals(400, p0.getInt("h"));
        // Without "all" only page 0 is cut, so page 1 keeps its 600 width.
        assertEquals(600, p1.getInt("w"));
        Bitmap o = page(d, 0);
        near(Color.RED, o.getPixel(40, 40));
        // Pixel (440, 360) of the crop is (500, 440) of the original, which is inside the blue
        // square; likewise (240, 170) below is the middle of the pink square.
        near(Color.BLUE, o.getPixel(440, 360));
        near(Color.WHITE, o.getPixel(440, 40));
        // levels stretched (230 to 217, 110 to 37), and a flat area is not sharpened off its colour
        assertEquals(Integer.toHexString(o.getPixel(240, 170)), 37, Color.green(o.getPixel(240, 170)), 12);
        assertEquals(37, Color.blue(o.getPixel(240, 170)), 12);
        // With "all" the same quad cuts every page: page 0, already 480 x 400, halves to 240 x
        // 200, and page 1 halves from 600 x 800 to 300 x 400, where the red square still lies at
        // (110, 130) since the crop starts at the origin.
        r = d.call("scanrect", "{\"i\":0,\"all\":true,\"q\":[0,0,0.25,0,0.5,0,0.5,0.25,0.5,0.5,0.25,0.5,0,0.5,0,0.25]}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(240, r.getJSONArray("pages").getJSONObject(0).getInt("w"));
        assertEquals(200, r.getJSONArray("pages").getJSONObject(0).getInt("h"));
        assertEquals(300, r.getJSONArray("pages").getJSONObject(1).getInt("w"));
        assertEquals(400, r.getJSONArray("pages").getJSONObject(1).getInt("h"));
        near(Color.RED, page(d, 1).getPixel(110, 130));
        // Ten values are neither four corners nor eight points, so the command refuses with a
        // message.
        r = d.call("scanrect", "{\"i\":0,\"q\":[0,0,1,0,1,1,0,1,0.5,0.5]}");
        assertFalse(r.getBoolean("ok"));
        assertEquals("الزوايا ناقصة", r.getString("msg"));
    }

    @Test public void stamp() throws Exception {
        PageDriver d = PageDriver.start();
        pick(d, plain(600, 800, Color.WHITE));
        Bitmap sig = plain(200, 100, Color.TRANSPARENT);
        new Canvas(sig).drawColor(Color.BLUE);
        // The stamp is 0.25 of the 600 width, so 150 wide, and keeps its 2:1 shape, so 75 high; x
        // and y place its top-left at (300, 400), hence blue at (305, 405) and (445, 470), but
        // white at x 295 and at y 480.
        JSONObject r = d.call("stamp", new JSONObject().put("i", 0).put("png", png(sig))
                .put("x", 0.5).put("y", 0.5).put("w", 0.25).toString());
        assertTrue(r.toString(), r.getBoolean("ok"));
        Bitmap o = page(d, 0);
        near(Color.BLUE, o.getPixel(305, 405));
        near(Color.BLUE, o.getPixel(445, 470));
        near(Color.WHITE, o.getPixel(295, 405));
        near(Color.WHITE, o.getPixel(305, 480));
        // Without a png there is nothing to stamp, and the call fails.
        r = d.call("stamp", "{\"i\":0}");
        assertFalse(r.getBoolean("ok"));
        assertEquals("التوقيع مش موجود", r.getString("msg"));
    }

    @Test public void markup() throws Exception {
        PageDriver d = PageDriver.start();
        pick(d, plain(600, 800, Color.WHITE));
        d.call("rotate", "{\"i\":0}");       // shown as 800 x 600
        // a mark at the top-left of the page as it is shown
        Bitmap lay = plain(800, 600, Color.TRANSPARENT);
        // The layer has the shown size, 800 x 600; the command turns it back by the page's rot, so
        // the mark lands on the file's top-right, at x 450 to 600 and y 0 to 200.
        new Canvas(lay).drawRect(0, 0, 200, 150, paint(Color.RED));
        JSONObject r = d.call("markup", new JSONObject().put("i", 0).put("png", png(lay)).toString());
        assertTrue(r.toString(), r.getBoolean("ok"));
        Bitmap o = page(d, 0);
        assertEquals(600, o.getWidth());
        near(Color.RED, o.getPixel(580, 20));    // the file's top-right is shown top-left
        near(Color.WHITE, o.getPixel(20, 780));
        // a second drawing replaces the first
        lay = plain(800, 600, Color.TRANSPARENT);
        // The shown bottom-right maps to the file's bottom-left, and the red mark is gone, so the
        // drawing was laid on the page as it was before the first drawing.
        new Canvas(lay).drawRect(600, 450, 800, 600, paint(Color.BLUE));
        d.call("markup", new JSONObject().put("i", 0).put("png", png(lay)).toString());
        o = page(d, 0);
        near(Color.WHITE, o.getPixel(580, 20));
        near(Color.BLUE, o.getPixel(20, 780));
        // a crop after drawing is kept by the next drawing
        d.call("scanrect", "{\"i\":0,\"q\":[0,0,0.5,0,0.5,0.5,0,0.5]}");
        r = d.call("markup", new JSONObject().put("i", 0).put("png", png(plain(400, 300, Color.TRANSPARENT))).toString());
        assertEquals(300, r.getJSONArray("pages").getJSONObject(0).getInt("w"));
        assertEquals(400, page(d, 0).getHeight());
    }

    static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    @Test public void ocr() throws Exception {
        PageDriver d = PageDriver.start();
        Bitmap b = plain(1200, 500, Color.WHITE);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(60);
        // One Latin line and one right-aligned Arabic line; the reply must hold both, while the
        // blank page 1 yields no text and fails.
        c.drawText("Printing made simple", 80, 150, p);
        p.setTextAlign(Paint.Align.RIGHT);
        c.drawText("مرحبا بالعالم", 1100, 350, p);
        pick(d, b);
        pick(d, plain(600, 800, Color.WHITE));
        JSONObject r = d.call("ocr", "{\"i\":0}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        String t = r.getString("text");
        assertTrue(t, t.contains("Printing made simple"));
        assertTrue(t, t.contains("مرحبا بالعالم"));
        r = d.call("ocr", "{\"i\":1}");
        assertFalse(r.toString(), r.getBoolean("ok"));
    }

    @Test public void smartscan() throws Exception {
        PageDriver d = PageDriver.start();
        int id = d.send("smartscan", "{}").getInt("async");
        d.idle();
        // Play services' scanner screen (the ML Kit stand-in) answers with the pages it scanned
        Intent scanner = shadowOf(d.act).getNextStartedActivityForResult().intent;
        // The scanner is asked for at most 30 pages; its reply lists two JPEG uris, and the
        // command adds both in order, the second being 800 wide.
        assertEquals(30, scanner.getIntExtra("pageLimit", 0));
        ArrayList<Uri> got = new ArrayList<Uri>();
        got.add(Uri.fromFile(jpeg(plain(600, 800, Color.WHITE))));
        got.add(Uri.fromFile(jpeg(plain(800, 600, Color.WHITE))));
        shadowOf(d.act).receiveResult(scanner, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("pages", got));
        JSONObject r = d.await(id, 60000);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(2, r.getInt("added"));
        assertEquals("2 صفحة", r.getString("msg"));
        assertEquals(800, r.getJSONArray("pages").getJSONObject(1).getInt("w"));
    }
}
