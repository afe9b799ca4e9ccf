/*
 * Turns page and image geometry into pixel rectangles and converts RGB rows into packed 1-bit
 * raster lines. box insets the page by a safety margin, and place sizes and centres an image
 * inside that box. packRow grayscales each pixel, optionally passes it through toneTable, maps it
 * to a printed weight with inkTable and compares it against an 8x8 clustered threshold matrix
 * built once at class load. Ink is written by clearing bits, so the raster buffer must start as
 * all ones (white).
 */
package com.velsaza.printer;

/** Pure layout math: safety inset, auto-fit size, zoom/offset, clustered-dot ink law,
 *  tone curve and row→1-bit dither. No Android deps. */
public final class Layout {
    private Layout() {}

    /** Rectangle of the printable area inside the safety margin: {left, top, width, height}. */
    public static int[] box(int w, int h, double scale, int marginMm) {
        // Example: a 2480x3508 page with scale 300/25.4 and marginMm 4 gives mx = round(47.24) = 47
        // and box {47, 47, 2386, 3414}. A negative margin counts as 0.
        int mx = (int) Math.round(Math.max(0, marginMm) * scale);
        int x = mx, y = mx, bw = w - 2 * mx, bh = h - 2 * mx;
        if (bw < 16 || bh < 16) { x = 0; y = 0; bw = w; bh = h; }   // margin too big → use page as is
        return new int[]{x, y, bw, bh};
    }

    /** Geometry after auto-fit and zoom, in the box's coordinate system:
     *  returns the scaled image's {x, y, w, h}, centered inside the box.
     *  actualSize==false → fit (the whole original); actualSize==true → target size unscaled;
     *  zoom (>0) scales and offX/offY (times scale) move it. */
    public static int[] place(int[] box, double scale, double targetWmm, double targetHmm,
                              boolean actualSize, double zoom, int offXmm, int offYmm) {
        int bx = box[0], by = box[1], bw = box[2], bh = box[3];
        double tW = targetWmm > 0 ? targetWmm * scale : bw;
        double tH = targetHmm > 0 ? targetHmm * scale : bh;
        // Non-positive target sizes default to the box size, giving fit 1. Example: box 2380x3408,
        // target 100x150 mm at 11.811 px/mm gives tW 1181.1, tH 1771.65, fit = min(2.015, 1.924) =
        // 1.924, an image of 2272x3408, and x = 50 + 54 = 104.
        double fit = actualSize ? 1.0 : Math.min(bw / tW, bh / tH);
        double z = zoom > 0 ? zoom : 1.0;
        double s = fit * z;
        int w = Math.max(1, (int) Math.round(tW * s));
        int hh = Math.max(1, (int) Math.round(tH * s));
        int ox = (int) Math.round(offXmm * scale);
        int oy = (int) Math.round(offYmm * scale);
        // Offsets are added after centring, so the result can extend past the box or the page.
        int x = bx + (bw - w) / 2 + ox;
        int y = by + (bh - hh) / 2 + oy;
        return new int[]{x, y, w, hh};
    }

    /** Convenience: auto-fit without zoom or offset. {x, y, w, h}. */
    public static int[] place(int[] box, double scale, double targetWmm, double targetHmm, boolean actualSize) {
        return place(box, scale, targetWmm, targetHmm, actualSize, 1.0, 0, 0);
    }

    /** 8x8 clustered-dot threshold matrix with distinct ranks 0..63 (rank = dither order, 0 = inked first),
     *  compared against the printed weight 0..64. */
    private static final int[][] CLUSTER8 = buildCluster();

