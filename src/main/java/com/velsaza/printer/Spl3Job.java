/*
 * Turns a paged document into an SPL3 print job file, one band of up to 128 rows at a time. build
 * writes the job header and then handles each selected page. It tries the page's PDF at 1200 dpi
 * and falls back to the page's raster image at 600 dpi. Both paths place the content with
 * Layout.place, build bands with packInto and Layout.packRow, and send each band through
 * Spl3.writeBand. The output stream, the PdfCache and the list of temporary upright images belong
 * to a single build call, and all three are closed or deleted before it returns. buildProbe and
 * buildTestPage write single-page jobs with the same header, page and band calls.
 */
package com.velsaza.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a complete SPL3 job for a {@link Pages} set. Each page is rendered
 * band by band (128 rows at a time) and written to a job file.
 */
public final class Spl3Job {
    private Spl3Job() {}

    /**
     * Result of a build call: the finished job file, the number of page entries requested and the
     * file size.
     */
    public static final class Job {
        public final File file;
        public final int pages;
        public final long bytes;

        Job(File file, int pages) {
            this.file = file;
            this.pages = pages;
            // The size is read when the Job is constructed, which every builder does only after
            // closing its stream, so it includes all buffered bytes.
            this.bytes = file.length();
        }
    }

    /**
     * Per-job settings read by build and its page builders; marginMm, actual, scale and the
     * offsets all go to Layout.place, and copies goes to both startPage and endPage.
     */
    public static final class Opts {
        public String paper = "A4";
        public int copies = 1;
        public boolean landscape = false; // add +90 to each page rotation
        public boolean actual = false;
        public int marginMm = 0;
        public int threshold = 128;       // passed to Layout.inkTable
        public boolean economode = false;
        public boolean duplex = false;
        public double scale = 1.0;
        public int offXMm = 0;
        public int offYMm = 0;
        public String source = "";        // paper source passed to the job header
    }

    /** Paper point size (width, height). */
    public static double[] paperPts(String paper) {
        return Papers.pts(paper);
    }

