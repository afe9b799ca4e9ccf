/*
 * Builds a PDF file by hand in which each page shows one JPEG, copied in unchanged, scaled,
 * centred and rotated to a fixed page size. Pages can also carry an invisible text layer that
 * makes them searchable and can show a page-number stamp. Object numbers are fixed in advance, and
 * CountStream records the byte offset of each object as it is written so that the cross-reference
 * table at the end can point to it. Text uses Helvetica, or a TrueType font installed beforehand
 * through setEmbeddedFont. That font's glyph map lives in static state shared by every later
 * write.
 */
package com.velsaza.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Writes a minimal PDF with one embedded JPEG (DCT) per page and an optional invisible text layer.
 * No third-party PDF library.
 */
public final class PdfOut {
    /** A word with its PDF text position and font size in points. */
    public static final class Word {
        /**
         * Position is a text-space origin in page points, with the origin at the bottom left, and
         * size is the font size passed to Tf.
         */
        public final String text;
        public final float x, y, size;
        public Word(String text, float x, float y, float size) {
            this.text = text; this.x = x; this.y = y; this.size = size;
        }
    }

    /** One placed page: the JPEG, its pixel size and the rotation in degrees to apply. */
    public static final class Item {
        /**
         * pxW and pxH are written as the image's /Width and /Height and drive the placement maths,
         * so they must match the JPEG's real pixel size.
         */
        public final File jpeg;
        public final int pxW, pxH, rot;
        /** Invisible searchable-text layer; null/empty for none. */
        public List<Word> words;
        public Item(File jpeg, int pxW, int pxH, int rot) {
            // Rotation is normalised into 0..359, so -90 becomes 270 and 450 becomes 90. matrix
            // only turns the image for 90, 180 and 270. Any other angle, such as 45, is drawn
            // unrotated.
            this.jpeg = jpeg; this.pxW = pxW; this.pxH = pxH; this.rot = ((rot % 360) + 360) % 360;
        }
    }

    private PdfOut() {}

    /**
     * Returns a mutable one-page list with no rotation, so the caller can still attach words to
     * the item.
     */
    public static List<Item> single(File jpeg, int pxW, int pxH) {
        List<Item> it = new ArrayList<>();
        it.add(new Item(jpeg, pxW, pxH, 0));
        return it;
    }

    /** Paper {width,height} in points by logical name. */
    public static float[] media(String paper) {
        // Narrows the point pair from Papers to floats, in the form the write overloads take as pw
        // and ph.
        double[] d = Papers.pts(paper);
        return new float[]{(float) d[0], (float) d[1]};
    }

    /** IPP media keyword for a logical paper name (unknown names give A4). */
    public static String ippMedia(String p) {
        if ("A6".equals(p)) return "iso_a6_105x148mm";
        if ("A5".equals(p)) return "iso_a5_148x210mm";
        if ("A3".equals(p)) return "iso_a3_297x420mm";
        if ("B5".equals(p)) return "iso_b5_176x250mm";
        if ("B4".equals(p)) return "iso_b4_250x353mm";
        if ("LETTER".equals(p)) return "na_letter_8.5x11in";
        if ("LEGAL".equals(p)) return "na_legal_8.5x14in";
        if ("PHOTO4X6".equals(p)) return "na_index-4x6_4x6in";
        if ("PHOTO5X7".equals(p)) return "na_5x7_5x7in";
        return "iso_a4_210x297mm";
    }

    /** Write a PDF. {@code fill} scales each image to cover the whole page (centered crop)
        instead of the contain-fit. */
    public static void write(File out, List<Item> pages, float pw, float ph, boolean fill) throws IOException {
        // Passing false leaves out the page-number stamp.
        write(out, pages, pw, ph, fill, false);
    }