    /**
     * Walks a square spiral right, down, left, up with run lengths 1,1,2,2,3,3,… Positions off the
     * 8x8 grid are skipped but still advance the walk, so the loop runs until all 64 cells are
     * ranked. In (x,y) order the ranks begin (3,3)=0, (4,3)=1, (4,4)=2, (3,4)=3, (2,4)=4, so low
     * weights ink a small central blob that grows outward.
     */
    private static int[][] buildCluster() {
        final int n = MATRIX_SIZE;
        int[][] m = new int[n][n];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) m[r][c] = -1;
        }
        // square spiral outward from (3,3): neighbouring cells get close ranks -> compact clustered dots
        int x = 3, y = 3, steps = 1, order = 0;
        m[y][x] = order++;
        int[] dxs = {1, 0, -1, 0};
        int[] dys = {0, 1, 0, -1};
        int d = 0;
        while (order < n*n) {
            for (int s2 = 0; s2 < 2 && order < n*n; s2++) {
                for (int i = 0; i < steps && order < n*n; i++) {
                    x += dxs[d]; y += dys[d];
                    if (x >= 0 && x < n && y >= 0 && y < n && m[y][x] < 0) {
                        m[y][x] = order++;
                    }
                }
                d = (d + 1) % 4;
            }
            steps++;
        }
        return m;
    }

    /** Ink-accumulation law. Returns a table [256] gray -> printed weight 0..64. */
    public static int[] inkTable(int threshold) {
        // The exponent is 128/threshold. At 300 it is 0.4267, so mid gray 128 has coverage 0.498 and
        // weight round(64·0.7428) = 48, darker than the linear 32. At 128 the curve is linear,
        // and a threshold below 1 is treated as 1.
        double inkG = 128.0 / Math.max(1, threshold);
        int[] tab = new int[256];
        for (int g = 0; g < 256; g++) {
            double coverage = (255 - g) / 255.0;
            tab[g] = (int) Math.round(64.0 * Math.pow(coverage, inkG));
        }
        // Applied after the curve, so grays 0..32 print solid: weight 64 exceeds every rank from 0
        // to 63.
        for (int g = 0; g <= 32; g++) tab[g] = 64;   // snap-to-black near dark gray
        tab[255] = 0;                                // hard white: pure white never prints
        return tab;
    }

    /** Convert a row of RGB pixels into 1-bit according to the ink law, without a tone table.
     *  dither selects the threshold-matrix row. */
    public static void packRow(byte[] body, int[] rgb, int y, int widthBytes, int offset,
                              int[] tab, int dither) {
        packRow(body, rgb, y, widthBytes, offset, tab, null, dither);
    }
    private static final int MATRIX_SIZE = 8;

    /** Tone table for the UI: null for mode <= 0, otherwise a linear gain/offset curve
     *  (mode 2 stronger than the others), clamped to 0..255. */
    public static int[] toneTable(int mode) {
        // Mode 1, and any positive mode other than 2, uses t[i] = round(1.45i + 12.75), so 0→13,
        // 100→158 and everything from 167 up clamps to 255. Mode 2 uses 2.6i − 71.4, so 0..27
        // become 0 and 126 up become 255.
        if (mode <= 0) return null;
        double gain = (mode == 2) ? 2.6 : 1.45;
        double off = (mode == 2) ? -0.28 : 0.05;
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            double v = i * gain + 255.0 * off;
            int o = (int) Math.round(v); if (o < 0) o = 0; if (o > 255) o = 255;
            t[i] = o;
        }
        return t;
    }

    /** packRow version through the tone table (may be null): each pixel goes through the table before
     *  the ink law. Returns the number of printed pixels. */
    public static int packRow(byte[] body, int[] rgb, int y, int widthBytes, int offset,
                              int[] tab, int[] tone, int dither) {
        // rgb holds one row of packed RGB ints that starts at raster column offset. Pixels whose
        // column falls outside 0..widthBytes*8−1 are skipped, which crops an image placed partly
        // off the page.
        int printed = 0, wBits = widthBytes * 8, rowBase = y * widthBytes;
        // Masking with 7 keeps any dither value, negatives included, within the eight matrix rows.
        int[] ranks = CLUSTER8[dither & (MATRIX_SIZE - 1)];
        for (int j = 0; j < rgb.length; j++) {
            int col = offset + j;
            if (col < 0 || col >= wBits) continue;
            int px = rgb[j];
            // Rec. 601 luma with integer weights summing to 1000, e.g. 0x808080 → 128. Alpha bits
            // are ignored.
            int gray = ((px >> 16 & 0xFF) * 299 + (px >> 8 & 0xFF) * 587 + (px & 0xFF) * 114) / 1000;
            if (tone != null) gray = tone[gray];
            int weight = tab[gray];                              // weight = 0..64 ("printed weight")
            int bit = col & 7;
            // The matrix entry is picked by the column's bit position, so weight 48 prints
            // wherever the rank is below 48. Bits run MSB-first, so column 0 of each byte is mask
            // 0x80.
            if (weight > ranks[bit]) {                           // bit 0 = black
                body[rowBase + (col >> 3)] &= (byte) (~(128 >> bit));
                printed++;
            }
        }
        return printed;
    }
}
