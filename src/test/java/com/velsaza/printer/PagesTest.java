package com.velsaza.printer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf(int n, PDRectangle size) throws Exception {
        File f = tmp.newFile("doc.pdf");
        PDDocument doc = new PDDocument();
        for (int i = 0; i < n; i++) doc.addPage(new PDPage(size));
        doc.save(f);
        doc.close();
        return f;
    }

    private File image(String name, int w, int h, Bitmap.CompressFormat fmt) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.BLUE);
        new Canvas(b).drawRect(w / 4, h / 4, w / 2, h / 2, p);
        File f = tmp.newFile(name);
        FileOutputStream os = new FileOutputStream(f);
        b.compress(fmt, 90, os);
        os.close();
        return f;
    }

    static File zip(File f, String... entries) throws Exception {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < entries.length; i += 2) {
            z.putNextEntry(new ZipEntry(entries[i]));
            z.write(entries[i + 1].getBytes("UTF-8"));
            z.closeEntry();
        }
        z.close();
        return f;
    }

    private File xlsx(String sheet) throws Exception {
        return zip(tmp.newFile("t.xlsx"),
            "xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets><sheet name=\"S\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/worksheets/sheet1.xml", sheet);
    }

    private static void paper(JSONObject o, int pw, int ph) throws Exception {
        JSONArray a = o.getJSONArray("pages");
        for (int i = 0; i < a.length(); i++) {
            assertEquals(o.toString(), pw, a.getJSONObject(i).getInt("pw"), 1);
            assertEquals(o.toString(), ph, a.getJSONObject(i).getInt("ph"), 1);
        }
    }

    @Test public void pickEachKind() throws Exception {
        PageDriver d = PageDriver.start();
        JSONObject o = d.pick(pdf(2, PDRectangle.LETTER), "{}");
        assertEquals(o.toString(), 2, o.getInt("added"));
        paper(o, 612, 792);
        o = d.pick(image("a.jpg", 600, 800, Bitmap.CompressFormat.JPEG), "{\"media\":\"A5\"}");
        assertEquals(3, o.getJSONArray("pages").length());
        assertEquals(420, o.getJSONArray("pages").getJSONObject(2).getInt("pw"));
        o = d.pick(image("b.png", 300, 200, Bitmap.CompressFormat.PNG), "{\"replace\":true}");
        assertEquals(1, o.getJSONArray("pages").length());
        assertEquals(300, o.getJSONArray("pages").getJSONObject(0).getInt("w"));
        paper(o, 595, 842);

        File docx = zip(tmp.newFile("w.docx"), "word/document.xml",
            "<w:document xmlns:w=\"w\"><w:body><w:p><w:r><w:t>Hello Word</w:t></w:r></w:p>"
            + "<w:sectPr><w:pgSz w:w=\"11906\" w:h=\"16838\"/></w:sectPr></w:body></w:document>");
        o = d.pick(docx, "{\"replace\":true}");
        assertEquals(o.toString(), 1, o.getInt("added"));
        paper(o, 595, 842);
        o = d.pick(xlsx("<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"inlineStr\"><is><t>x</t></is></c>"
            + "</row></sheetData></worksheet>"), "{\"replace\":true}");
        assertEquals(o.toString(), 1, o.getInt("added"));
        File txt = tmp.newFile("n.txt");
        java.nio.file.Files.write(txt.toPath(), "one\ntwo\n".getBytes("UTF-8"));
        o = d.pick(txt, "{\"replace\":true,\"media\":\"LETTER\"}");
        assertEquals(o.toString(), 1, o.getInt("added"));
        paper(o, 612, 792);
    }

    @Test public void sheetWithVerticalMergeImports() throws Exception {
        PageDriver d = PageDriver.start();
        StringBuilder rows = new StringBuilder();
        for (int r = 1; r <= 3; r++)
            rows.append("<row r=\"" + r + "\"><c r=\"A" + r + "\" t=\"inlineStr\"><is><t>a" + r + "</t></is></c>"
                + "<c r=\"B" + r + "\" t=\"inlineStr\"><is><t>b" + r + "</t></is></c>"
                + "<c r=\"C" + r + "\" t=\"inlineStr\"><is><t>c" + r + "</t></is></c></row>");
        JSONObject o = d.pick(xlsx("<worksheet><sheetData>" + rows + "</sheetData>"
            + "<mergeCells><mergeCell ref=\"B1:B3\"/></mergeCells></worksheet>"), "{}");
        assertTrue(o.toString(), o.getBoolean("ok"));
        assertEquals(1, o.getInt("added"));
    }

    @Test public void openSharedReplacesPages() throws Exception {
        File f = image("s.jpg", 400, 500, Bitmap.CompressFormat.JPEG);
        PageDriver d = PageDriver.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertTrue(d.call("init", "").getBoolean("hasShared"));
        d.pick(pdf(2, PDRectangle.A4), "{}");
        JSONObject o = d.call("openShared", "");
        assertEquals(o.toString(), 1, o.getJSONArray("pages").length());
        assertEquals(400, o.getJSONArray("pages").getJSONObject(0).getInt("w"));
        assertFalse(d.call("openShared", "").getBoolean("ok")); // one-shot
        // a share that arrives while the app runs
        d.ctl.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
        assertTrue(d.ran("window.onNativeShared"));
        assertTrue(d.call("openShared", "").getBoolean("ok"));
    }

    /** A photo of a light sheet on a dark table, the sheet a little turned. */
    static File sheetPhoto(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF202020);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFF4F4F0);
        Path s = new Path();
        s.moveTo(260, 220); s.lineTo(980, 260); s.lineTo(940, 1380); s.lineTo(220, 1340); s.close();
        c.drawPath(s, p);
        p.setColor(Color.BLACK);
        p.setTextSize(40);
        for (int y = 400; y < 1200; y += 90) c.drawText("Some printed words on the sheet", 300, y, p);
        FileOutputStream os = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 92, os);
        os.close();
        return f;
    }

    @Test public void arrangeAndTone() throws Exception {
        PageDriver d = PageDriver.start();
        d.pick(image("a.jpg", 600, 800, Bitmap.CompressFormat.JPEG), "{}");
        d.pick(image("b.jpg", 800, 600, Bitmap.CompressFormat.JPEG), "{}");
        JSONObject t = d.call("thumb", "{\"i\":1,\"size\":200}");
        assertEquals(200, t.getInt("w"));
        assertEquals(150, t.getInt("h"));
        assertTrue(t.getString("data").startsWith("data:image/jpeg;base64,"));
        assertFalse(d.call("thumb", "{\"i\":5}").getBoolean("ok"));
        assertEquals(5, d.call("looks", "{\"i\":0}").getJSONArray("looks").length());

        JSONArray p = d.call("rotate", "{\"i\":1}").getJSONArray("pages");
        assertEquals(90, p.getJSONObject(1).getInt("rot"));
        assertEquals(400, d.call("thumb", "{\"i\":1,\"size\":300}").getInt("h"));
        p = d.call("move", "{\"i\":1,\"to\":0}").getJSONArray("pages");
        assertEquals(800, p.getJSONObject(0).getInt("w"));
        p = d.call("dup", "{\"i\":0}").getJSONArray("pages");
        assertEquals(3, p.length());
        assertEquals(90, p.getJSONObject(1).getInt("rot"));
        p = d.call("remove", "{\"i\":2}").getJSONArray("pages");
        assertEquals(2, p.length());
        assertEquals(800, p.getJSONObject(1).getInt("w"));

        // every tone mode is made from the page's untoned image
        String before = d.call("thumb", "{\"i\":0}").getString("data");
        for (int m = 1; m <= 4; m++) {
            JSONObject o = d.call("setMode", "{\"mode\":" + m + "}");
            assertEquals(o.toString(), 2, o.getJSONArray("pages").length());
            assertEquals(m, d.call("init", "").getInt("mode"));
            assertNotEquals(before, d.call("thumb", "{\"i\":0}").getString("data"));
        }
        d.call("setMode", "{\"mode\":0}");
        assertEquals(before, d.call("thumb", "{\"i\":0}").getString("data"));
        assertEquals(0, d.call("clearPages", "").getJSONArray("pages").length());
    }
}