    /**
     * Objects are numbered so every id is known before writing starts. The first two objects are
     * the catalog and the page tree. Each page then takes three objects, and the info object and
     * the font objects come last. With two pages, the pages are 3 and 6, the images 4 and 7 and
     * the contents 5 and 8. The info object is 9 and /F1 is 10. With the embedded font, objects 11
     * to 15 are added and total is 16.
     */
    public static void write(File out, List<Item> pages, float pw, float ph, boolean fill, boolean pageNumbers) throws IOException {
        if (pages == null || pages.isEmpty()) throw new IOException("no pages");
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        int n = pages.size();
        // Text is needed for page numbers or any page carrying a word layer.
        boolean drawText = pageNumbers || anyWords(pages);

        // Objects: 1 catalog, 2 pages tree, per page 3 [/Page, image, content], then info, then fonts.
        int baseFonts = drawText ? 3 * n + 4 : 0;
        // The embedded font is used only when some text is drawn and setEmbeddedFont has installed
        // a non-empty map. Otherwise /F1 is plain Helvetica.
        boolean embNow = drawText && embReady;
        int cidH = embNow ? baseFonts + 1 : 0;
        int fdH = embNow ? baseFonts + 2 : 0;
        int ffH = embNow ? baseFonts + 3 : 0;
        int tuH = embNow ? baseFonts + 4 : 0;     // ToUnicode
        int latinH = embNow ? baseFonts + 5 : 0;  // WinAnsi fallback for Latin text
        int fontObjId = drawText ? baseFonts : 0;
        int infoId = 3 * n + 3;
        // Adds six objects for the embedded font (Type0, CID font, descriptor, font file,
        // ToUnicode and Latin fallback). Helvetica alone adds one object, and no text adds none.
        int lastId = infoId + (drawText ? (embNow ? 6 : 1) : 0);
        int total = lastId + 1;
        long[] off = new long[total];
        // Opening the stream creates or truncates the target file. If an exception is thrown
        // below, whatever was written so far stays on disk.
        FileOutputStream fos = new FileOutputStream(out);
        CountStream os = new CountStream(fos);
        try {
            // The second line is a comment holding bytes above 0x7F, which marks the file as
            // binary. It is written as ISO-8859-1, so each character becomes exactly one byte.
            write(os, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
            off[1] = os.count;
            write(os, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < n; i++) kids.append(3 * i + 3).append(" 0 R ");
            off[2] = os.count;
            write(os, "2 0 obj\n<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>\nendobj\n");

            for (int i = 0; i < n; i++) {
                Item it = pages.get(i);
                // Page i owns ids 3i+3, 3i+4 and 3i+5, the same numbers that the Kids array lists.
                int base = 3 * i, pageId = base + 3, imId = base + 4, cId = base + 5;
                off[pageId] = os.count;
                boolean withText = drawText && it.words != null && !it.words.isEmpty();
                String resources = "";
                // A font dictionary is attached only to pages that draw text. When another page's
                // words switch drawText on, a page without words and without page numbers gets no
                // font resource.
                if (pageNumbers || withText) {
                    resources = " /Font << /F1 " + fontObjId + " 0 R"
                            + (embNow ? " /F2 " + latinH + " 0 R" : "") + " >>";
                }
                write(os, pageId + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + fmt(pw) + " " + fmt(ph)
                        + "] /Resources << /XObject << /Im0 " + imId + " 0 R >>" + resources + " >> /Contents " + cId + " 0 R >>\nendobj\n");
                // XObject stream: JPEG copied straight from its file
                off[imId] = os.count;
                // /Length is taken from the file size, so the file must not change between this
                // call and pipe, which copies it whole. The newline written before endstream is
                // not counted, which PDF allows.
                long jpegLen = it.jpeg.length();
                write(os, imId + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + it.pxW + " /Height " + it.pxH
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpegLen + " >>\nstream\n");
                pipe(it.jpeg, os);
                write(os, "\nendstream\nendobj\n");
                // Content stream: draw the image placed by the cm matrix (bottom-left origin).
                // Searchable layer = invisible text atop the image (render mode 3 = invisible).
                String content = "q\n" + matrix(it, pw, ph, fill) + " cm\n/Im0 Do\nQ\n";
                if (withText) content += wordLayer(it.words, embNow);
                if (pageNumbers) content += numberStamp(i + 1, n, pw, embNow);
                // Content holds only ASCII here (operators, hex glyph codes and escaped printable
                // text), so the byte count equals the character count.
                byte[] cb = content.getBytes("ISO-8859-1");
                off[cId] = os.count;
                write(os, cId + " 0 obj\n<< /Length " + cb.length + " >>\nstream\n");
                os.write(cb);
                write(os, "endstream\nendobj\n");
            }
            off[infoId] = os.count;
            write(os, infoId + " 0 obj\n<< /Producer (Sample Print) /Creator (Al-Matbaa) >>\nendobj\n");
            // Font objects go after the info object, at ids baseFonts to baseFonts+5, in the order
            // their references were fixed above.
            if (embNow) {
                off[fontObjId] = os.count;
                write(os, fontObjId + " 0 obj\n<< /Type /Font /Subtype /Type0 /BaseFont /SamplePage"
                        + " /Encoding /Identity-H /DescendantFonts [" + cidH + " 0 R] /ToUnicode " + tuH
                        + " 0 R >>\nendobj\n");
                off[cidH] = os.count;
                write(os, cidH + " 0 obj\n<< /Type /Font /Subtype /CIDFontType2 /BaseFont /SamplePage"
                        + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>"
                        + " /FontDescriptor " + fdH + " 0 R /CIDToGIDMap /Identity /DW 600 /W "
                        + widths() + " >>\nendobj\n");
                off[fdH] = os.count;
                write(os, fdH + " 0 obj\n<< /Type /FontDescriptor /FontName /SamplePage /Flags 4"
                        + " /FontBBox [0 -500 1200 1500] /ItalicAngle 0 /Ascent 1000 /Descent -400"
                        + " /CapHeight 700 /StemV 80 /FontFile2 " + ffH + " 0 R >>\nendobj\n");
                off[ffH] = os.count;
                // /Length1 tells readers the size of the uncompressed TrueType data, while /Length
                // is the size of the deflated bytes actually stored.
                byte[] fz = deflate(embFont);
                write(os, ffH + " 0 obj\n<< /Length " + fz.length + " /Length1 " + embFont.length
                        + " /Filter /FlateDecode >>\nstream\n");
                os.write(fz);
                write(os, "\nendstream\nendobj\n");
                byte[] tu = toUnicode().getBytes("ISO-8859-1");
                off[tuH] = os.count;
                write(os, tuH + " 0 obj\n<< /Length " + tu.length + " >>\nstream\n");
                os.write(tu);
                write(os, "\nendstream\nendobj\n");
                off[latinH] = os.count;
                write(os, latinH + " 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica"
                        + " /Encoding /WinAnsiEncoding >>\nendobj\n");
            } else if (drawText) {
                off[fontObjId] = os.count;
                write(os, fontObjId + " 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica"
                        + " /Encoding /WinAnsiEncoding >>\nendobj\n");
            }
            long xref = os.count;
            StringBuilder x = new StringBuilder();
            x.append("xref\n0 ").append(total).append("\n");
            x.append("0000000000 65535 f \n");
            // Each entry is exactly 20 bytes (10-digit offset, space, generation, space, n, space,
            // newline), as the xref format needs. Entry 0 is the fixed head of the free list.
            for (int i = 1; i <= lastId; i++) x.append(String.format(Locale.US, "%010d 00000 n \n", off[i]));
            x.append("trailer\n<< /Size ").append(total).append(" /Root 1 0 R /Info ").append(infoId).append(" 0 R >>\n")
             .append("startxref\n").append(xref).append("\n%%EOF\n");
            write(os, x.toString());
            os.flush();
        } finally {
            // Only the file stream is closed, and errors from close are ignored. An exception
            // thrown in the body still propagates.
            try { fos.close(); } catch (Exception ignore) {}
        }
    }

    // --- Embedded Unicode TrueType font (Identity-H) + selectable text layer ---
    private static boolean embReady = false;
    /**
     * Maps a Unicode code point to {glyph id, advance width in 1/1000 em}. It is static, so it is
     * shared by every PDF written after setEmbeddedFont runs.
     */
    private static final HashMap<Integer, int[]> EMB = new HashMap<>();

    private static boolean anyWords(List<Item> pages) {
        for (Item p : pages) if (p.words != null && !p.words.isEmpty()) return true;
        return false;
    }

    /** Install the TTF bytes + its glyph map ("cp gid adv" per line, cp in hex). */
    public static synchronized void setEmbeddedFont(byte[] ttf, String map) {
        if (ttf == null || map == null) return;
        EMB.clear();
        for (String line : map.split("\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            String[] p = t.split("\\s+");
            if (p.length < 3) continue;
            try {
                EMB.put(Integer.parseInt(p[0], 16),
                        new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2])});
            } catch (NumberFormatException ignored) {}
        }
        embFont = ttf;
        embReady = !EMB.isEmpty() && ttf.length > 0;
    }

    public static boolean fontReady() { return embReady; }
    /**
     * Raw TrueType bytes, deflated into the FontFile2 stream on every write that embeds the font.
     */
    private static byte[] embFont;

    /** Page-number stamp at bottom-centre; uses the embedded font when it has every glyph,
        otherwise plain ASCII Helvetica. */
    private static String numberStamp(int page, int total, float pw, boolean embNow) {
        // Width is estimated at 0.52 em per character, so "3 / 12" at 10 pt is 31.2 pt wide and
        // sits at x 281.9 on a 595-pt page. x is clamped to at least 12, and the baseline is 22 pt
        // above the bottom edge.
        String label = page + " / " + total;
        float fs = 10f;
        float w = label.length() * fs * 0.52f;
        float x = (pw - w) / 2f;
        if (x < 12f) x = 12f;
        String op;
        String fontKey = "/F1";
        if (embNow) {
            String hex = glyphs(label);
            // If the embedded map lacks any character of the label, the whole label falls back to
            // Helvetica under /F2.
            if (!hex.isEmpty())
                op = "<" + hex + ">";
            else {
                String latin = pdfText(label);
                if (latin.isEmpty()) return "";
                op = "(" + latin + ")";
                fontKey = "/F2";
            }
        } else
            op = "(" + label + ")";
        return "BT " + fontKey + " " + fmt(fs) + " Tf 1 0 0 1 " + fmt(x) + " 22 Tm " + op + " Tj ET\n";
    }

    /** Hex glyph ids in visual order; empty if any code point has no glyph. */
    private static String glyphs(String s) {
        // Each glyph id becomes four hex digits, the two-byte code that Identity-H expects. One
        // unmapped code point makes the whole result empty, and callers treat that as "cannot use
        // the embedded font".
        StringBuilder h = new StringBuilder();
        s = visual(s);
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i); i += Character.charCount(cp);
            int[] ga = EMB.get(cp);
            if (ga == null) return "";
            h.append(hex4(ga[0]));
        }
        return h.toString();
    }

    /**
     * Counts code points that fall in the ranges accepted by rtl, stepping by code point so that
     * surrogate pairs count once.
     */
    public static int rtlCount(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i); i += Character.charCount(cp);
            if (rtl(cp)) n++;
        }
        return n;
    }

    /** Logical reading-order string → PDF visual order (reverse each RTL run). */
    static String visual(String s) {
        // Only maximal runs of RTL code points are reversed. Spaces and digits are not in the
        // ranges, so they break runs. In "R1R2 R3R4" each word is reversed in place (R2R1 R4R3)
        // but the words keep their order.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (rtl(cp)) {
                int j = i;
                while (j < s.length() && rtl(s.codePointAt(j))) j += Character.charCount(s.codePointAt(j));
                int[] run = s.substring(i, j).codePoints().toArray();
                for (int k = run.length - 1; k >= 0; k--) out.appendCodePoint(run[k]);
                i = j;
            } else {
                out.appendCodePoint(cp);
                i += Character.charCount(cp);
            }
        }
        return out.toString();
    }

    /** Hebrew/Arabic blocks and their presentation forms. */
    private static boolean rtl(int cp) {
        // The ranges are U+0590..U+08FF, U+FB1D..U+FDFF and U+FE70..U+FEFF.
        return cp >= 1424 && cp <= 2303 || cp >= 64285 && cp <= 65023 || cp >= 65136 && cp <= 65279;
    }

    /** /W entries for every glyph in the map. */
    private static String widths() {
        // Each map entry becomes "gid [advance]", giving the CID font an explicit width for every
        // mapped glyph. Glyphs not listed use /DW 600.
        StringBuilder w = new StringBuilder("[");
        for (Map.Entry<Integer,int[]> e : EMB.entrySet())
            w.append(e.getValue()[0]).append(" [").append(e.getValue()[1]).append("] ");
        return w.append("]").toString();
    }

    /**
     * Builds a ToUnicode CMap from glyph id back to code point, so text extracted from the
     * invisible layer yields the original characters.
     */
    private static String toUnicode() {
        StringBuilder b = new StringBuilder();
        b.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
        b.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        b.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n1 begincodespacerange\n");
        b.append("<0000> <FFFF>\nendcodespacerange\n");
        List<int[]> m = new ArrayList<>();
        for (Map.Entry<Integer,int[]> e : EMB.entrySet())
            m.add(new int[]{e.getValue()[0], e.getKey()});   // gid, cp
        // Entries are sorted by glyph id. The subtraction cannot overflow because ids are parsed
        // from the map as small non-negative values.
        Collections.sort(m, new Comparator<int[]>() {
            public int compare(int[] x, int[] y) { return x[0] - y[0]; } });
        // Entries are emitted in beginbfchar blocks of at most 100, so 250 glyphs give blocks of
        // 100, 100 and 50.
        for (int s = 0; s < m.size(); s += 100) {
            int e = Math.min(m.size(), s + 100);
            b.append(e - s).append(" beginbfchar\n");
            for (int i = s; i < e; i++)
                b.append('<').append(hex4(m.get(i)[0])).append("> <")
                 .append(hex4(m.get(i)[1])).append(">\n");
            b.append("endbfchar\n");
        }
        b.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        return b.toString();
    }

    private static String hex4(int v) {
        // Pads to at least four upper-case hex digits, so 10 becomes "000A".
        String h = Integer.toHexString(v).toUpperCase(Locale.US);
        while (h.length() < 4) h = "0" + h;
        return h;
    }

    /** Invisible, positioned text runs (render mode 3). One BT..ET for all words. */
    private static String wordLayer(List<Word> words, boolean embNow) {
        // With the embedded font, words are split into runs of embedded glyphs (/F1)
        // and printable ASCII (/F2); characters that fit neither are not painted.
        StringBuilder b = new StringBuilder("q\nBT 3 Tr\n");
        // Tf is emitted only when the font or the size changes between runs, which keeps the
        // content stream short.
        float lastSize = -1; String lastFont = "";
        for (Word w : words) {
            if (w == null || w.text == null) continue;
            float x = w.x;
            if (embNow) {
                // Fast path: when every character of the word has an embedded glyph, the whole
                // word is drawn as one /F1 run at its own position.
                String all = glyphs(w.text);
                if (!all.isEmpty()) {
                    if (w.size != lastSize || !"/F1".equals(lastFont)) {
                        b.append("/F1 ").append(fmt(w.size)).append(" Tf\n");
                        lastSize = w.size; lastFont = "/F1";
                    }
                    b.append("1 0 0 1 ").append(fmt(x)).append(' ').append(fmt(w.y))
                     .append(" Tm <").append(all).append("> Tj\n");
                    continue;
                }
                // Otherwise the index i walks the word and splits it into alternating runs of
                // embedded glyphs and printable ASCII. A character that is in both counts as
                // embedded.
                int i = 0;
                while (i < w.text.length()) {
                    int c = w.text.codePointAt(i);
                    boolean embedded = EMB.containsKey(c);
                    // Characters covered by neither font are skipped and not painted, and x does
                    // not move for them.
                    if (!embedded && pdfText(new String(Character.toChars(c))).isEmpty()) {
                        i += Character.charCount(c); continue;
                    }
                    StringBuilder seg = new StringBuilder();
                    float adv = 0f;
                    while (i < w.text.length()) {
                        c = w.text.codePointAt(i);
                        boolean nextEmbedded = EMB.containsKey(c);
                        if (!nextEmbedded && pdfText(new String(Character.toChars(c))).isEmpty()) break;
                        if (nextEmbedded != embedded) break;
                        seg.appendCodePoint(c);
                        // An embedded glyph advances by its map width: 500 at 12 pt gives 6 pt.
                        // ASCII is estimated at half an em, so "AB" at 12 pt advances 12 pt.
                        adv += embedded ? (EMB.get(c)[1] / 1000f) * w.size : 0.5f * w.size;
                        i += Character.charCount(c);
                    }
                    String txt = embedded
                            ? ("<" + glyphs(seg.toString()) + ">")
                            : ("(" + pdfText(seg.toString()) + ")");
                    String fk = embedded ? "/F1" : "/F2";
                    // Skips a run whose text came out as an empty "<>" or "()".
                    if (txt.length() <= 2) continue;
                    if (w.size != lastSize || !fk.equals(lastFont)) {
                        b.append(fk).append(' ').append(fmt(w.size)).append(" Tf\n");
                        lastSize = w.size; lastFont = fk;
                    }
                    b.append("1 0 0 1 ").append(fmt(x)).append(' ').append(fmt(w.y))
                     .append(" Tm ").append(txt).append(" Tj\n");
                    // The next run of the same word starts where this run's estimated width ends.
                    x += adv;
                }
                continue;
            }
            // Without the embedded font a word is all or nothing: a single non-ASCII character
            // drops the whole word.
            String t = pdfText(w.text);
            if (t.isEmpty()) continue;
            if (w.size != lastSize || !"/F1".equals(lastFont)) {
                b.append("/F1 ").append(fmt(w.size)).append(" Tf\n");
                lastSize = w.size; lastFont = "/F1";
            }
            b.append("1 0 0 1 ").append(fmt(w.x)).append(' ').append(fmt(w.y)).append(" Tm (")
             .append(t).append(") Tj\n");
        }
        b.append("ET\nQ\n");
        return b.toString();
    }

    /** ASCII PDF string with delimiters escaped; empty if any character is not printable ASCII. */
    static String pdfText(String s) {
        // Parentheses and backslash are escaped, so "a(b" becomes "a\(b". Any control character or
        // character above 0x7E returns "" for the whole string.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
            else if (c >= 0x20 && c < 0x7f) b.append(c);
            else return ""; // not printable ASCII -> skip this text entirely
        }
        return b.toString();
    }

    /** Compress a font stream for the PDF /FlateDecode filter. */
    private static byte[] deflate(byte[] input) throws IOException {
        // Deflates in 16 KB steps until the deflater reports it is finished, then frees its native
        // memory with end().
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(input); d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, input.length / 3));
        byte[] buf = new byte[16384];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    /** Map the picture onto the page (cm-ready, bottom-left origin), centered and rotated. */
    private static String matrix(Item it, float PW, float PH, boolean fill) {
        // For 90 and 270 the image's width and height swap before fitting. Contain-fit takes the
        // smaller scale and cover takes the larger, and the result is centred with offsets dx and
        // dy. Example: a 1000x2000 image at 90 on a 595x842 page gets scale 0.2975, sw 595, sh
        // 297.5 and dy 272.25, giving "0 297.5 -595 0 595 272.25". That maps the unit square onto
        // x 0..595, y 272.25..569.75.
        boolean swap = it.rot == 90 || it.rot == 270;
        float iw = swap ? it.pxH : it.pxW, ih = swap ? it.pxW : it.pxH;
        // fill covers the page (centered crop); otherwise the whole image stays visible (contain).
        float s = fill ? Math.max(PW / iw, PH / ih) : Math.min(PW / iw, PH / ih);
        float sw = iw * s, sh = ih * s, dx = (PW - sw) / 2f, dy = (PH - sh) / 2f;
        float w = it.pxW * s, h = it.pxH * s;
        switch (it.rot) {
            case 90:   return fmt(0)+" "+fmt(w)+" "+fmt(-h)+" "+fmt(0)+" "+fmt(dx+sw)+" "+fmt(dy);
            case 180:  return fmt(-w)+" "+fmt(0)+" "+fmt(0)+" "+fmt(-h)+" "+fmt(dx+sw)+" "+fmt(dy+sh);
            case 270:  return fmt(0)+" "+fmt(-w)+" "+fmt(h)+" "+fmt(0)+" "+fmt(dx)+" "+fmt(dy+sh);
            default:   return fmt(w)+" "+fmt(0)+" "+fmt(0)+" "+fmt(h)+" "+fmt(dx)+" "+fmt(dy);
        }
    }

    private static String fmt(float v) {
        // 4 decimal places, trailing zeros trimmed
        String s = String.format(Locale.US, "%.4f", v);
        // 12.5 is written as "12.5", 12.0 as "12" and 1/3 as "0.3333". Locale.US keeps the decimal
        // point a dot whatever the default locale.
        if (s.contains(".")) { s = s.replaceAll("0+$", ""); if (s.endsWith(".")) s = s.substring(0, s.length()-1); }
        return s;
    }

    /**
     * ISO-8859-1 maps each char below 256 to a single byte, which keeps the byte offsets in step
     * with the strings written.
     */
    private static void write(OutputStream o, String s) throws IOException { o.write(s.getBytes("ISO-8859-1")); }

    private static void pipe(File f, OutputStream o) throws IOException {
        // Copies the file in 64 KB chunks and closes it even if a read or write fails.
        RandomAccessFile r = new RandomAccessFile(f, "r");
        try { byte[] b = new byte[65536]; int n; while ((n = r.read(b)) > 0) o.write(b, 0, n); }
        finally { try { r.close(); } catch (Exception ignore) {} }
    }

    /** Counts written bytes to record exact offsets for the xref table. */
    private static final class CountStream extends OutputStream {
        /**
         * count holds the total bytes passed through so far and is read as the start offset of
         * each object. OutputStream routes write(byte[]) through the three-argument write, so
         * every path is counted.
         */
        final OutputStream out; long count = 0;
        CountStream(OutputStream o) { out = o; }
        public void write(int b) throws IOException { out.write(b); count++; }
        public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); count += len; }
        public void flush() throws IOException { out.flush(); }
    }
}
