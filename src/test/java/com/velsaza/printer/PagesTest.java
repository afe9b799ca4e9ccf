/*
 * Imports documents through the app's system-picker flow and checks the resulting pages. It covers
 * PDFs, JPEG and PNG images, text files, and hand-built DOCX and XLSX archives, then edits the
 * page list. Small builders write each input into a TemporaryFolder. zip writes name and content
 * pairs, and xlsx and docx wrap XML fragments into minimal packages. Results are checked three
 * ways: paper sizes in the JSON answer, counts of dark pixels in the saved page images, and byte
 * equality of page images that should render the same.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
    /**
     * Gives each test a fresh directory; files created here are deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File pdf(int n, PDRectangle size) throws Exception {
        // The name is fixed, and TemporaryFolder.newFile fails on a name that exists, so a test
        // can call pdf() only once.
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
        // A blue block covers the second quarter of each side, from w/4 to w/2 and from h/4 to
        // h/2, on a white background.
        new Canvas(b).drawRect(w / 4, h / 4, w / 2, h / 2, p);
        File f = tmp.newFile(name);
        FileOutputStream os = new FileOutputStream(f);
        b.compress(fmt, 90, os);
        os.close();
        return f;
    }

    /**
     * Entries are given as pairs: the even index is the entry path, the next one its UTF-8 text.
     * An odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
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

    /**
     * Counter that gives each workbook and document a distinct file name within one test, since
     * newFile will not reuse a name.
     */
    private int made;

    /** A one-sheet workbook; styles, when given, becomes xl/styles.xml. */
    private File xlsx(String sheet, String... styles) throws Exception {
        File f = tmp.newFile("t" + (made++) + ".xlsx");
        // The smallest workbook the importer is given here: one sheet, whose relationship rId1
        // points to worksheets/sheet1.xml.
        String wb = "<workbook xmlns:r=\"r\"><sheets><sheet name=\"S\" r:id=\"rId1\"/></sheets></workbook>";
        String rels = "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>";
        if (styles.length > 0) return zip(f, "xl/workbook.xml", wb, "xl/_rels/workbook.xml.rels", rels,
            "xl/worksheets/sheet1.xml", sheet, "xl/styles.xml", styles[0]);
        return zip(f, "xl/workbook.xml", wb, "xl/_rels/workbook.xml.rels", rels, "xl/worksheets/sheet1.xml", sheet);
    }

    private File docx(String body) throws Exception {
        return zip(tmp.newFile("w" + (made++) + ".docx"), "word/document.xml",
            "<w:document xmlns:w=\"w\"><w:body>" + body + "</w:body></w:document>");
    }

    /** Page i as the app saved it. */
    private static File pageFile(PageDriver d, int i) {
        return Pages.get(d.act).pages.get(i).file;
    }

    /** How many dark pixels page i has in the columns x0 (inclusive) to x1 of its image. */
    private static int ink(PageDriver d, int i, int x0, int x1) {
        // Decodes the saved page file, not a thumbnail, so the test measures the full-resolution
        // image.
        Bitmap b = BitmapFactory.decodeFile(pageFile(d, i).getPath());
        int[] px = new int[(x1 - x0) * b.getHeight()];
        // The scan width and stride are both x1 - x0, so px holds the strip row by row over the
        // whole height.
        b.getPixels(px, 0, x1 - x0, x0, 0, x1 - x0, b.getHeight());
        int n = 0;
        // A pixel counts as ink when its red channel is below 128. Black text qualifies, and white
        // paper does not.
        for (int c : px) if (Color.red(c) < 128) n++;
        return n;
    }

    /** Ink in the last 100 px columns of page i, which lie inside its right margin. */
    private static int rightMarginInk(PageDriver d, int i) {
        // The width is the page image's pixel width, w, as kept in Pages.
        int w = Pages.get(d.act).pages.get(i).w;
        return ink(d, i, w - 100, w);
    }

    private static String row(int r, String... cells) {
        StringBuilder b = new StringBuilder("<row r=\"" + r + "\">");
        // Column letters run from 'A' to 'A' + c, so this builds valid references only up to 26
        // cells. Each cell is an inline string, so no shared-strings part is needed.
        for (int c = 0; c < cells.length; c++)
            b.append("<c r=\"" + (char) ('A' + c) + r + "\" t=\"inlineStr\"><is><t>" + cells[c] + "</t></is></c>");
        return b.append("</row>").toString();
    }

    private static void paper(JSONObject o, int pw, int ph) throws Exception {
        JSONArray a = o.getJSONArray("pages");
        for (int i = 0; i < a.length(); i++) {
            // Paper sizes are in points and compared within 1. For example, a DOCX page of 11906
            // by 16838 twips divided by 20 is 595.3 by 841.9, which passes as 595 by 842.
            assertEquals(o.toString(), pw, a.getJSONObject(i).getInt("pw"), 1);
            assertEquals(o.toString(), ph, a.getJSONObject(i).getInt("ph"), 1);
        }
    }

    @Test public void pickEachKind() throws Exception {
        PageDriver d = PageDriver.start();
        // A Letter PDF keeps its own 612 by 792 pt paper.
        JSONObject o = d.pick(pdf(2, PDRectangle.LETTER), "{}");
        assertEquals(o.toString(), 2, o.getInt("added"));
        paper(o, 612, 792);
        // The image is added after the two PDF pages, making 3. With media A5 it sits on paper 420
        // pt wide.
        o = d.pick(image("a.jpg", 600, 800, Bitmap.CompressFormat.JPEG), "{\"media\":\"A5\"}");
        assertEquals(3, o.getJSONArray("pages").length());
        assertEquals(420, o.getJSONArray("pages").getJSONObject(2).getInt("pw"));
        // replace drops the earlier pages. The page's w is the image's own 300 px. With no media
        // given, the paper is A4, 595 by 842 pt.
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
        // Text takes the media passed in: LETTER, 612 by 792 pt.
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

        // a title merged across the columns of a sheet two pages wide
        String[] cells = new String[8];
        for (int c = 0; c < 8; c++) cells[c] = "c" + c;
        // Eight columns of width 20 are too wide for one page, so the sheet splits into 2 pages.
        // The title merge must span that split.
        o = d.pick(xlsx("<worksheet><cols><col min=\"1\" max=\"8\" width=\"20\"/></cols><sheetData>"
            + row(1, "Title") + row(2, cells) + "</sheetData>"
            + "<mergeCells><mergeCell ref=\"A1:H1\"/></mergeCells></worksheet>"), "{\"replace\":true}");
        assertTrue(o.toString(), o.getBoolean("ok"));
        assertEquals(o.toString(), 2, o.getInt("added"));
    }

    @Test public void docxImports() throws Exception {
        PageDriver d = PageDriver.start();
        // a table without rows or grid
        JSONObject o = d.pick(docx("<w:p><w:r><w:t>Before</w:t></w:r></w:p><w:tbl><w:tblPr/></w:tbl>"
            + "<w:p><w:r><w:t>After</w:t></w:r></w:p>"), "{\"replace\":true}");
        assertTrue(o.toString(), o.getBoolean("ok"));
        assertEquals(o.toString(), 1, o.getInt("added"));

        // a tracked deletion, and the place a tracked move left, print as if they were gone
        d.pick(docx("<w:p><w:r><w:t>Kept</w:t></w:r></w:p>"), "{\"replace\":true}");
        // Image bytes of the page with only "Kept". The next import must produce exactly these
        // bytes.
        byte[] plain = java.nio.file.Files.readAllBytes(pageFile(d, 0).toPath());
        d.pick(docx("<w:p><w:r><w:t>Kept</w:t></w:r><w:del w:id=\"1\" w:author=\"A\"><w:r>"
            + "<w:delText> and some words taken out</w:delText></w:r></w:del><w:moveFrom w:id=\"2\" w:author=\"A\">"
            + "<w:r><w:t> and words moved away</w:t></w:r></w:moveFrom></w:p>"), "{\"replace\":true}");
        assertArrayEquals(plain, java.nio.file.Files.readAllBytes(pageFile(d, 0).toPath()));

        // an A3 page, over the pixel cap: a right-aligned word stands inside the page's right margin
        o = d.pick(docx("<w:p><w:pPr><w:jc w:val=\"right\"/></w:pPr><w:r><w:rPr><w:sz w:val=\"96\"/></w:rPr>"
            + "<w:t>WW</w:t></w:r></w:p><w:sectPr><w:pgSz w:w=\"16838\" w:h=\"23811\"/></w:sectPr>"), "{\"replace\":true}");
        assertEquals(o.toString(), 1, o.getInt("added"));
        paper(o, 842, 1191);
        int w = Pages.get(d.act).pages.get(0).w;
        // Ink between the middle and the margin strip shows that the word really was placed on the
        // right.
        assertTrue(ink(d, 0, w / 2, w - 100) > 0);
        assertEquals(0, rightMarginInk(d, 0));
    }

    @Test public void sheetPrintSetup() throws Exception {
        PageDriver d = PageDriver.start();
        String full = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        String[] ten = new String[10];
        // Forty W's per cell, in ten columns of width 20: far wider than one A4 page at 50%.
        java.util.Arrays.fill(ten, full);
        // at 50% and fit to one page wide, ten wide columns shrink into the content width
        JSONObject o = d.pick(xlsx("<worksheet><cols><col min=\"1\" max=\"10\" width=\"20\"/></cols><sheetData>"
            + row(1, ten) + "</sheetData><pageSetup paperSize=\"9\" scale=\"50\" fitToWidth=\"1\"/></worksheet>"),
            "{\"replace\":true}");
        assertEquals(o.toString(), 1, o.getInt("added"));
        // fitToWidth=1 wins over the leftover width: nothing reaches the right margin strip.
        assertEquals(0, rightMarginInk(d, 0));
        // at 90%, one column wider than the page gets a page of its own, shrunk into the content width
        o = d.pick(xlsx("<worksheet><cols><col min=\"1\" max=\"1\" width=\"120\"/><col min=\"2\" max=\"2\" width=\"10\"/>"
            + "</cols><sheetData>" + row(1, full + full, "b") + "</sheetData><pageSetup paperSize=\"9\" scale=\"90\"/></worksheet>"),
            "{\"replace\":true}");
        assertEquals(o.toString(), 2, o.getInt("added"));
        assertEquals(0, rightMarginInk(d, 0));

        // a 1.5 inch bottom margin holds 47 rows of 15 pt on A4 with a quarter inch top margin
        StringBuilder rows = new StringBuilder();
        for (int r = 1; r <= 50; r++) rows.append(row(r, "r" + r));
        // A4 is 842 pt tall. Taking off 0.25 in (18 pt) at the top and 1.5 in (108 pt) at the
        // bottom leaves 716 pt. That is 47 rows of 15 pt, so 50 rows need 2 pages.
        o = d.pick(xlsx("<worksheet><sheetData>" + rows + "</sheetData><pageMargins left=\"0.25\" right=\"0.25\""
            + " top=\"0.25\" bottom=\"1.5\" header=\"0.3\" footer=\"0.3\"/></worksheet>"), "{\"replace\":true}");
        assertEquals(o.toString(), 2, o.getInt("added"));

        // two sheets: each page names its sheet inside the content area
        o = d.pick(zip(tmp.newFile("two.xlsx"),
            "xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets><sheet name=\"Sales 2024\" r:id=\"rId1\"/>"
                + "<sheet name=\"Costs\" r:id=\"rId2\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/>"
                + "<Relationship Id=\"rId2\" Target=\"worksheets/sheet2.xml\"/></Relationships>",
            "xl/worksheets/sheet1.xml", "<worksheet><sheetData>" + row(1, "a") + "</sheetData></worksheet>",
            "xl/worksheets/sheet2.xml", "<worksheet><sheetData>" + row(1, "b") + "</sheetData></worksheet>"),
            "{\"replace\":true}");
        assertEquals(o.toString(), 2, o.getInt("added"));
        int w = Pages.get(d.act).pages.get(0).w;
        // The sheet name appears on the right half of page 0 and still stays inside the content
        // area.
        assertTrue(ink(d, 0, w / 2, w - 100) > 0);
        assertEquals(0, rightMarginInk(d, 0));
    }

    @Test public void sheetValues() throws Exception {
        PageDriver d = PageDriver.start();
        // built-in time (20) and date-time (22) formats, and a custom hh:mm, print as these texts do
        d.pick(xlsx("<worksheet><sheetData>" + row(1, "12:00") + row(2, "15/3/2023 18:00") + row(3, "18:00")
            + "</sheetData></worksheet>"), "{\"replace\":true}");
        byte[] want = java.nio.file.Files.readAllBytes(pageFile(d, 0).toPath());
        // Style indexes 1 to 3 pick xf entries with formats 20, 22 and the custom 164. As
        // fractions of a day, 0.5 shows as 12:00 and 0.75 as 18:00. The serial 45000.75 must give
        // the same page as the typed date and time.
        JSONObject o = d.pick(xlsx("<worksheet><sheetData><row r=\"1\"><c r=\"A1\" s=\"1\"><v>0.5</v></c></row>"
            + "<row r=\"2\"><c r=\"A2\" s=\"2\"><v>45000.75</v></c></row><row r=\"3\"><c r=\"A3\" s=\"3\"><v>0.75</v></c></row>"
            + "</sheetData></worksheet>",
            "<styleSheet><numFmts><numFmt numFmtId=\"164\" formatCode=\"hh:mm\"/></numFmts><cellXfs><xf numFmtId=\"0\"/>"
            + "<xf numFmtId=\"20\"/><xf numFmtId=\"22\"/><xf numFmtId=\"164\"/></cellXfs></styleSheet>"), "{\"replace\":true}");
        assertEquals(o.toString(), 1, o.getInt("added"));
        assertArrayEquals(want, java.nio.file.Files.readAllBytes(pageFile(d, 0).toPath()));

        // a sheet longer than the 4000 rows read says that only its first part is printed
        o = d.pick(xlsx("<worksheet><sheetData>" + row(1, "a") + row(2, "b") + row(4001, "z") + "</sheetData></worksheet>"),
            "{\"replace\":true}");
        assertEquals(o.toString(), 1, o.getInt("added"));
        assertTrue(o.toString(), o.has("fit"));
    }

    @Test public void openSharedReplacesPages() throws Exception {
        File f = image("s.jpg", 400, 500, Bitmap.CompressFormat.JPEG);
        // A launch with a VIEW intent holds the image as a pending share. Pages are not replaced
        // until openShared is called.
        PageDriver d = PageDriver.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertTrue(d.call("init", "").getBoolean("hasShared"));
        d.pick(pdf(2, PDRectangle.A4), "{}");
        // The shared image replaces the two PDF pages just picked, leaving one page 400 px wide.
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
        // Dark grey table of 1200 by 1600 px. The near-white quadrilateral on it has no side
        // parallel to the image edges.
        b.eraseColor(0xFF202020);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFF4F4F0);
        Path s = new Path();
        s.moveTo(260, 220); s.lineTo(980, 260); s.lineTo(940, 1380); s.lineTo(220, 1340); s.close();
        c.drawPath(s, p);
        p.setColor(Color.BLACK);
        p.setTextSize(40);
        // Nine lines of black text, at y 400 to 1120 in steps of 90, all inside the sheet.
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
        // The 800 by 600 image at size 200 gives a thumbnail 200 wide and 150 high: size sets the
        // width.
        JSONObject t = d.call("thumb", "{\"i\":1,\"size\":200}");
        assertEquals(200, t.getInt("w"));
        assertEquals(150, t.getInt("h"));
        assertTrue(t.getString("data").startsWith("data:image/jpeg;base64,"));
        // Index 5 is past the two pages, so the answer is ok false rather than an exception.
        assertFalse(d.call("thumb", "{\"i\":5}").getBoolean("ok"));
        assertEquals(5, d.call("looks", "{\"i\":0}").getJSONArray("looks").length());

        // Page 1 turns 90 degrees and stands as 600 by 800. A thumbnail 300 wide is then 400 high.
        JSONArray p = d.call("rotate", "{\"i\":1}").getJSONArray("pages");
        assertEquals(90, p.getJSONObject(1).getInt("rot"));
        assertEquals(400, d.call("thumb", "{\"i\":1,\"size\":300}").getInt("h"));
        // Moving page 1 to the front puts the 800 px wide image first.
        p = d.call("move", "{\"i\":1,\"to\":0}").getJSONArray("pages");
        assertEquals(800, p.getJSONObject(0).getInt("w"));
        // The copy is inserted right after the original, at index 1, and keeps its 90 degree
        // rotation.
        p = d.call("dup", "{\"i\":0}").getJSONArray("pages");
        assertEquals(3, p.length());
        assertEquals(90, p.getJSONObject(1).getInt("rot"));
        // Removing index 2 drops the original 600 px image, so page 1 is the 800 px copy.
        p = d.call("remove", "{\"i\":2}").getJSONArray("pages");
        assertEquals(2, p.length());
        assertEquals(800, p.getJSONObject(1).getInt("w"));

        // every tone mode is made from the page's untoned image
        String before = d.call("thumb", "{\"i\":0}").getString("data");
        // Each mode 1 to 4 must change page 0's thumbnail, and init must report the mode chosen.
        // The page count stays 2.
        for (int m = 1; m <= 4; m++) {
            JSONObject o = d.call("setMode", "{\"mode\":" + m + "}");
            assertEquals(o.toString(), 2, o.getJSONArray("pages").length());
            assertEquals(m, d.call("init", "").getInt("mode"));
            assertNotEquals(before, d.call("thumb", "{\"i\":0}").getString("data"));
        }
        // Mode 0 gives back exactly the first thumbnail. So the modes did not build on one
        // another: each started from the untoned image.
        d.call("setMode", "{\"mode\":0}");
        assertEquals(before, d.call("thumb", "{\"i\":0}").getString("data"));
        assertEquals(0, d.call("clearPages", "").getJSONArray("pages").length());
    }
}