    /**
     * Render the selected pages into one job file. {@code selected} are page
     * indices to print in order; a page may appear more than once. A null or
     * empty selection prints all pages. The job file is written to {@code doc.dir}.
     */
    public static Job build(Pages doc, List<Integer> selected, Opts o, String jobName)
            throws IOException {
        // The caller's list is used as given, so duplicates print twice and the order is kept.
        List<Integer> order = (selected == null || selected.isEmpty())
                ? allIndexes(doc) : selected;
        // Reached only when the selection was empty and the document itself has no pages.
        if (order.isEmpty()) throw new IOException("no pages");
        double[] pts = paperPts(o.paper);

        // The name carries System.nanoTime so that repeated builds in the same directory get
        // different file names.
        File out = new File(doc.dir, "job" + System.nanoTime() + ".spl");
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out), 64 * 1024);
        List<File> temps = new ArrayList<File>();
        // usePdf starts true and can only be switched off, which happens once, on the first page
        // whose vector result gets validated; every later page then uses the raster path.
        boolean usePdf = true;
        boolean pdfValidated = false;

        try {
            Spl3.startJob(os, jobName, o.duplex, o.economode, o.source);

            // Vector path first: re-rasterize each PDF page directly at the printer
            // raster. One cached renderer is reused across all pages.
            PdfCache cache = new PdfCache();
            try {
                for (Integer idx : order) {
                    // Null or out-of-range indices are skipped and write nothing for that entry.
                    if (idx == null || idx < 0 || idx >= doc.pages.size()) continue;
                    Pages.Page p = doc.pages.get(idx);
                    int rot = p.rot + (o.landscape ? 90 : 0);
                    // Page size in points becomes millimetres through 25.4/72, so a 612 pt width
                    // is 215.9 mm; a size of zero or less stays 0.
                    double rawWmm = p.pwPt > 0 ? p.pwPt * 25.4 / 72.0 : 0;
                    double rawHmm = p.phPt > 0 ? p.phPt * 25.4 / 72.0 : 0;
                    // When the effective rotation is a quarter turn, the millimetre size is
                    // swapped to match the turned image.
                    boolean turned = isTurned(p, rot);
                    double imgWmm = turned ? rawHmm : rawWmm;
                    double imgHmm = turned ? rawWmm : rawHmm;
                    // The vector path needs an existing PDF file and a positive size in points;
                    // without these the page always goes to the raster path.
                    boolean hasVec = p.pdf != null && p.pdf.exists() && p.pwPt > 0 && p.phPt > 0;

                    Built vecPage = null;
                    if (usePdf && hasVec) {
                        vecPage = buildPdfPage(cache, p, rot, pts, imgWmm, imgHmm, o);
                        if (vecPage != null) {
                            double refAvg = previewCoverage(p, o.threshold);
                            // A vector page with no dots while the preview shows more than 0.2%
                            // coverage is thrown away for this page only, and validation stays
                            // pending.
                            if (!(vecPage.dots <= 0 && refAvg > 0.002)) {
                                if (!pdfValidated) {
                                    pdfValidated = true;
                                    // Compares vector coverage with preview coverage on the first
                                    // usable page. For example, refAvg 0.10 with pdfAvg 0.03 is
                                    // below 0.4 × 0.10, so the PDF path is dropped for the whole
                                    // job.
                                    double pdfAvg = (double) vecPage.dots / Math.max(1, vecPage.area);
                                    if (refAvg > 0.002
                                            && (pdfAvg < 0.4 * refAvg || pdfAvg > refAvg * 2.5)) {
                                        usePdf = false;
                                        vecPage = null;
                                    }
                                }
                            } else {
                                vecPage = null; // vector failed where the preview had ink
                            }
                        }
                    }

                    // A page's bytes are built in full in memory before being written, so a failed
                    // vector attempt never leaves partial output in the job.
                    Built use = (vecPage != null)
                            ? vecPage : buildPicPage(p, rot, pts, imgWmm, imgHmm, o, doc.dir, temps);
                    os.write(use.bytes);
                }
            } finally {
                // The renderer is closed before endJob and before the stream is closed, including
                // when an exception is thrown.
                cache.close();
            }
            Spl3.endJob(os);
        } finally {
            try { os.close(); } catch (IOException ignored) {}
            // Temporary upright images are deleted only after the stream is closed, whether or not
            // the build succeeded.
            for (File t : temps) t.delete(); // rotated copies made by upright()
        }
        return new Job(out, order.size());
    }

    /**
     * One page's SPL3 bytes, with the dots set and the pixel area, so coverage can be checked as
     * dots/area.
     */
    private static final class Built {
        final byte[] bytes;
        final long dots;
        final long area;
        Built(byte[] b, long d, long a) { bytes = b; dots = d; area = a; }
    }

    /** Caches one open PDF renderer so per-page rendering reuses it. */
    private static final class PdfCache {
        private File file;
        private ParcelFileDescriptor pfd;
        private PdfRenderer pr;
        PdfRenderer get(File f) throws IOException {
            // The open renderer is reused only for the same file; any other file closes the
            // current one before opening the new one.
            if (pr != null && f.equals(file)) return pr;
            close();
            pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            pr = new PdfRenderer(pfd);
            file = f;
            return pr;
        }
        void close() {
            if (pr != null) try { pr.close(); } catch (Throwable ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Throwable ignored) {}
            // Clearing all three fields makes the next get reopen, and makes a second close do
            // nothing.
            pr = null; pfd = null; file = null;
        }
    }

    /**
     * Re-rasterize one PDF page at 1200 dpi with Android's platform PDF renderer.
     * Layout/coverage match the bitmap path (same Layout.place + inkTable +
     * packRow). Returns null on any failure so the caller can fall back.
     */
    private static Built buildPdfPage(PdfCache cache, Pages.Page p, int rot, double[] pts,
            double imgWmm, double imgHmm, Opts o) {
        final int res = Spl3.DPI_HIGH;
        int bandBytes = Spl3.bandBytes(o.paper, res);
        int bandDots = bandBytes * 8;
        int topM = Spl3.topMarginPx(res);
        // The page length in band rows is the paper height on a 4× grid minus the top margin in
        // pixels; the raster path uses 2× at 600 dpi.
        int pageLen = Spl3.grid(pts[1]) * 4 - topM;
        // Ceiling division: for example, 1000 rows gives 8 bands, the last one 104 rows tall.
        int totalBands = (pageLen + Spl3.BAND_ROWS - 1) / Spl3.BAND_ROWS;
        // Dots per millimetre across the paper width. For example, a band of 4960 dots over 210 mm
        // gives about 23.6.
        double dotsPerMm = bandDots / (pts[0] * 25.4 / 72.0);

        ByteArrayOutputStream bo = new ByteArrayOutputStream(2 * 1024 * 1024);
        try {
            PdfRenderer pr = cache.get(p.pdf);
            // An out-of-range PDF page index yields null, and the caller then falls back to the
            // raster image.
            if (p.pdfIndex < 0 || p.pdfIndex >= pr.getPageCount()) return null;
            long[] cov = renderPdfPage(bo, pr, p, rot, bandBytes, bandDots, pageLen, totalBands,
                    dotsPerMm, pts, imgWmm, imgHmm, o, res);
            return new Built(bo.toByteArray(), cov[0], cov[1]);
        } catch (Throwable t) {
            return null;
        }
    }

    /** {dots-set, widthPx*heightPx} for one PDF page, streaming bands to {@code out}. */
    private static long[] renderPdfPage(OutputStream out, PdfRenderer pr, Pages.Page p, int rot,
            int bandBytes, int bandDots, int pageLen, int totalBands, double dotsPerMm,
            double[] pts, double wMm, double hMm, Opts o, int res) throws IOException {
        int[] r = Layout.place(Layout.box(bandDots, pageLen, dotsPerMm, o.marginMm), dotsPerMm,
                wMm, hMm, o.actual, o.scale, o.offXMm, o.offYMm);
        int dx = r[0], dy = r[1], cw = r[2], ch = r[3];
        // Rotation is normalised into 0..359, so -90 becomes 270.
        final int rmod = ((rot % 360) + 360) % 360;
        boolean swap = rmod % 180 != 0;
        // Rendered (rotated) page dimensions in PDF points, then the pt->px scale onto the band.
        double rw = swap ? p.phPt : p.pwPt;
        double rh = swap ? p.pwPt : p.phPt;
        // Uniform scale from points to pixels that fits the rotated page inside the placed box.
        // For example, cw 4000 and ch 6000 with a 612×792 pt page give s ≈ 6.536, pw 4000 and ph
        // 5176.
        double s = Math.min(cw / rw, ch / rh);
        int pw = Math.max(1, (int) Math.round(rw * s));
        int ph = Math.max(1, (int) Math.round(rh * s));

        int[] ink = Layout.inkTable(o.threshold);
        int[] grayLut = Layout.toneTable(p.appliedMode);
        long dots = 0;
        Spl3.startPage(out, o.paper, pts[0], pts[1], o.copies, res);
        PdfRenderer.Page page = pr.openPage(p.pdfIndex);
        try {
            for (int b = 0; b < totalBands; b++) {
                int top = b * Spl3.BAND_ROWS;
                // The last band may be shorter than 128 rows.
                int rows = Math.min(Spl3.BAND_ROWS, pageLen - top);
                if (rows <= 0) break;
                byte[] buf = new byte[bandBytes * rows];
                // Every band starts as all ones, the blank value used throughout this code, so
                // areas outside the placed box stay blank.
                Arrays.fill(buf, (byte) 0xFF);
                // Only the rows where this band overlaps the placed box [dy, dy+ch) are rendered;
                // a band outside the box is written blank.
                int seg0 = Math.max(top, dy), seg1 = Math.min(top + rows, dy + ch);
                if (seg1 > seg0) {
                    int segH = seg1 - seg0;
                    // The bitmap covers only the overlapping rows, which keeps memory per band
                    // small even at 1200 dpi.
                    Bitmap bmp = Bitmap.createBitmap(pw, segH, Bitmap.Config.ARGB_8888);
                    try {
                        bmp.eraseColor(0xFFFFFFFF);
                        Matrix m = new Matrix();
                        m.setScale((float) s, (float) s);
                        // postRotate turns about the origin, which moves the page into negative
                        // coordinates; the added pw and/or ph brings it back. For example, a 90°
                        // turn sends x to -y, so tx += pw.
                        if (rmod != 0) m.postRotate(rmod);
                        // ty shifts the page up so that bitmap row 0 matches page row seg0;
                        // packInto puts bitmap column 0 at dx, so tx starts at 0.
                        float tx = 0, ty = dy - seg0;
                        if (rmod == 90) tx += pw;
                        else if (rmod == 180) { tx += pw; ty += ph; }
                        else if (rmod == 270) ty += ph;
                        m.postTranslate(tx, ty);
                        // RENDER_MODE_FOR_PRINT (2)
                        page.render(bmp, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        // grayLut is applied only on this path; the raster path passes null.
                        dots += packInto(buf, bmp, bandBytes, segH, seg0 - top, dx, ink, grayLut, seg0);
                    } finally {
                        bmp.recycle();
                    }
                }
                Spl3.writeBand(out, b, bandDots, Spl3.packBand(buf, bandBytes, rows));
            }
        } finally {
            page.close();
        }
        Spl3.endPage(out, o.copies);
        // The area is the fitted pixel size of the page, not the whole band area, so the coverage
        // in build compares ink inside the content.
        return new long[]{dots, (long) pw * ph};
    }

    /** Low-res downsample of the page's preview image to estimate its coverage (ink fraction). */
    private static double previewCoverage(Pages.Page p, int threshold) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(p.file.getAbsolutePath(), bo);
            // A file that cannot be decoded counts as zero coverage, and the checks in build then
            // never reject the vector result.
            if (bo.outWidth <= 0) return 0.0;
            int ss = 1, mx = Math.max(bo.outWidth, bo.outHeight);
            while (mx / ss > 320) ss *= 2;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = ss;
            bmp = BitmapFactory.decodeFile(p.file.getAbsolutePath(), opt);
            if (bmp == null) return 0.0;
            int[] ink = Layout.inkTable(threshold);
            int step = 2, w = bmp.getWidth(), h = bmp.getHeight();
            double sum = 0; int n = 0;
            // Samples every second pixel in each direction.
            for (int yy = 0; yy < h; yy += step)
                for (int xx = 0; xx < w; xx += step) {
                    int c = bmp.getPixel(xx, yy);
                    // Luma uses integer weights 299/587/114, which sum to 1000, so the index is in
                    // 0..255; each inkTable entry is divided by 64 before averaging.
                    sum += ink[(((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587
                            + (c & 0xFF) * 114) / 1000] / 64.0;
                    n++;
                }
            return n > 0 ? sum / n : 0.0;
        } catch (Throwable t) {
            return 0.0;
        } finally {
            if (bmp != null) bmp.recycle();
        }
    }

    /** True if the effective rotation is a quarter turn, landscape sources counting as turned. */
    private static boolean isTurned(Pages.Page p, int rot) {
        final int r = ((rot % 360) + 360) % 360;
        boolean srcLand = p.w > p.h;
        int eff = r;
        // A landscape source at rotation 0 counts as turned, and landscape at 90 or 270 gets one
        // more quarter turn, so p.w=2000, p.h=1000 at 90 gives 180, which is not turned.
        if (r == 0 && srcLand) eff = 90;
        else if ((r == 90 || r == 270) && srcLand) eff = (eff + 90) % 360;
        return eff % 180 != 0;
    }

    /** Raster-only page for {@link #build}: upright the image, render bands at 600 dpi, write. */
    private static Built buildPicPage(Pages.Page p, int rot, double[] pts, double imgWmm,
            double imgHmm, Opts o, File dir, List<File> temps) throws IOException {
        final int res = Spl3.DPI_NORMAL;
        int bandBytes = Spl3.bandBytes(o.paper, res);
        int bandDots = bandBytes * 8;
        int topM = Spl3.topMarginPx(res);
        // Half the grid multiplier of the 1200 dpi path, to match 600 dpi.
        int pageLen = Spl3.grid(pts[1]) * 2 - topM;
        int totalBands = (pageLen + Spl3.BAND_ROWS - 1) / Spl3.BAND_ROWS;
        double dotsPerMm = bandDots / (pts[0] * 25.4 / 72.0);

        File stored = p.file;
        File imgFile = upright(stored, rot, dir);
        // Only a newly made upright copy is recorded, so the stored page image is never deleted by
        // build.
        if (imgFile != stored) temps.add(imgFile);

        ByteArrayOutputStream bo = new ByteArrayOutputStream(1024 * 1024);
        Spl3.startPage(bo, o.paper, pts[0], pts[1], o.copies, res);
        long dots = writePage(bo, imgFile, bandBytes, bandDots, pageLen, totalBands,
                dotsPerMm, imgWmm, imgHmm, o);
        Spl3.endPage(bo, o.copies);
        // Unlike the vector path, the area is the whole printable band area.
        return new Built(bo.toByteArray(), dots, (long) bandDots * pageLen);
    }

    /** Single-page probe job; with {@code bars} the first band carries a bar pattern. */
    public static Job buildProbe(String paper, File dir, boolean bars) throws IOException {
        int bandBytes = Spl3.bandBytes(paper);
        int bandDots = bandBytes * 8;
        double[] pts = paperPts(paper);
        File out = new File(dir, "probe" + System.nanoTime() + ".spl");
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out), 4096);
        try {
            Spl3.startJob(os, "AlMatbaa probe", false);
            Spl3.startPage(os, paper, pts[0], pts[1], 1);
            if (bars) {
                byte[] b = new byte[bandBytes * Spl3.BAND_ROWS];
                Arrays.fill(b, (byte) 0xFF);
                // Bars run from column 160 to 160 dots short of the right edge, on rows 16 to 95
                // of the first band, with three gaps 240 columns wide.
                int right = bandDots - 160;
                for (int yy = 16; yy < 96; yy++) {
                    int off = yy * bandBytes;
                    for (int xx = 160; xx < right; xx++) {
                        boolean gap = (xx >= 1400 && xx < 1640)
                                || (xx >= 2400 && xx < 2640) || (xx >= 3400 && xx < 3640);
                        if (!gap) {
                            // Bits are MSB-first: column 161 is byte 20, mask 0x40; clearing the
                            // bit sets a dot.
                            int m = 1 << (7 - (xx & 7));
                            b[off + (xx >> 3)] &= (byte) ~m;
                        }
                    }
                }
                Spl3.writeBand(os, 0, bandDots, Spl3.packBand(b, bandBytes, Spl3.BAND_ROWS));
            }
            Spl3.endPage(os, 1);
            Spl3.endJob(os);
        } finally {
            try { os.close(); } catch (IOException ignored) {}
        }
        return new Job(out, 1);
    }

    /**
     * Build a single-page job with the test pattern drawn by {@link TestPage},
     * rasterised through the 600 dpi image page path.
     */
    public static Job buildTestPage(String paper, File dir, String printerName, String version)
            throws IOException {
        Bitmap test = TestPage.draw(printerName, version);
        // The drawn pattern goes through a JPEG file because writePage reads pages with
        // BitmapRegionDecoder from a path.
        File img = new File(dir, "t" + System.nanoTime() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(img);
            try { test.compress(Bitmap.CompressFormat.JPEG, 92, fos); }
            finally { try { fos.close(); } catch (IOException ignored) {} }
        } finally {
            test.recycle();
        }

        final int res = Spl3.DPI_NORMAL;
        int bandBytes = Spl3.bandBytes(paper, res);
        int bandDots = bandBytes * 8;
        double[] pts = paperPts(paper);
        int pageLen = Spl3.grid(pts[1]) * 2 - Spl3.topMarginPx(res);
        int totalBands = (pageLen + Spl3.BAND_ROWS - 1) / Spl3.BAND_ROWS;
        double dotsPerMm = bandDots / (pts[0] * 25.4 / 72.0);

        File out = new File(dir, "test" + System.nanoTime() + ".spl");
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out), 64 * 1024);
        try {
            Spl3.startJob(os, "AlMatbaa test page", false);
            Spl3.startPage(os, paper, pts[0], pts[1], 1);
            // Default Opts are used, so threshold 128, no margin, scale 1.0 and no offsets apply.
            writePage(os, img, bandBytes, bandDots, pageLen, totalBands, dotsPerMm,
                    0.0, 0.0, new Opts());
            Spl3.endPage(os, 1);
            Spl3.endJob(os);
        } finally {
            try { os.close(); } catch (IOException ignored) {}
            // The temporary JPEG is deleted even when writing fails.
            img.delete();
        }
        return new Job(out, 1);
    }

    private static List<Integer> allIndexes(Pages doc) {
        List<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < doc.pages.size(); i++) l.add(i);
        return l;
    }

    /** Render one page image as bands, scaled into its placed box. Returns ink dots set. */
    private static long writePage(OutputStream out, File imgFile, int bandBytes, int bandDots,
            int pageLen, int totalBands, double dotsPerMm, double imgWmm, double imgHmm, Opts o)
            throws IOException {
        BitmapRegionDecoder dec = null;
        try {
            // A region decoder loads only the source rows each band needs instead of the whole
            // image.
            dec = BitmapRegionDecoder.newInstance(imgFile.getAbsolutePath(), false);
            int srcW = dec.getWidth(), srcH = dec.getHeight();
            if (srcW <= 0 || srcH <= 0) throw new IOException("bad page image");

            int[] r = Layout.place(Layout.box(bandDots, pageLen, dotsPerMm, o.marginMm), dotsPerMm,
                    imgWmm, imgHmm, o.actual, o.scale, o.offXMm, o.offYMm);
            int dx = r[0], dy = r[1], cw = r[2], ch = r[3];

            int[] ink = Layout.inkTable(o.threshold);
            long dots = 0;
            for (int b = 0; b < totalBands; b++) {
                int top = b * Spl3.BAND_ROWS;
                int rows = Math.min(Spl3.BAND_ROWS, pageLen - top);
                if (rows <= 0) break;
                byte[] buf = new byte[bandBytes * rows];
                Arrays.fill(buf, (byte) 0xFF);

                int seg0 = Math.max(top, dy), seg1 = Math.min(top + rows, dy + ch);
                if (seg1 > seg0 && cw > 0) {
                    int segH = seg1 - seg0;
                    // Maps the band overlap back to source rows, using floor for the start and
                    // ceil for the end, with a long product to avoid int overflow. For example,
                    // srcH 3508 and ch 7016 map rows 128..256 of the box to source rows 64..128.
                    int sy0 = (int) ((long) (seg0 - dy) * srcH / ch);
                    int sy1 = (int) Math.ceil((double) (seg1 - dy) * srcH / ch);
                    // The clamps keep at least one source row and never read past the image
                    // bottom.
                    if (sy1 <= sy0) sy1 = sy0 + 1;
                    if (sy1 > srcH) sy1 = srcH;
                    Bitmap patch = null, scaled = null;
                    try {
                        patch = dec.decodeRegion(new Rect(0, sy0, srcW, sy1), null);
                        if (patch != null) {
                            // The source strip is stretched to the box width cw and the band's
                            // overlap height, so aspect comes only from Layout.place.
                            scaled = Bitmap.createScaledBitmap(patch, cw, segH, true);
                            dots += packInto(buf, scaled, bandBytes, segH, seg0 - top, dx, ink, null, seg0);
                        }
                    } finally {
                        // createScaledBitmap can return its input unchanged, so the patch is
                        // recycled once only.
                        if (scaled != null && scaled != patch) scaled.recycle();
                        if (patch != null) patch.recycle();
                    }
                }
                Spl3.writeBand(out, b, bandDots, Spl3.packBand(buf, bandBytes, rows));
            }
            return dots;
        } finally {
            if (dec != null) try { dec.recycle(); } catch (Throwable ignored) {}
        }
    }

    /** Pack segment bitmap pixels into row buf at (dstRow, dstX). Returns ink dots set. */
    private static long packInto(byte[] buf, Bitmap bmp, int segBytesPerRow, int h, int dstRow,
            int dstX, int[] ink, int[] grayLut, int yBase) {
        int w = bmp.getWidth();
        int[] row = new int[w];
        long dots = 0;
        for (int yy = 0; yy < h; yy++) {
            bmp.getPixels(row, 0, w, 0, yy, w, 1);
            // yBase + yy is the absolute page row of this pixel row, while dstRow + yy is its row
            // inside the band buffer.
            dots += Layout.packRow(buf, row, dstRow + yy, segBytesPerRow, dstX, ink, grayLut, yBase + yy);
        }
        return dots;
    }

    /**
     * An upright copy of the page image for the given rotation; landscape
     * sources get an extra quarter turn. Returns the source itself when no
     * turn is needed.
     */
    private static File upright(File stored, int rot, File dir) throws IOException {
        final int rmod = ((rot % 360) + 360) % 360;
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getAbsolutePath(), bo);
        boolean srcLand = bo.outWidth > bo.outHeight;

        int eff;
        // The only case that returns the stored file itself; every other case writes a new JPEG
        // that build must delete.
        if (rmod == 0 && !srcLand) return stored; // untouched source, normal decode
        // The rotation choice matches isTurned. For example, a landscape image at rmod 90 is
        // turned 180, and at 270 it is turned 0 but still re-encoded.
        if (rmod == 0) eff = 90;                  // landscape -> portrait
        else if (srcLand && (rmod == 90 || rmod == 270)) eff = (rmod + 90) % 360;
        else eff = rmod;

        // The image is capped at 2400 px on its long side before rotating, to bound memory.
        Bitmap img = decode(stored, 2400);
        if (img == null) throw new IOException("could not read page image");
        Matrix m = new Matrix();
        m.postRotate(eff);
        Bitmap r = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), m, true);
        if (r != img) img.recycle();
        File tmp = new File(dir, "u" + System.nanoTime() + ".jpg");
        FileOutputStream fos = new FileOutputStream(tmp);
        try { r.compress(Bitmap.CompressFormat.JPEG, 92, fos); }
        finally { try { fos.close(); } catch (IOException ignored) {} r.recycle(); }
        return tmp;
    }

    /** Decodes with a power-of-two sample size, then scales the longer side down to at most target. */
    private static Bitmap decode(File f, int target) {
        BitmapFactory.Options b = new BitmapFactory.Options();
        b.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), b);
        int mx = Math.max(b.outWidth, b.outHeight), ss = 1;
        while (mx / ss > target * 2) ss *= 2;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = ss;
        Bitmap d = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
        if (d == null) return null;
        int mx2 = Math.max(d.getWidth(), d.getHeight());
        if (mx2 <= target) return d;
        float s = target / (float) mx2;
        // Each side is kept at 1 px or more, so very thin images do not round to zero.
        Bitmap out = Bitmap.createScaledBitmap(d, Math.max(1, Math.round(d.getWidth() * s)),
                Math.max(1, Math.round(d.getHeight() * s)), true);
        if (out != d) d.recycle();
        return out;
    }
}
