/*
 * Drives the app's USB printer features against a simulated printer: ShadowUsbDeviceConnection
 * supplies the device and records every byte sent to it, and the tests decode what the app wrote.
 * Print jobs are checked either as a PDF after the exit sequence or as an SPL3 stream. spl3Pages
 * walks that stream record by record and unpack decompresses each band to recover copies,
 * resolution, rows and the leftmost inked pixel per page. Other tests cover listing and attach
 * intents, the PJL diagnostic report, status with and without permission, calibration stored in
 * preferences, and test pages.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.velsaza.printer.host.ShadowUsbDeviceConnection;
import com.velsaza.printer.host.ShadowUsbPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    /**
     * The PJL universal exit language sequence, 9 characters long.
     */
    static final String UEL = "\u001b%-12345X";

    UsbDevice dev = ShadowUsbDeviceConnection.device();

    PageDriver attached() {
        PageDriver d = PageDriver.start();
        // Attaching with permission granted lets print calls reach the device without a prompt.
        shadowOf((UsbManager) d.act.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        return d;
    }

    /** Answers the pick screen with a file, as the document picker would. */
    static JSONObject pick(PageDriver d, File f) throws Exception {
        return d.pick(f, "{}");
    }

    static File jpeg(PageDriver d) throws Exception {
        Bitmap b = Bitmap.createBitmap(620, 877, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // A solid black box from x 100 to 399 and y 100 to 299 gives the page a clear leftmost ink
        // column.
        for (int y = 100; y < 300; y++) for (int x = 100; x < 400; x++) b.setPixel(x, y, Color.BLACK);
        File f = new File(d.act.getCacheDir(), "page.jpg");
        FileOutputStream os = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, os); os.close();
        return f;
    }

    /** An A4 PDF with a black box at its left edge, 100 pt wide. */
    static File pdf(PageDriver d) throws Exception {
        File f = new File(d.act.getCacheDir(), "doc.pdf");
        PDDocument doc = new PDDocument();
        PDPage pg = new PDPage(PDRectangle.A4); doc.addPage(pg);
        PDPageContentStream cs = new PDPageContentStream(doc, pg);
        // A text-free page whose only ink, a filled 100 by 200 pt rectangle, starts at x 0.
        cs.addRect(0, 400, 100, 200); cs.fill(); cs.close();
        doc.save(f); doc.close();
        return f;
    }

    /**
     * Tests note the received length before a call, so this returns only that call's bytes.
     */
    byte[] took(int from) {
        byte[] all = ShadowUsbDeviceConnection.received(dev);
        return Arrays.copyOfRange(all, from, all.length);
    }

    /**
     * ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
     */
    static String text(byte[] b) { return new String(b, StandardCharsets.ISO_8859_1); }

    /**
     * Reads an SPL3 job after ENTER LANGUAGE: each page as {copies, dpi, rows, leftmost ink column
     * or -1}, decoding every band (0x11 compression, column order).
     */
    static List<int[]> spl3Pages(byte[] job) {
        // Records start right after the 28-byte ENTER LANGUAGE line; a miss gives -1 + 28 = 27,
        // which the next assertion rejects.
        String s = text(job);
        int p = s.indexOf("@PJL ENTER LANGUAGE = QPDL\r\n") + 28;
        assertTrue(s, p > 28);
        List<int[]> pages = new ArrayList<int[]>();
        int[] cur = null;
        while (job[p] != 9) {
            int k = job[p] & 0xFF;
            // Page start, 17 bytes: byte p+1 times 100 is the dpi (6 gives 600) and p+2..p+3 the
            // big-endian copy count; the leftmost column starts at -1 for no ink yet.
            if (k == 0) { cur = new int[] { (job[p + 2] & 0xFF) << 8 | job[p + 3] & 0xFF, (job[p + 1] & 0xFF) * 100, 0, -1 }; p += 17; }
            else if (k == 1) { assertEquals(cur[0], (job[p + 1] & 0xFF) << 8 | job[p + 2] & 0xFF); pages.add(cur); p += 3; }
            else {
                // Anything else must be a band record; a page end (kind 1) is 3 bytes whose copy
                // count must match the open page.
                assertEquals(0x0C, k);
                int size = (job[p + 7] & 0xFF) << 24 | (job[p + 8] & 0xFF) << 16 | (job[p + 9] & 0xFF) << 8 | job[p + 10] & 0xFF;
                // The big-endian size counts the bytes after the 11-byte header, and the data
                // skips 4 bytes at each end: with size 100 it is p+15 up to p+107.
                byte[] band = unpack(Arrays.copyOfRange(job, p + 15, p + 11 + size - 4));
                // Decoded bands store 128 row bytes per column of 8 pixels, so a 38912-byte band
                // holds 304 columns.
                int cols = band.length / 128;
                // Scanning stops at a column that begins at or past the best x, since nothing in
                // it can lie further left.
                for (int c = 0; c < cols && (cur[3] < 0 || c * 8 < cur[3]); c++)
                    for (int y = 0; y < 128; y++) {
                        // A 0 bit is ink, so the byte is inverted; numberOfLeadingZeros minus 24
                        // locates the leftmost set bit, so 0x20 gives offset 2.
                        int v = ~band[c * 128 + y] & 0xFF;
                        if (v != 0) { int x = c * 8 + Integer.numberOfLeadingZeros(v) - 24; if (cur[3] < 0 || x < cur[3]) cur[3] = x; }
                    }
                cur[2] += 128; p += 11 + size;
            }
        }
        // After the terminating 9 the job must end with exactly one UEL.
        assertEquals(UEL, s.substring(p + 1));
        return pages;
    }

    static byte[] unpack(byte[] c) {
        // Bytes 0..1 give a little-endian count of leading literal bytes, bytes 4..131 hold 64
        // little-endian back-reference distances, and codes start at byte 132.
        int raw = c[0] & 0xFF | (c[1] & 0xFF) << 8, p = 4 + 128, n = 0;
        int[] occ = new int[64];
        for (int i = 0; i < 64; i++) occ[i] = c[4 + 2 * i] & 0xFF | (c[5 + 2 * i] & 0xFF) << 8;
        byte[] o = new byte[1 << 18];
        // Codes below 0x80 are literal runs of b+1 input bytes; codes with the top bit set are
        // back-references.
        while (p < c.length) {
            int b = c[p++] & 0xFF;
            if (raw > 0) { o[n++] = (byte) b; raw--; }
            else if ((b & 0x80) != 0) {
                // Length is the low 7 bits of b plus b2's top two bits as bits 7 and 8, plus 3:
                // 0x85 then 0x41 copies 136 bytes from occ[1] back.
                int b2 = c[p++] & 0xFF, m = ((b & 127) | (b2 & 192) << 1) + 3;
                // Copies byte by byte so a distance shorter than the length repeats freshly
                // written bytes.
                for (int i = 0; i < m; i++, n++) o[n] = o[n - occ[b2 & 63]];
            } else { System.arraycopy(c, p, o, n, b + 1); p += b + 1; n += b + 1; }
        }
        return Arrays.copyOf(o, n);
    }

    @Test public void usbListAndAttach() throws Exception {
        PageDriver d = PageDriver.start();
        assertFalse(d.call("usb", "").getBoolean("attached"));
        UsbManager um = (UsbManager) d.act.getSystemService(Context.USB_SERVICE);
        shadowOf(um).addOrUpdateUsbDevice(dev, true);
        JSONObject o = d.call("usb", "");
        assertTrue(o.toString(), o.getBoolean("attached"));
        JSONObject dv = o.getJSONArray("devices").getJSONObject(0);
        assertEquals("M2825ND Series", dv.getString("name"));
        assertEquals(0x04E8, dv.getInt("vendor"));
        assertEquals("/dev/bus/usb/001/002", dv.getString("id"));
        // an attach while the app runs pokes the page; a second one within 5 s opens no screen
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev);
        d.ctl.newIntent(attach);
        assertTrue(d.ran("window.onNativeUsb"));
        // A fresh activity started by the repeated attach finishes itself during create.
        assertTrue(Robolectric.buildActivity(MainActivity.class, attach).create().get().isFinishing());
        shadowOf(um).removeUsbDevice(dev);
        o = d.call("usb", "");
        assertFalse(o.getBoolean("attached"));
        assertEquals(0, o.getJSONArray("devices").length());
    }

    @Test public void usbprint() throws Exception {
        PageDriver d = attached();
        assertTrue(pick(d, jpeg(d)).getBoolean("ok"));
        assertTrue(pick(d, pdf(d)).getBoolean("ok"));
        // Pages 1, 0, 1 print the PDF, the JPEG and the PDF again, 2 copies each, with a 10 mm
        // margin.
        JSONObject r = d.call("usbprint", "{\"allow\":true,\"pages\":[1,0,1],\"copies\":2,\"margin\":10}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(3, r.getInt("pages"));
        byte[] job = took(0);
        // The device received one UEL, 9 bytes, more than sent reports.
        assertEquals(r.getInt("sent") + UEL.length(), job.length);
        assertTrue(text(job).startsWith(UEL + UEL + "@PJL SET JOBNAME=\"AlMatbaa\""));
        List<int[]> pages = spl3Pages(Arrays.copyOfRange(job, UEL.length(), job.length));
        assertEquals(3, pages.size());
        for (int[] p : pages) assertEquals(2, p[0]);
        // the PDF page goes at 1200 dpi; its left edge sits at the 10 mm margin, shifted once
        assertEquals(1200, pages.get(0)[1]);
        // 1216 * 8 = 9728 pixels across 210 mm puts a 10 mm margin at 463.2, rounded to 463.
        assertEquals(Math.round(10 * 1216 * 8 / 210.0), pages.get(0)[3]);
        assertEquals(600, pages.get(1)[1]);
        // as pdf the printer gets the built PDF after the UEL
        int from = ShadowUsbDeviceConnection.received(dev).length;
        // format pdf sends the built PDF instead of SPL3; allow 1 is accepted like true.
        r = d.call("usbprint", "{\"allow\":1,\"format\":\"pdf\",\"pages\":[1,0]}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(2, r.getInt("pages"));
        job = took(from);
        assertEquals(r.getLong("size") + UEL.length(), job.length);
        assertTrue(text(job).startsWith(UEL + "%PDF-"));
        assertEquals(2, org.apache.pdfbox.Loader.loadPDF(Arrays.copyOfRange(job, UEL.length(), job.length)).getNumberOfPages());
        // refused without allow, and with no pages; nothing reaches the printer
        from = ShadowUsbDeviceConnection.received(dev).length;
        // Refused without allow, and with no pages after clearPages; the unchanged byte count
        // shows nothing was sent.
        assertFalse(d.call("usbprint", "{\"pages\":[0]}").getBoolean("ok"));
        d.call("clearPages", "");
        r = d.call("usbprint", "{\"allow\":true}");
        assertFalse(r.getBoolean("ok"));
        assertEquals("مفيش صفحات", r.getString("msg"));
        assertEquals(from, ShadowUsbDeviceConnection.received(dev).length);
    }

    @Test public void usbprobe() throws Exception {
        PageDriver d = attached();
        JSONObject r = d.call("usbprobe", "{\"band\":1}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(1, r.getInt("pages"));
        assertTrue(r.getInt("size") < 4096);
        // Skipping one UEL leaves exactly the size bytes the reply reports, with first ink at
        // column 160.
        byte[] job = took(UEL.length());
        assertEquals(r.getInt("size"), job.length);
        List<int[]> pages = spl3Pages(job);
        assertEquals(1, pages.size());
        assertEquals(160, pages.get(0)[3]);
    }

    @Test public void usbdiag() throws Exception {
        PageDriver d = attached();
        JSONObject r = d.call("usbdiag", "{}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        String rep = r.getString("reply");
        assertTrue(rep, rep.contains("المعرّف (CRLF): @PJL INFO ID\n\"Samsung M2825ND Series\""));
        assertTrue(rep, rep.contains("المعرّف (LF): @PJL INFO ID\n\"Samsung"));
        assertTrue(rep, rep.contains("اللغات: @PJL INFO CONFIG\nIN TRAYS [2 ENUMERATED]"));
        assertTrue(rep, rep.contains("SPL3"));
        assertTrue(rep, rep.contains("الحالة: @PJL INFO STATUS\nCODE=10001\nDISPLAY=\"Ready\""));
        assertTrue(rep, rep.contains("صدى: @PJL ECHO ALMATBAA"));
        // a printer that takes nothing fails the first command, and says so
        ShadowUsbDeviceConnection.full = true;
        // full is static and shared by every test, so finally resets it even if the call throws.
        try {
            r = d.call("usbdiag", "{}");
        } finally { ShadowUsbDeviceConnection.full = false; }
        assertFalse(r.getBoolean("ok"));
        assertEquals("المعرّف (CRLF): الطابعة مش بتستقبل على الكابل", r.getString("reply"));
    }

    @Test public void statusViaUsb() throws Exception {
        PageDriver d = attached();
        JSONObject r = d.call("status", "{\"via\":\"usb\"}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(0x18, r.getInt("port"));
        assertEquals("ready", r.getString("state"));
        assertEquals("Ready", r.getString("said"));
        assertTrue(text(ShadowUsbDeviceConnection.received(dev)).contains("@PJL INFO STATUS"));
        // without permission and without ask it says so instead of prompting
        UsbManager um = (UsbManager) d.act.getSystemService(Context.USB_SERVICE);
        shadowOf(um).revokePermission(um.getDeviceList().values().iterator().next(), d.act.getPackageName());
        r = d.call("status", "{}");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getBoolean("needPerm"));
        // with ask the system's dialog asks, and the user's pick decides
        for (boolean g : new boolean[] {false, true}) {
            // Each round starts an async status call, idles up to 500 times 10 ms apart until the
            // permission request appears, answers it, and expects ok to follow the answer.
            int id = d.send("status", "{\"ask\":true}").getInt("async");
            for (int k = 0; k < 500 && ShadowUsbPermission.asked == null; k++) { d.idle(); Thread.sleep(10); }
            ShadowUsbPermission.answer(g);
            assertEquals(g, d.await(id, 20000).getBoolean("ok"));
        }
    }

    @Test public void calibrate() throws Exception {
        PageDriver d = attached();
        JSONObject r = d.call("calibrate", "");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("spl3", r.getString("lang"));
        assertTrue(r.getBoolean("duplex"));
        assertEquals("[\"TRAY1\",\"MANUAL\"]", r.getJSONArray("sources").toString());
        assertTrue(r.getBoolean("known"));
        assertEquals("M2825ND Series", r.getString("mdl"));
        assertEquals("spl3", r.getString("remembered"));
        // The key joins vendor, product and model in decimal: cal:1256:13057:M2825ND Series.
        assertEquals("spl3", d.act.getSharedPreferences("printer", Context.MODE_PRIVATE)
                .getString("cal:" + 0x04E8 + ":" + 0x3301 + ":M2825ND Series", ""));
    }

    @Test public void testpageOverUsb() throws Exception {
        PageDriver d = attached();
        assertFalse(d.call("testpage", "{\"usb\":true}").getBoolean("ok"));
        JSONObject r = d.call("testpage", "{\"usb\":true,\"allow\":true,\"name\":\"M2825ND\"}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("spl3", r.getString("format"));
        // The SPL3 test page fills the bytes after one UEL and holds at least one inked pixel.
        byte[] job = took(UEL.length());
        assertEquals(r.getLong("size"), job.length);
        List<int[]> pages = spl3Pages(job);
        assertEquals(1, pages.size());
        assertTrue(pages.get(0)[3] >= 0);
        int from = ShadowUsbDeviceConnection.received(dev).length;
        r = d.call("testpage", "{\"usb\":true,\"allow\":true,\"format\":\"pdf\"}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        // As pdf the test page is a one-page PDF, read from this call's start offset past one UEL.
        job = took(from + UEL.length());
        assertEquals(r.getLong("size"), job.length);
        assertEquals(1, org.apache.pdfbox.Loader.loadPDF(job).getNumberOfPages());
    }
}
