/*
 * The one page list of the app. Each Page is a JPEG on disk (file) with its pixel size, its turn,
 * the paper it came on in points and a name; a page that came from a PDF also keeps that PDF and
 * its page index for Spl3Job's vector path. Imports turn PDFs, images, Word, Excel and text files
 * and camera photos into pages; builds turn snapshots (Shot) of pages into PDF files through
 * PdfOut, with an optional hidden OCR text layer. Page files are never deleted or overwritten while
 * the process runs, so a Shot taken earlier stays valid whatever happens to the list after it.
 */
package com.velsaza.printer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Pages {

    /** True once a text layer had to leave out words that the PDF font cannot write. */
    static volatile boolean wordsReduced = false;

    /** One page of the document. */
    public static final class Page {
        File file;          // the JPEG that is shown and printed (crop, tone and drawing applied)
        File raw;           // the uncropped camera photo, or null
        File base;          // the image before any drawing, or null
        File pdf;           // the source PDF of this page, or null
        int pdfIndex;
        int w, h;           // file's real size in px
        int rot;            // degrees, a multiple of 90
        float pwPt, phPt;   // paper size in points
        String name;
        int appliedMode;    // tone mode already applied to file
        File plain;         // file before its tone mode, while one is applied

        Page copy() {
            Page p = new Page();
            p.file = file; p.raw = raw; p.base = base; p.pdf = pdf; p.pdfIndex = pdfIndex;
            p.w = w; p.h = h; p.rot = rot; p.pwPt = pwPt; p.phPt = phPt; p.name = name;
            p.appliedMode = appliedMode; p.plain = plain;
            return p;
        }
    }

    /** A page frozen for a build: later edits of the list do not change it. */
    public static final class Shot {
        final File file;
        final int w, h, rot;
        Shot(Page p) { file = p.file; w = p.w; h = p.h; rot = p.rot; }
    }

    private static Pages one;

    public static synchronized Pages get(Context ctx) {
        if (one == null) one = new Pages(ctx.getApplicationContext());
        return one;
    }

    public final List<Page> pages = new CopyOnWriteArrayList<Page>();
    public final File dir;
    /** The tone mode new pages get (0 original … 4 auto). */
    public volatile int mode = 0;
    /** The importer's note about the last import, or null. */
    public volatile String lastNote;
    /** How many pages the last imported source had. */
    public volatile int lastTotal;

    private final Context ctx;
    private int seq = 0;

    private Pages(Context ctx) {
        this.ctx = ctx;
        dir = new File(ctx.getCacheDir(), "pages");
        // files of an earlier run belong to no page any more
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        dir.mkdirs();
    }

    public synchronized File newFile(String ext) {
        return new File(dir, "p" + System.currentTimeMillis() + "_" + (++seq) + ext);
    }

    public static void saveJpeg(Bitmap b, File f, int quality) throws IOException {
        OutputStream os = new FileOutputStream(f);
        try {
            if (!b.compress(Bitmap.CompressFormat.JPEG, quality, os)) throw new IOException("مش قادر أحفظ الصورة");
            os.flush();
        } finally { os.close(); }
    }

    /* ---------- the list ---------- */

    private boolean valid(int i) { return i >= 0 && i < pages.size(); }

    public synchronized void remove(int i) { if (valid(i)) pages.remove(i); }

    public synchronized void rotate(int i) {
        if (valid(i)) { Page p = pages.get(i); p.rot = (p.rot + 90) % 360; }
    }

    public synchronized void move(int i, int to) {
        if (!valid(i) || !valid(to) || i == to) return;
        pages.add(to, pages.remove(i));
    }

    public synchronized void duplicate(int i) { if (valid(i)) pages.add(i + 1, pages.get(i).copy()); }

    /** The page as PdfOut places it, turned back by its rot, scaled to width w. */
    public Bitmap thumb(int i, int w) {
        if (!valid(i)) return null;
        Page p = pages.get(i);
        boolean side = p.rot % 180 != 0;
        int srcW = side ? p.h : p.w;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        while (srcW / (o.inSampleSize * 2) >= w) o.inSampleSize *= 2;
        Bitmap b = BitmapFactory.decodeFile(p.file.getAbsolutePath(), o);
        if (b == null) return null;
        float s = (float) w / (side ? b.getHeight() : b.getWidth());
        Matrix m = new Matrix();
        m.postScale(s, s);
        m.postRotate(-p.rot);
        Bitmap t = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (t != b) b.recycle();
        return t;
    }

    /* ---------- tone modes ---------- */

    /** Applies tone mode m in place: 0 original, 1 grey, 2 black and white, 3 shadow removal, 4 auto. */
    static void tone(int[] px, int w, int h, int m) {
        if (m == 4) {
            CropAlg.autoEnhance(px, w, h);
        } else if (m > 0) {
            CropAlg.clean(px, w, h);
            if (m == 2) CropAlg.adaptiveBW(px, w, h);
            else if (m == 3) CropAlg.divideShadow(px, w, h);
            else // رمادي (1)
                for (int q = 0; q < px.length; q++) { int y = (px[q] >> 16 & 255) * 77 + (px[q] >> 8 & 255) * 151 + (px[q] & 255) * 28 >> 8; px[q] = 0xff000000 | (y << 16) | (y << 8) | y; }
        }
    }

    /** Sets the mode and gives every page that tone, always from its image before any tone. */
    public synchronized void setMode(int m) throws IOException {
        mode = Math.max(0, Math.min(4, m));
        for (Page p : pages) applyMode(p, mode);
    }

    private void applyMode(Page p, int m) throws IOException {
        if (p.appliedMode == m) return;
        // file has no tone when appliedMode is 0 (a crop or a stamp also leaves it so)
        if (p.appliedMode == 0 || p.plain == null) p.plain = p.file;
        p.base = null;
        if (m == 0) { p.file = p.plain; p.plain = null; p.appliedMode = 0; return; }
        Bitmap b = BitmapFactory.decodeFile(p.plain.getAbsolutePath());
        if (b == null) throw new IOException("مش قادر أقرا الصورة");
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        b.recycle();
        tone(px, w, h, m);
        Bitmap out = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        File f = newFile(".jpg");
        saveJpeg(out, f, 92);
        out.recycle();
        p.file = f; p.w = w; p.h = h; p.appliedMode = m;
    }

    /* ---------- imports ---------- */

    public int importUri(Uri u) throws Exception { return importUri(u, "A4"); }

    /** Replaces the pages with the pages of u. */
    public synchronized int importUriFresh(Uri u) throws Exception {
        List<Page> got = read(u, "A4");
        pages.clear();
        pages.addAll(got);
        return got.size();
    }

    /** Adds the pages of a PDF, image, Word, Excel or text file; returns how many were added. */
    public synchronized int importUri(Uri u, String media) throws Exception {
        List<Page> got = read(u, media);
        pages.addAll(got);
        return got.size();
    }

    private List<Page> read(Uri u, String media) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        String name = null, mime = null;
        try { mime = cr.getType(u); } catch (Throwable t) { }
        if ("file".equals(u.getScheme())) name = new File(u.getPath()).getName();
        else {
            Cursor c = null;
            try {
                c = cr.query(u, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (c != null && c.moveToFirst()) name = c.getString(0);
            } catch (Throwable t) { }
            finally { if (c != null) c.close(); }
        }
        if (name == null) name = u.getLastPathSegment();
        String low = name == null ? "" : name.toLowerCase();
        int dot = low.lastIndexOf('.');
        File src = newFile(dot >= 0 && dot > low.length() - 7 ? low.substring(dot) : ".bin");
        InputStream in = cr.openInputStream(u);
        if (in == null) throw new IOException("مش قادر أفتح الملف");
        OutputStream os = new FileOutputStream(src);
        try { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) > 0) os.write(b, 0, n); }
        finally { in.close(); os.close(); }
        if (src.length() == 0) throw new IOException("الملف فاضي");

        lastNote = null;
        List<Page> out = new ArrayList<Page>();
        if (DocParse.handles(name, mime)) {
            DocRender.Result r;
            if (DocParse.isWord(name, mime)) r = DocRender.of(this).word(DocParse.word(src), media);
            else if (DocParse.isExcel(name, mime)) r = DocRender.of(this).excel(DocParse.excel(src), media);
            else r = DocRender.of(this).word(DocParse.text(src), media);
            for (int k = 0; k < r.files.size(); k++) {
                Page p = imagePage(r.files.get(k), name);
                // the paper DocRender laid the page out on, also where its bitmap was capped smaller
                p.pwPt = r.paper.get(k)[0]; p.phPt = r.paper.get(k)[1];
                out.add(p);
            }
            lastNote = r.note;
        } else if ("application/pdf".equals(mime) || low.endsWith(".pdf") || isPdf(src)) {
            out.addAll(pdfPages(src, name));
        } else {
            Bitmap b = BitmapFactory.decodeFile(src.getAbsolutePath());
            if (b == null) throw new IOException("نوع الملف ده مش مدعوم");
            File f = newFile(".jpg");
            saveRgb(b, f);
            b.recycle();
            Page p = imagePage(f, name);
            paper(p, media);
            out.add(p);
        }
        lastTotal = out.size();
        for (Page p : out) applyMode(p, mode);
        return out;
    }

    private static boolean isPdf(File f) throws IOException {
        InputStream in = new java.io.FileInputStream(f);
        try { byte[] b = new byte[5]; return in.read(b) == 5 && "%PDF-".equals(new String(b, "ISO-8859-1")); }
        finally { in.close(); }
    }

    /** Each PDF page as a 200 dpi JPEG that keeps its PDF page for the vector path. */
    private List<Page> pdfPages(File pdf, String name) throws IOException {
        List<Page> out = new ArrayList<Page>();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer r = null;
        try {
            r = new PdfRenderer(fd);
            for (int i = 0; i < r.getPageCount(); i++) {
                PdfRenderer.Page pg = r.openPage(i);
                try {
                    float s = Math.min(200f / 72f, 3000f / Math.max(pg.getWidth(), pg.getHeight()));
                    int w = Math.max(1, Math.round(pg.getWidth() * s)), h = Math.max(1, Math.round(pg.getHeight() * s));
                    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    b.eraseColor(Color.WHITE); // الـ PDF شفاف
                    pg.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    File f = newFile(".jpg");
                    saveJpeg(b, f, 90);
                    b.recycle();
                    Page p = imagePage(f, name);
                    p.pdf = pdf; p.pdfIndex = i;
                    p.pwPt = pg.getWidth(); p.phPt = pg.getHeight();
                    out.add(p);
                } finally { pg.close(); }
            }
        } finally {
            if (r != null) r.close();
            fd.close();
        }
        if (out.isEmpty()) throw new IOException("الملف فاضي");
        return out;
    }

    private Page imagePage(File jpeg, String name) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getAbsolutePath(), o);
        Page p = new Page();
        p.file = jpeg; p.w = o.outWidth; p.h = o.outHeight;
        p.name = name == null ? "" : name;
        return p;
    }

    private static void paper(Page p, String media) {
        float[] pt = PdfOut.media(media);
        p.pwPt = pt[0]; p.phPt = pt[1];
    }

    /** An RGB JPEG of b, transparent parts on white paper. */
    private static void saveRgb(Bitmap b, File f) throws IOException {
        Bitmap opaque = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        opaque.eraseColor(Color.WHITE);
        new Canvas(opaque).drawBitmap(b, 0, 0, null);
        saveJpeg(opaque, f, 92);
        opaque.recycle();
    }

    /** Adds an image file (a scanner's page) as an A4 page. */
    public synchronized void addFromFile(File f, String name) throws IOException {
        Page p = imagePage(f, name);
        if (p.w <= 0) throw new IOException("مش قادر أقرا الصورة");
        paper(p, "A4");
        applyMode(p, mode);
        pages.add(p);
    }

    /** Adds a photo, cut to the sheet when one is found (the photo stays as raw); returns its index. */
    public synchronized int importCamera(File shot) throws IOException {
        Bitmap low = ScanCrop.load(shot, 1000);
        if (low == null) throw new IOException("مش قادر أقرا الصورة");
        float[] q = ScanCrop.detect(low);
        low.recycle();
        Page p = null;
        if (q != null) {
            Bitmap big = ScanCrop.load(shot, 3000);
            Bitmap cut = big == null ? null : ScanCrop.rectify(big, q);
            if (big != null) big.recycle();
            if (cut != null) {
                File f = newFile(".jpg");
                saveJpeg(cut, f, 92);
                cut.recycle();
                p = imagePage(f, "");
                p.raw = shot;
            }
        }
        if (p == null) {
            Bitmap b = ScanCrop.load(shot, 3000);
            File f = newFile(".jpg");
            saveJpeg(b, f, 92);
            b.recycle();
            p = imagePage(f, "");
        }
        paper(p, "A4");
        applyMode(p, mode);
        pages.add(p);
        return pages.size() - 1;
    }

    /* ---------- builds ---------- */

    public List<Shot> snapshot(List<Integer> idx) {
        List<Shot> out = new ArrayList<Shot>();
        List<Page> now = new ArrayList<Page>(pages);
        for (Integer i : idx) if (i != null && i >= 0 && i < now.size()) out.add(new Shot(now.get(i)));
        return out;
    }

    public File buildPdf(List<Integer> idx, String media, boolean fill, int mode, boolean landscape,
            int quality) throws IOException {
        return buildShots(snapshot(idx), media, fill, mode, landscape, quality, false, false);
    }

    public File withTextLayer(List<Shot> shots, String media, boolean fill, boolean landscape,
            boolean pageNumbers) throws IOException {
        return buildShots(shots, media, fill, 1, landscape, 0, pageNumbers, true);
    }

    /**
     * One PDF page per shot on the chosen paper (turned for landscape). quality above 0 re-encodes
     * each JPEG at that quality first; words adds the hidden OCR text layer.
     */
    public File buildShots(List<Shot> shots, String media, boolean fill, int mode, boolean landscape,
            int quality, boolean pageNumbers, boolean words) throws IOException {
        float[] pt = PdfOut.media(media);
        float pw = landscape ? Math.max(pt[0], pt[1]) : Math.min(pt[0], pt[1]);
        float ph = landscape ? Math.min(pt[0], pt[1]) : Math.max(pt[0], pt[1]);
        List<PdfOut.Item> items = new ArrayList<PdfOut.Item>();
        List<File> temps = new ArrayList<File>();
        File out = newFile(".pdf");
        try {
            for (Shot s : shots) {
                File jpeg = s.file;
                if (quality > 0) {
                    Bitmap b = BitmapFactory.decodeFile(s.file.getAbsolutePath());
                    if (b == null) throw new IOException("مش قادر أقرا الصورة");
                    jpeg = newFile(".jpg");
                    temps.add(jpeg);
                    saveJpeg(b, jpeg, quality);
                    b.recycle();
                }
                PdfOut.Item it = new PdfOut.Item(jpeg, s.w, s.h, s.rot);
                if (words) it.words = words(s, it, pw, ph, fill);
                items.add(it);
            }
            PdfOut.write(out, items, pw, ph, fill, pageNumbers);
        } finally {
            for (File t : temps) t.delete();
        }
        return out;
    }

    /** The page's OCR words placed where PdfOut draws the image (bottom-left origin, points). */
    private List<PdfOut.Word> words(Shot s, PdfOut.Item it, float pw, float ph, boolean fill) {
        List<PdfOut.Word> out = new ArrayList<PdfOut.Word>();
        Bitmap b = BitmapFactory.decodeFile(s.file.getAbsolutePath());
        if (b == null) return out;
        List<Ocr.Word> ws = Ocr.words(ctx, b);
        b.recycle();
        boolean swap = it.rot == 90 || it.rot == 270;
        float iw = swap ? it.pxH : it.pxW, ih = swap ? it.pxW : it.pxH;
        float k = fill ? Math.max(pw / iw, ph / ih) : Math.min(pw / iw, ph / ih);
        float sw = iw * k, sh = ih * k, dx = (pw - sw) / 2f, dy = (ph - sh) / 2f;
        float w = it.pxW * k, h = it.pxH * k;
        for (Ocr.Word o : ws) {
            if (!PdfOut.fontReady() && PdfOut.pdfText(o.text).isEmpty()) wordsReduced = true;
            // bottom-left of the box in the image's unit square
            float u = (float) o.x / it.pxW, v = 1f - (float) (o.y + o.h) / it.pxH;
            float x, y;
            switch (it.rot) {
                case 90:  x = dx + sw - h * v; y = dy + w * u; break;
                case 180: x = dx + sw - w * u; y = dy + sh - h * v; break;
                case 270: x = dx + h * v; y = dy + sh - w * u; break;
                default:  x = dx + w * u; y = dy + h * v;
            }
            out.add(new PdfOut.Word(o.text, x, y, Math.max(1f, o.h * k)));
        }
        return out;
    }

    /** The page turned as PdfOut places it, as a new JPEG file at quality q; the caller owns the file. */
    public File exportPage(Shot s, int q) throws IOException {
        Bitmap b = BitmapFactory.decodeFile(s.file.getAbsolutePath());
        if (b == null) throw new IOException("مش قادر أقرا الصورة");
        if (s.rot % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(-s.rot);
            Bitmap t = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (t != b) b.recycle();
            b = t;
        }
        File f = newFile(".jpg");
        saveJpeg(b, f, q);
        b.recycle();
        return f;
    }

    /** A one-page PDF of the test page on the chosen paper. */
    public File buildTestPdf(String media, String printerName, String version) throws IOException {
        Bitmap b = TestPage.draw(printerName, version);
        File jpeg = newFile(".jpg");
        saveJpeg(b, jpeg, 92);
        int w = b.getWidth(), h = b.getHeight();
        b.recycle();
        float[] pt = PdfOut.media(media);
        File out = newFile(".pdf");
        PdfOut.write(out, PdfOut.single(jpeg, w, h), pt[0], pt[1], false);
        return out;
    }
}
