/*
 * Wraps the Android bitmap side of document cropping. load decodes a file at reduced size, and
 * detect shrinks the bitmap and hands its ARGB pixels to CropAlg.detect. rectify converts
 * fractional corners to pixels, runs CropAlg.rectify and wraps the returned pixels in a new
 * bitmap. Corners are exchanged as fractions of the image size, so rectify scales them by whatever
 * bitmap it is given.
 */
package com.velsaza.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * I/O + orchestration around {@link CropAlg}. Android decodes and scales the
 * bitmap; the detection is {@link CropAlg#detect} and the warp is
 * {@link CropAlg#rectify(int[],int,int,float[],int[])}.
 */
public final class ScanCrop {

    private ScanCrop() {}

    /** Decode an image file, downsampled by a power of two (at most 16) toward {@code maxDim}. */
    public static Bitmap load(File f, int maxDim) {
        if (f == null || !f.exists()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // The first pass reads only the dimensions. The sample size then doubles while the
            // longer side still exceeds maxDim: 4000x3000 with maxDim 1000 goes to 2, then 4, and
            // stops at 4.
            BitmapFactory.decodeFile(f.getPath(), o);
            int w = o.outWidth, h = o.outHeight, s = 1;
            while (Math.max(w, h) / s > maxDim && s < 16) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = s;
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(f.getPath(), o2);
        } catch (Throwable ignore) { return null; }
    }

    /** Working width the detector runs at. */
    static final int WORK_W = 420;

    /**
     * Auto-detect the document edges (as fractions of the image size). The bitmap
     * is first scaled down to at most a fixed working width. Returns null for small
     * or unreadable bitmaps or when no edge is found.
     */
    public static float[] detect(Bitmap bm) {
        if (bm == null || bm.getWidth() < 32 || bm.getHeight() < 32) return null;
        int w = Math.min(WORK_W, bm.getWidth());
        // The height keeps the aspect ratio, so a 1680x1260 bitmap is detected at 420x315.
        int h = Math.max(1, Math.round(bm.getHeight() * (w / (float) bm.getWidth())));
        Bitmap scaled;
        if (w == bm.getWidth()) {
            scaled = bm;
        } else {
            try { scaled = Bitmap.createScaledBitmap(bm, w, h, true); } catch (Throwable t) { return null; }
        }
        int[] px = new int[w * h];
        try { scaled.getPixels(px, 0, w, 0, 0, w, h); } catch (Throwable t) { return null; }
        // Only the scaled copy is recycled, and the caller's bitmap is left usable.
        if (scaled != bm) scaled.recycle();
        return CropAlg.detect(px, w, h);
    }

    /** Perspective-rectify {@code bm} to {@code corners} (image fractions). Null if degenerate. */
    public static Bitmap rectify(Bitmap bm, float[] corners) {
        if (bm == null || corners == null || corners.length < 8) return null;
        int iw = bm.getWidth(), ih = bm.getHeight();
        // Sixteen or more values are read as eight x,y points, otherwise as four, and each point
        // is scaled from a fraction to pixels.
        int n = corners.length >= CropAlg.PTS * 2 ? CropAlg.PTS : 4;
        float[] c = new float[n * 2];
        for (int i = 0; i < n; i++) { c[i * 2] = corners[i * 2] * iw; c[i * 2 + 1] = corners[i * 2 + 1] * ih; }
        int[] px = new int[iw * ih];
        try { bm.getPixels(px, 0, iw, 0, 0, iw, ih); } catch (Throwable t) { return null; }
        int[] dim = new int[2];
        // CropAlg.rectify fills dim with the output width and height, which then size the new
        // bitmap.
        int[] out = CropAlg.rectify(px, iw, ih, c, dim);
        if (out == null) return null;
        Bitmap b = Bitmap.createBitmap(dim[0], dim[1], Bitmap.Config.ARGB_8888);
        b.setPixels(out, 0, dim[0], 0, 0, dim[0], dim[1]);
        return b;
    }
}
