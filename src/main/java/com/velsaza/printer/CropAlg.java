/*
 * Finds a sheet of paper in a photo, unwarps it into an upright picture and offers tone clean-up,
 * all on packed 0xAARRGGBB int arrays in row-major order. detect blurs the picture, floods the
 * background in from the border with growing tolerance, closes the leftover object mask and tests
 * its largest components until one passes as a page. It returns corners interleaved with side bow
 * points, scaled to 0..1. rectify works in source pixel coordinates, so those values must be
 * multiplied by w and h before it is called. rectify blends four homographies that meet at the
 * centroid and runs clean on the result. adaptiveBW, divideShadow and autoEnhance each rewrite a
 * pixel array in place and are independent of detection.
 */
package com.velsaza.printer;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A static-only holder: the private constructor keeps it from being instantiated, and no state is
 * shared between calls apart from the system properties that are read.
 */
public final class CropAlg {

    /**
     * Number of outline points, which are four corners and four bow points; every coordinate array
     * built from them holds PTS * 2 floats as x, y pairs.
     */
    public static final int PTS = 8;

    private CropAlg() {}

    /**
     * Debug lines go to standard error only when the system property cropdbg is set, whatever its
     * value.
     */
    static void dbg(String s) {
        if (System.getProperty("cropdbg") != null) {
            System.err.println("[crop] " + s);
        }
    }

    /* =================== detection =================== */

    /**
     * Finds the page in the picture. The result holds eight points, each x
     * followed by y and scaled to 0..1: every corner is followed by the point
     * where the side after it bows. null means no page was found.
     *
     * @param rgba the picture as packed pixels
     * @param w    its width
     * @param h    its height
     * @return sixteen values between 0 and 1, or null
     */
    public static float[] detect(int[] rgba, int w, int h) {
        // Pictures narrower or shorter than 32 pixels are refused before any buffer is allocated.
        if (rgba == null || w < 32 || h < 32) return null;
        int n = w * h;
        int small = Math.min(w, h);

        // The blur radius grows with the picture, for example min side 900 gives round(7.5) = 8,
        // with a floor of 1. Everything up to the shape test works on this blurred copy.
        int[] src = blur(rgba, w, h, Math.max(1, Math.round(small / 120f)));

        /* background colour and how much it varies, measured in a band along each edge */
        int bw = Math.max(2, Math.round(small * 0.05f));
        int[][] bgs = new int[4][];
        int spread = 0;
        // spread keeps the worst (largest) red interquartile range over the four bands, so one
        // busy edge raises every tolerance derived from it.
        for (int s = 0; s < 4; s++) {
            bgs[s] = edgeMedian(src, w, h, bw, s);
            spread = Math.max(spread, edgeSpread(src, w, h, bw, s));
        }

        int thr = Math.max(24, Math.min(72, Math.round(spread * 2.2f) + 14));

        dbg("bg top=" + bgs[0][0] + "," + bgs[0][1] + "," + bgs[0][2]
                + " bottom=" + bgs[1][0] + "," + bgs[1][1] + "," + bgs[1][2]
                + " left=" + bgs[2][0] + "," + bgs[2][1] + "," + bgs[2][2]
                + " right=" + bgs[3][0] + "," + bgs[3][1] + "," + bgs[3][2]
                + " spread=" + spread + " thr=" + thr);

        float[] best = null;
        // Base flood tolerance, at least 8. For example spread 30 gives round(6 + 3) = 9, so 8
        // only holds for spreads below about 25.
        int base = Math.max(8, Math.round(6f + spread * 0.10f));
        // Runs at most three passes and stops at the first one whose mask yields an accepted page.
        for (int pass = 0; pass < 3 && best == null; pass++) {
            /* each retry floods the background with a wider tolerance */
            int tol = pass == 0 ? base : Math.round(base * (pass == 1 ? 1.7f : 2.6f));
            boolean[] background = floodBackground(src, w, h, tol);
            boolean[] obj = new boolean[n];
            int oc = 0;
            // Whatever the flood did not reach counts as object, which includes holes inside the
            // page that the flood could not enter.
            for (int i = 0; i < n; i++) if (!background[i]) { obj[i] = true; oc++; }
            dbg("try " + pass + " tol=" + tol + " object=" + (oc * 100 / n) + "%");
            // More than 90% object means the flood barely got in from the border, so this pass is
            // skipped in favour of a wider tolerance.
            if (oc > n * 0.90) {
                dbg("  the room is not there: nothing but page");
                continue;
            }
            // The closing radius is min side / 160, at least 1; 900 gives round(5.6) = 6, which
            // bridges gaps in the mask up to about twice that width.
            int closeR = Math.max(1, Math.round(small / 160f));
            close(obj, w, h, closeR);
            // The original rgba is passed so that the paper test in flat sees unblurred texture.
            best = shape(obj, w, h, rgba);
        }
        if (best == null) return null;

        // Scales pixel coordinates by w and h and clamps them into [0, 1]. The order is corner 0,
        // bow of side 0, corner 1, and so on, as shapeOf produces it.
        float[] out = new float[PTS * 2];
        for (int i = 0; i < PTS; i++) {
            out[i * 2] = Math.max(0f, Math.min(1f, best[i * 2] / w));
            out[i * 2 + 1] = Math.max(0f, Math.min(1f, best[i * 2 + 1] / h));
        }
        return out;
    }

    /** Median colour of a band bw wide along one edge: 0 top, 1 bottom, 2 left, 3 right. */
    private static int[] edgeMedian(int[] src, int w, int h, int bw, int side) {
        // cap equals the number of pixels in the band, side length times bw. The m < cap guard
        // stops filling even though the whole picture is scanned.
        int cap = Math.max(1, (side < 2 ? w : h) * bw);
        int[] rs = new int[cap];
        int[] gs = new int[cap];
        int[] bs = new int[cap];
        int m = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Side codes: 0 is the top rows, 1 the bottom rows, 2 the left columns, 3 the right
            // columns, each bw deep.
            boolean in = side == 0 ? y < bw : side == 1 ? y >= h - bw : side == 2 ? x < bw : x >= w - bw;
            if (in && m < cap) {
                int px = src[y * w + x];
                rs[m] = px >> 16 & 0xff;
                gs[m] = px >> 8 & 0xff;
                bs[m] = px & 0xff;
                m++;
            }
        }
        if (m == 0) return new int[]{0, 0, 0};
        Arrays.sort(rs, 0, m);
        Arrays.sort(gs, 0, m);
        Arrays.sort(bs, 0, m);
        // For an even count m / 2 picks the upper of the two middle values, and each channel's
        // median is taken on its own.
        int mid = m / 2;
        return new int[]{rs[mid], gs[mid], bs[mid]};
    }

    /** Interquartile range of the red channel in the same band as {@link #edgeMedian}. */
    private static int edgeSpread(int[] src, int w, int h, int bw, int side) {
        int cap = Math.max(1, (side < 2 ? w : h) * bw);
        int[] rs = new int[cap];
        int m = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            boolean in = side == 0 ? y < bw : side == 1 ? y >= h - bw : side == 2 ? x < bw : x >= w - bw;
            if (in && m < cap) {
                rs[m] = src[y * w + x] >> 16 & 0xff;
                m++;
            }
        }
        // Bands with fewer than 8 samples report no spread at all.
        if (m < 8) return 0;
        Arrays.sort(rs, 0, m);
        // For example m = 100 gives rs[75] - rs[25].
        return rs[m * 3 / 4] - rs[m / 4];
    }

    /**
     * Tries the largest components of the object mask in turn and returns
     * the first one that passes as a page.
     *
     * @param obj the object mask
     * @param w   its width
     * @param h   its height
     * @param src the unblurred picture
     * @return four corners each followed by its side's bow point, or null
     */
    private static float[] shape(boolean[] obj, int w, int h, int[] src) {
        int n = w * h;
        int[] lab = new int[n];
        // compIds fills lab with component numbers and returns at most four of them, largest
        // first.
        int[] ids = compIds(obj, w, h, lab);
        if (ids.length == 0) { dbg("  no component"); return null; }
        for (int ci = 0; ci < ids.length; ci++) {
            boolean[] one = new boolean[n];
            // Copies one component into its own mask so that the centroid, corners and outline in
            // shapeOf come from that blob alone.
            for (int i = 0; i < n; i++) one[i] = lab[i] == ids[ci];
            float[] q = shapeOf(one, w, h, src);
            // The first component that passes wins, so a larger blob that fails is passed over in
            // favour of a smaller one.
            if (q != null) return q;
        }
        return null;
    }

    /**
     * Tests one component as a page. It builds a quadrilateral from its extreme points and snaps
     * the corners to fitted side lines. It then finds each side's bow point and applies the
     * geometric test (sane) and the paper test (flat). It returns sixteen pixel coordinates or
     * null.
     */
    private static float[] shapeOf(boolean[] obj, int w, int h, int[] src) {
        int n = w * h;
        double sx = 0, sy = 0; int area = 0;
        // Accumulates the area and the coordinate sums; the centroid sx / area, sy / area orders
        // the corners by angle.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            if (obj[y * w + x]) { sx += x; sy += y; area++; }
        dbg("  component=" + (area * 100 / n) + "%");

        // A component covering less than 6% of the picture is refused.
        if (area < n * 0.06) return null;

        float[][] ext = corners(obj, w, h, sx / area, sy / area);
        if (ext == null) return null;

        double sa = quadArea(ext);
        dbg("  quad " + Math.round(100.0 * sa / area) + "% of blob");
        /* the quadrilateral of the extremes has to cover about as much as the blob */
        if (sa < area * 0.72 || sa > area * 1.35) return null;

        // Outline pixels as x, y pairs; null when there are fewer than 20 of them.
        int[] edge = boundary(obj, w, h);
        if (edge == null) return null;

        float[] P = new float[8];
        for (int i = 0; i < 4; i++) { P[i * 2] = ext[i][0]; P[i * 2 + 1] = ext[i][1]; }
        /*
         * Each corner is moved to the crossing of the lines fitted to its two
         * sides, but only when that crossing is close to the extreme point.
         */
        float[] line = new float[16];
        boolean[] fitted = new boolean[4];
        // Side j runs from corner j to corner (j + 1) % 4. A side with too few outline points
        // keeps its corner unsnapped.
        for (int j = 0; j < 4; j++) fitted[j] = fitSide(edge, P, j, line);
        for (int i = 0; i < 4; i++) {
            // Side j ends at corner i and side i starts there, so their crossing is the refined
            // position of corner i.
            int j = (i + 3) % 4;
            if (!fitted[j] || !fitted[i]) continue;
            float[] c = cross(line, j, i);
            if (c == null) continue;
            // A crossing may move the corner at most 10% of the width horizontally and 10% of the
            // height vertically; otherwise the extreme point stays.
            if (Math.abs(c[0] - P[i * 2]) > w * 0.1f) continue;
            if (Math.abs(c[1] - P[i * 2 + 1]) > h * 0.1f) continue;
            P[i * 2] = c[0]; P[i * 2 + 1] = c[1];
        }
        dbg("  corners " + Arrays.toString(P));

        // Interleaves each corner with the bow point of the side that starts at it, giving the
        // layout rectify expects.
        float[] out = new float[PTS * 2];
        for (int i = 0; i < 4; i++) {
            out[i * 4] = P[i * 2]; out[i * 4 + 1] = P[i * 2 + 1];
            float[] mid = bow(edge, P, i);
            out[i * 4 + 2] = mid[0]; out[i * 4 + 3] = mid[1];
        }
        if (!sane(out, w, h)) {
            dbg("  insane " + Arrays.toString(out));
            return null;
        }
        if (!flat(src, w, h, out)) { dbg("  not a page: uneven inside"); return null; }
        return out;
    }

    /**
     * Takes the object points reaching furthest along the four diagonals and
     * orders them around the centre (cx, cy), starting at the one nearest the
     * top-left and running clockwise on screen.
     */
    private static float[][] corners(boolean[] obj, int w, int h, double cx, double cy) {
        // Weight pairs for x and y per search. (1, 1) maximises x + y, the bottom-right. (-1, 1)
        // maximises y - x, the bottom-left. (-1, -1) minimises x + y, the top-left. (1, -1)
        // maximises x - y, the top-right. Ties keep the first pixel in raster order.
        float[] weights = {1, 1, -1, 1, -1, -1, 1, -1};
        float[][] e = new float[4][];
        for (int c = 0; c < 4; c++) {
            double bd = -1e18; int bx = 0, by = 0;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                if (obj[y * w + x] == false) continue;
                double d = x * weights[c * 2] + y * weights[c * 2 + 1];
                if (d > bd) { bd = d; bx = x; by = y; }
            }
            e[c] = new float[]{bx, by};
        }
        /* sort by angle around the centre */
        Arrays.sort(e, new Comparator<float[]>() {
            @Override
            public int compare(float[] p, float[] q) {
                double a = Math.atan2(p[1] - cy, p[0] - cx);
                double b = Math.atan2(q[1] - cy, q[0] - cx);
                return Double.compare(a, b);
            }
        });
        /* start at the point with the smallest x + y */
        int s0 = 0; float s0v = Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) { float v = e[i][0] + e[i][1]; if (v < s0v) { s0v = v; s0 = i; } }
        float[][] ex = new float[4][];
        for (int i = 0; i < 4; i++) ex[i] = e[(s0 + i) % 4];
        /* flip the order when it winds the other way */
        double tw = (ex[1][0] - ex[0][0]) * (ex[2][1] - ex[0][1]) - (ex[1][1] - ex[0][1]) * (ex[2][0] - ex[0][0]);
        if (tw < 0) { float[] t = ex[1]; ex[1] = ex[3]; ex[3] = t; }
        return ex;
    }

    private static int spread(int[] v, int n) { return v[n * 3 / 4] - v[n / 4]; }

    /** Morphological closing: dilates, then erodes the mask with a square of radius r. */
    private static void close(boolean[] mask, int w, int h, int r) {
        // Round 0 dilates and round 1 erodes, each reading the previous round's mask through src
        // and writing a fresh dst.
        for (int round = 0; round < 2; round++) {
            boolean[] src = mask;
            boolean grow = round == 0;
            boolean[] dst = new boolean[mask.length];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // When dilating a pixel stays false until a true neighbour is found; when eroding
                // it stays true until a false neighbour is found.
                boolean keep = !grow;
                for (int dy = -r; dy <= r && keep != grow; dy++) {
                    // Neighbours outside the picture are skipped, so the border counts as neither
                    // set nor clear and does not erode the mask.
                    if (y + dy < 0 || y + dy >= h) continue;
                    for (int dx = -r; dx <= r; dx++) {
                        if (x + dx < 0 || x + dx >= w) continue;
                        if (src[(y + dy) * w + (x + dx)] == grow) { keep = grow; break; }
                    }
                }
                dst[y * w + x] = keep;
            }
            // Copies back because the caller's array is both input and output.
            System.arraycopy(dst, 0, mask, 0, mask.length);
        }
    }

    /**
     * Shoelace formula; abs makes the winding irrelevant. For example (0,0), (2,0), (2,2), (0,2)
     * sums to 8, giving area 4.
     */
    private static double quadArea(float[][] q) {
        double a = 0;
        for (int i = 0; i < 4; i++) {
            float[] p = q[i], s = q[(i + 1) % 4];
            a += p[0] * s[1] - s[0] * p[1];
        }
        return Math.abs(a) / 2;
    }

    /**
     * Labels the 4-connected components of obj into lab and returns the ids
     * of up to four of them, largest first. Only the first eight components
     * covering at least 5% of the picture are considered.
     */
    private static int[] compIds(boolean[] obj, int w, int h, int[] lab) {
        // lab must arrive all zero, because 0 means unlabelled and labels count up from 1. The
        // stack st needs at most n entries because each pixel is labelled when pushed and is
        // therefore pushed only once.
        int n = obj.length;
        int[] st = new int[n];
        int[] ids = new int[8], sz = new int[8], edge = new int[8];
        int nb = 0, cur = 0;
        for (int i = 0; i < n; i++) {
            if (!obj[i] || lab[i] != 0) continue;
            cur++;
            st[0] = i; lab[i] = cur;
            int sp = 1, a = 0, edg = 0;
            while (sp > 0) {
                int p = st[--sp];
                a++;
                int x = p % w, y = p / w;
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) edg++;
                if (x > 0 && obj[p - 1] && lab[p - 1] == 0) { lab[p - 1] = cur; st[sp++] = p - 1; }
                if (x < w - 1 && obj[p + 1] && lab[p + 1] == 0) { lab[p + 1] = cur; st[sp++] = p + 1; }
                if (y > 0 && obj[p - w] && lab[p - w] == 0) { lab[p - w] = cur; st[sp++] = p - w; }
                if (y < h - 1 && obj[p + w] && lab[p + w] == 0) { lab[p + w] = cur; st[sp++] = p + w; }
            }
            // Small components keep their label in lab but are never recorded, so they are never
            // offered to shapeOf.
            if (a < n * 0.05) continue;
            // Only the first eight qualifying components in raster order of their first pixel are
            // recorded; later ones are ignored even if larger.
            if (nb < 8) { ids[nb] = cur; sz[nb] = a; edge[nb] = edg; nb++; }
        }
        int[] out = new int[nb];
        boolean[] used = new boolean[nb];
        int found = 0, keep = 0;
        while (found < 4) {
            int bi = -1, bs = 0;
            // Strict greater-than keeps the earlier component when two sizes tie.
            for (int i = 0; i < nb; i++) if (!used[i] && sz[i] > bs) { bs = sz[i]; bi = i; }
            if (bi < 0) break;
            used[bi] = true;
            out[keep++] = ids[bi];
            found++;
        }
        int[] r = new int[keep];
        System.arraycopy(out, 0, r, 0, keep);
        return r;
    }

    /** The outline pixels of the mask as x, y pairs, or null when there are fewer than 20. */
    private static int[] boundary(boolean[] obj, int w, int h) {
        int[] b = new int[obj.length * 2];
        int m = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = y * w + x;
            if (!obj[i]) continue;
            // A mask pixel is interior only when it lies off the picture border and all four
            // neighbours are set; every other mask pixel is outline.
            boolean in = x > 0 && y > 0 && x < w - 1 && y < h - 1
                    && obj[i - 1] && obj[i + 1] && obj[i - w] && obj[i + w];
            if (!in) { b[m++] = x; b[m++] = y; }
        }
        // m counts coordinates, so 40 means 20 points.
        if (m < 40) return null;
        int[] r = new int[m];
        System.arraycopy(b, 0, r, 0, m);
        return r;
    }

    /**
     * Fits a line to the outline points near side i, which runs from corner i
     * to the next one. The ends and the middle third of the side are left out.
     * The line is written to line[i * 4 ..] as a point and a unit direction.
     */
    private static boolean fitSide(int[] edge, float[] P, int i, float[] line) {
        int j = (i + 1) % 4;
        float ax = P[i * 2], ay = P[i * 2 + 1], bx = P[j * 2], by = P[j * 2 + 1];
        float dx = bx - ax, dy = by - ay, len = (float) Math.sqrt(dx * dx + dy * dy);
        // Chords shorter than 4 pixels are not fitted.
        if (len < 4) return false;
        float nx = dx / len, ny = dy / len;
        float lo = 0.05f, hi = 0.95f;
        float band = len * 0.07f + 3;
        double sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
        int n = 0;
        for (int k = 0; k < edge.length; k += 2) {
            float vx = edge[k] - ax, vy = edge[k + 1] - ay;
            // t is the projected position along the chord as a fraction, 0 at corner i and 1 at
            // the next corner.
            float t = (vx * nx + vy * ny) / len;
            // Keeps t in 0.05..0.34 and 0.66..0.95, dropping rounded corner ends and the middle
            // third, where a bowed side bulges away from its straight part.
            if (t < lo || t > hi) continue;
            if (t > 0.34f && t < 0.66f) continue;
            // Perpendicular distance limit of 7% of the chord plus 3 pixels; a 500-pixel side
            // accepts points within 38 pixels.
            if (Math.abs(vx * (-ny) + vy * nx) > band) continue;
            sx += vx; sy += vy; sxx += vx * vx; sxy += vx * vy; syy += vy * vy; n++;
        }
        // Fewer than ten points leaves the side unfitted, and its corners are not snapped.
        if (n < 10) return false;
        double mx = sx / n, my = sy / n;
        /* the direction of the side is its longest axis */
        double cx2 = sxx / n - mx * mx, cy2 = syy / n - my * my, cxy = sxy / n - mx * my;
        // Principal axis of the point covariance: half of atan2(2 cxy, cxx - cyy) is the angle of
        // greatest variance.
        double ang = 0.5 * Math.atan2(2 * cxy, cx2 - cy2);
        float cnx = (float) Math.cos(ang), cny = (float) Math.sin(ang);
        /* a fitted direction far off the chord is not trusted */
        if (Math.abs(cnx * nx + cny * ny) < 0.7f) { cnx = nx; cny = ny; }
        // The line passes through the mean of the selected points.
        line[i * 4] = ax + (float) mx; line[i * 4 + 1] = ay + (float) my;
        line[i * 4 + 2] = cnx; line[i * 4 + 3] = cny;
        return true;
    }

    private static float[] cross(float[] line, int a, int b) {
        // For unit directions det is the sine of the angle between them; below 0.05, about 3
        // degrees, the lines count as parallel and give no crossing.
        float det = line[a * 4 + 2] * line[b * 4 + 3] - line[a * 4 + 3] * line[b * 4 + 2];
        if (Math.abs(det) < 0.05f) return null;
        float rx = line[b * 4] - line[a * 4], ry = line[b * 4 + 1] - line[a * 4 + 1];
        // Solves A + t dA = B + s dB for t as the cross product of (B - A) and dB divided by det.
        float t = (rx * line[b * 4 + 3] - ry * line[b * 4 + 2]) / det;
        return new float[]{line[a * 4] + t * line[a * 4 + 2], line[a * 4 + 1] + t * line[a * 4 + 3]};
    }

    /**
     * The outline point in the middle part of side i whose distance from the
     * chord is closest to the median distance there; the chord's midpoint when
     * the side is short, has too few points or is practically straight.
     */
    private static float[] bow(int[] edge, float[] P, int i) {
        int j = (i + 1) % 4;
        float ax = P[i * 2], ay = P[i * 2 + 1], bx = P[j * 2], by = P[j * 2 + 1];
        float dx = bx - ax, dy = by - ay, len = (float) Math.sqrt(dx * dx + dy * dy);
        // Sides shorter than 6 pixels use the chord midpoint.
        if (len < 6) return new float[]{(ax + bx) / 2, (ay + by) / 2};
        float ux = dx / len, uy = dy / len;
        // (nx, ny) is the chord direction turned a quarter, so d below is a signed distance and
        // bows on either side keep their sign.
        float nx = -uy, ny = ux;
        float lo = 0.22f, hi = 0.78f;
        // Only the middle 22..78% of the side is searched, within 10% of the chord plus 4 pixels;
        // a 400-pixel side allows 44.
        float band = len * 0.10f + 4;
        float[] dist = new float[edge.length / 2];
        float[] ex = new float[edge.length / 2], ey = new float[edge.length / 2];
        int n = 0;
        for (int k = 0; k < edge.length; k += 2) {
            float vx = edge[k] - ax, vy = edge[k + 1] - ay;
            float t = (vx * ux + vy * uy) / len;
            if (t < lo || t > hi) continue;
            float d = vx * nx + vy * ny;
            if (Math.abs(d) > band) continue;
            dist[n] = d; ex[n] = edge[k]; ey[n] = edge[k + 1]; n++;
        }
        if (n < 4) return new float[]{(ax + bx) / 2, (ay + by) / 2};
        float[] s = Arrays.copyOf(dist, n);
        Arrays.sort(s);
        // The upper median of the signed distances measures the bow, so a few stray pixels do not
        // decide it.
        float med = s[n / 2];
        // A median below max(1.5, 1.5% of the length) counts as straight; for a 400-pixel side
        // that is 6 pixels.
        if (Math.abs(med) < Math.max(1.5f, len * 0.015f)) return new float[]{(ax + bx) / 2, (ay + by) / 2};
        int near = 0; float nd = Float.MAX_VALUE;
        // Returns an actual outline pixel whose distance is nearest the median; ties keep the
        // first one scanned.
        for (int k = 0; k < n; k++) { float dk = Math.abs(dist[k] - med); if (dk < nd) { nd = dk; near = k; } }
        return new float[]{ex[near], ey[near]};
    }

    /**
     * Refuses outlines no page could have: an area below 10% or above 102% of
     * the picture, a corner folding back, a total turn far from a full circle,
     * a side shorter than 8 pixels or one bowing more than a quarter of its length.
     */
    private static boolean sane(float[] q, int w, int h) {
        float[] p = new float[8];
        // Only the corners take part in the area and angle tests; the bow points are checked
        // against their sides below.
        for (int i = 0; i < 4; i++) { p[i * 2] = q[i * 4]; p[i * 2 + 1] = q[i * 4 + 1]; }
        double sa = 0;
        for (int i = 0; i < 4; i++) {
            float ax2 = p[i * 2], ay2 = p[i * 2 + 1];
            float bx2 = p[((i + 1) % 4) * 2], by2 = p[((i + 1) % 4) * 2 + 1];
            sa += ax2 * by2 - bx2 * ay2;
        }
        sa = Math.abs(sa) / 2;
        double fa = (double) w * h;
        // For example a 1000 x 800 picture needs an area between 80000 and 816000.
        if (sa < fa * 0.10 || sa > fa * 1.02) {
            dbg("    sane: area " + Math.round(sa * 100 / fa) + "%");
            return false;
        }
        /* every corner has to turn the same way */
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            int a = i, b = (i + 1) % 4, c = (i + 2) % 4;
            float ux = p[b * 2] - p[a * 2], uy = p[b * 2 + 1] - p[a * 2 + 1];
            float vx = p[c * 2] - p[b * 2], vy = p[c * 2 + 1] - p[b * 2 + 1];
            float lu = (float) Math.sqrt(ux * ux + uy * uy), lv = (float) Math.sqrt(vx * vx + vy * vy);
            if (lu < 0.001f || lv < 0.001f) continue;
            // Normalised cross product, the sine of the turn at corner b. Nearly straight corners
            // below 0.02 are skipped so they cannot decide the direction.
            float cr = (ux * vy - uy * vx) / (lu * lv);
            if (Math.abs(cr) < 0.02f) continue;
            int s = cr > 0 ? 1 : -1;
            if (sign == 0) sign = s;
            else if (s != sign) {
                dbg("    sane: folds back at corner " + i);
                return false;
            }
        }
        /* the turns around the outline have to add up to about one full circle */
        double turn = 0;
        for (int i = 0; i < 4; i++) {
            int a = i, b = (i + 1) % 4, c = (i + 2) % 4;
            float ux = p[b * 2] - p[a * 2], uy = p[b * 2 + 1] - p[a * 2 + 1];
            float vx = p[c * 2] - p[b * 2], vy = p[c * 2 + 1] - p[b * 2 + 1];
            // Adds the signed turn at each corner. A convex quad gives plus or minus 360 degrees;
            // a crossed bow-tie cancels to about 0 and fails the 300..420 window.
            turn += Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
        }
        double deg = Math.abs(Math.toDegrees(turn));
        if (deg < 300 || deg > 420) { dbg("    sane: turn " + Math.round(deg) + " deg"); return false; }
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // (ex, ey) is the bow point's offset from the side's midpoint. len(q, i * 2, j * 2)
            // reads q[i * 4], the corners, because len doubles its indices.
            float mx = (q[i * 4] + q[j * 4]) / 2, my = (q[i * 4 + 1] + q[j * 4 + 1]) / 2;
            float ex = q[i * 4 + 2] - mx, ey = q[i * 4 + 3] - my;
            float len = len(q, i * 2, j * 2);
            if (len < 8) { dbg("    sane: side " + i + " too short"); return false; }
            // For example a 200-pixel side fails when its bow point lies more than 50 pixels from
            // the midpoint.
            if (Math.sqrt(ex * ex + ey * ey) > len * 0.25f) {
                dbg("    sane: side " + i + " bows " + Math.round(Math.sqrt(ex * ex + ey * ey)) + " of " + Math.round(len));
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether the inside of the outline looks like paper. An outline
     * lying on the picture's frame is refused. The inside passes when its
     * colour varies enough, or when it is bright and nearly grey; the limits
     * can be overridden by the system properties pspread, pmean and pchroma.
     */
    private static boolean flat(int[] src, int w, int h, float[] q) {
        int onFrame = 0;
        for (int i = 0; i < PTS; i++) {
            // Counts outline points within 1.5% of any picture edge; six or more of eight means
            // the shape traced the frame rather than a sheet.
            if (q[i * 2] <= w * 0.015 || q[i * 2] >= w * 0.985
                    || q[i * 2 + 1] <= h * 0.015 || q[i * 2 + 1] >= h * 0.985) onFrame++;
        }
        if (onFrame >= 6) {
            dbg("  shape is the frame itself");
            return false;
        }

        // Centroid of the eight points, the centre for growing the outline into a ring.
        double cx = 0, cy = 0;
        for (int i = 0; i < PTS; i++) { cx += q[i * 2]; cy += q[i * 2 + 1]; }
        cx /= PTS; cy /= PTS;
        double sr = 0, sg = 0, sb = 0, qr = 0, qg = 0, qb = 0;
        int n = 0;
        // Samples on a grid of min side / 140, at least 2; 900 gives 6.
        int step = Math.max(2, Math.round(Math.min(w, h) / 140f));
        for (int y = 0; y < h; y += step) for (int x = 0; x < w; x += step) {
            if (!inside(q, x, y)) continue;
            int px = src[y * w + x];
            int r = (px >> 16) & 0xff, g = (px >> 8) & 0xff, b = px & 0xff;
            sr += r; sg += g; sb += b; qr += r * r; qg += g * g; qb += b * b; n++;
        }
        // Fewer than 60 samples inside is too little to judge, and the outline is refused.
        if (n < 60) return false;
        double mr = sr / n, mg = sg / n, mb = sb / n;
        /* standard deviation of the worst channel */
        double sp = Math.sqrt(Math.max(Math.max(0, qr / n - mr * mr), Math.max(0, qg / n - mg * mg)) >= Math.max(0, qb / n - mb * mb)
            ? Math.max(Math.max(0, qr / n - mr * mr), Math.max(0, qg / n - mg * mg)) : Math.max(0, qb / n - mb * mb));

        /* mean colour of a ring just outside the outline, grown by 10% around its centre */
        double ringR = 0, ringG = 0, ringB = 0; int outer = 0;
        float[] big = new float[PTS * 2];
        // Pushes every outline point 10% further from the centroid.
        for (int i = 0; i < PTS; i++) { big[i*2] = (float)((q[i*2] - cx) * 1.10 + cx); big[i*2+1] = (float)((q[i*2+1] - cy) * 1.10 + cy); }
        for (int y = 0; y < h; y += step) for (int x = 0; x < w; x += step) {
            // Ring samples lie inside the grown outline but outside the original one.
            if (!inside(big, x, y) || inside(q, x, y)) continue;
            int px = src[y * w + x];
            ringR += (px >> 16) & 0xff; ringG += (px >> 8) & 0xff; ringB += px & 0xff; outer++;
        }
        dbg("  flat spread=" + Math.round(sp) + " outside=" + (outer > 0 ? Math.round(ringR / outer) : -1L) + " n=" + n);
        // With fewer than 40 ring samples the outline is accepted without the colour test.
        if (outer < 40) return true;
        double diff = Math.max(Math.abs(mr - ringR / outer), Math.max(Math.abs(mg - ringG / outer), Math.abs(mb - ringB / outer)));
        dbg("  flat diff=" + Math.round(diff));

        double avg = (mr + mg + mb) / 3;
        double chroma = Math.max(mr, Math.max(mg, mb)) - Math.min(mr, Math.min(mg, mb));
        dbg("  paper mean=" + Math.round(avg) + " chroma=" + Math.round(chroma) + " spread=" + Math.round(sp) + " diff=" + Math.round(diff));
        double LIMIT = Double.parseDouble(System.getProperty("pspread", "24"));
        double MEAN = Double.parseDouble(System.getProperty("pmean", "200"));
        double CHROMA = Double.parseDouble(System.getProperty("pchroma", "6"));
        // With the default limits a textured inside (deviation 24 or more) passes. So does a
        // bright grey one: mean (230, 228, 226) has average 228 and chroma 4. Property values must
        // parse as doubles or parseDouble throws.
        return sp >= LIMIT || (avg >= MEAN && chroma <= CHROMA);
    }

    /** Even-odd test of (x, y) against the polygon of the eight points in q. */
    private static boolean inside(float[] q, double x, double y) {
        boolean in = false;
        // Even-odd ray casting with j trailing i. The crossing test only divides when yi and yj
        // lie on opposite sides of y, so yj - yi is never zero there.
        for (int i = 0, j = PTS - 1; i < PTS; j = i++) {
            double xi = q[i * 2], yi = q[i * 2 + 1], xj = q[j * 2], yj = q[j * 2 + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private static float len(float[] q, int a, int b) {
        float dx = q[a * 2] - q[b * 2], dy = q[a * 2 + 1] - q[b * 2 + 1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /* =================== rectification =================== */

    /**
     * Unwarps the page. Accepts four corners, or four corners each followed by
     * its side's bow point. The output size goes to size[0] and size[1].
     */
    public static int[] rectify(int[] src, int w, int h, float[] raw, int[] size) {
        // Inputs with fewer than eight floats, or a null source or points, give null and leave
        // size untouched.
        if (src == null || raw == null || raw.length < PTS) return null;
        float[] P;
        // Exactly eight floats means four bare corners; any other length of at least eight is used
        // as sixteen interleaved values.
        if (raw.length == 8) {
            /* plain corners: the bow points are the midpoints of the sides */
            P = new float[PTS * 2];
            for (int i = 0; i < 4; i++) {
                P[i*4] = raw[i*2]; P[i*4+1] = raw[i*2+1];
                P[i*4+2] = (raw[i*2] + raw[((i+1)%4)*2]) / 2;
                P[i*4+3] = (raw[i*2+1] + raw[((i+1)%4)*2+1]) / 2;
            }
        } else P = raw;
        /* the output takes its size from the longer of the opposite sides */
        double top = len(P, 0, 1) + len(P, 1, 2);
        double bottom = len(P, 6, 5) + len(P, 5, 4);
        double left = len(P, 0, 7) + len(P, 7, 6);
        double right = len(P, 2, 3) + len(P, 3, 4);
        int ow = (int) Math.round(Math.max(top, bottom)), oh = (int) Math.round(Math.max(left, right));
        // Caps either dimension at 2400 and keeps the aspect ratio; 3000 x 2000 becomes 2400 x
        // 1600.
        if (ow > 2400) { oh = Math.round(oh * (2400f / ow)); ow = 2400; }
        if (oh > 2400) { ow = Math.round(ow * (2400f / oh)); oh = 2400; }
        if (ow < 8 || oh < 8) return null;

        /* one homography per quadrant, meeting at the centroid of the eight points */
        float ccx = 0, ccy = 0;
        for (int i = 0; i < PTS; i++) { ccx += P[i * 2]; ccy += P[i * 2 + 1]; }
        ccx /= PTS; ccy /= PTS;
        float midX = ow / 2f, midY = oh / 2f;
        // Each map takes an output quadrant to the source quad formed by a corner, its two
        // adjacent bow points and the centroid. Bow points therefore land on the middles of the
        // output sides and the centroid on its centre.
        double[][] cells = new double[][]{
            homography(new float[]{0,0, midX,0, midX,midY, 0,midY},
                new float[]{P[0],P[1], P[2],P[3], ccx,ccy, P[14],P[15]}),
            homography(new float[]{midX,0, ow,0, ow,midY, midX,midY},
                new float[]{P[2],P[3], P[4],P[5], P[6],P[7], ccx,ccy}),
            homography(new float[]{midX,midY, ow,midY, ow,oh, midX,oh},
                new float[]{ccx,ccy, P[6],P[7], P[8],P[9], P[10],P[11]}),
            homography(new float[]{0,midY, midX,midY, midX,oh, 0,oh},
                new float[]{P[14],P[15], ccx,ccy, P[10],P[11], P[12],P[13]})};
        // A degenerate quadrant, such as three collinear points, makes the whole rectification
        // return null.
        for (double[] hk : cells) if (hk == null) return null;

        int[] out = new int[ow * oh];
        // u and v run from 0 at the first column or row to 1 at the last.
        double du = 1.0 / Math.max(1, ow - 1), dv = 1.0 / Math.max(1, oh - 1);

        for (int y = 0; y < oh; y++) {
            double v = y * dv;
            for (int x = 0; x < ow; x++) {
                double u = x * du;
                /* the four quadrant maps are blended bilinearly by position */
                double[] wq = new double[]{
                    (1 - u) * (1 - v), u * (1 - v), u * v, (1 - u) * v};
                double sx = 0, sy = 0;
                for (int q = 0; q < 4; q++) {
                    // Zero weights occur on the output's edges, and skipping them avoids
                    // evaluating those maps there.
                    if (wq[q] <= 0) continue;
                    double[] hk = cells[q];
                    // hk holds h0..h7 with h8 = 1, so z is the projective denominator.
                    double z = hk[6] * x + hk[7] * y + 1;
                    double qx = (hk[0] * x + hk[1] * y + hk[2]) / z;
                    double qy = (hk[3] * x + hk[4] * y + hk[5]) / z;
                    sx += wq[q] * qx; sy += wq[q] * qy;
                }
                {
                    // Positions outside the source become -1, which is opaque white.
                    if (sx < -0.001 || sy < -0.001 || sx > w - 1.001 || sy > h - 1.001) {
                        out[y * ow + x] = -1;
                    } else {
                        out[y * ow + x] = sample(src, w, h, sx, sy);
                    }
                }
            }
        }
        // Stretches levels and sharpens the unwarped result in place; size must hold at least two
        // ints and is written only on success.
        clean(out, ow, oh);
        size[0] = ow; size[1] = oh;
        return out;
    }

    /** 3x3 homography through four point correspondences, p9 = 1. */
    private static double[] homography(float[] s, float[] d) {
        // Each correspondence gives two rows from u (h6 x + h7 y + 1) = h0 x + h1 y + h2 and its
        // counterpart for v, an 8 x 9 augmented system.
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = s[i*2], y = s[i*2+1], u = d[i*2], v = d[i*2+1];
            a[i*2] = new double[]{x,y,1,0,0,0,-x*u,-y*u,u};
            a[i*2+1] = new double[]{0,0,0,x,y,1,-x*v,-y*v,v};
        }
        for (int i = 0; i < 8; i++) {
            int p = i;
            // Partial pivoting: the row with the largest entry in column i becomes the pivot.
            for (int r = i + 1; r < 8; r++) if (Math.abs(a[r][i]) > Math.abs(a[p][i])) p = r;
            // A pivot below 1e-9 means the points give no unique solution.
            if (Math.abs(a[p][i]) < 1e-9) return null;
            double[] t = a[i]; a[i] = a[p]; a[p] = t;
            double s2 = a[i][i];
            for (int c = i; c < 9; c++) a[i][c] /= s2;
            // Gauss-Jordan eliminates the column from every other row, so column 8 ends up holding
            // the solution with no back substitution.
            for (int r = 0; r < 8; r++) {
                if (r == i) continue;
                double k = a[r][i];
                if (k == 0) continue;
                for (int c = i; c < 9; c++) a[r][c] -= k * a[i][c];
            }
        }
        double[] h = new double[8];
        for (int i = 0; i < 8; i++) h[i] = a[i][8];
        return h;
    }

    /* =================== enhancement =================== */

    /**
     * Turns the picture into black and white: a pixel becomes black when its
     * luminance is below 92% of the mean of the window around it.
     */
    public static void adaptiveBW(int[] px, int w, int h) {
        if (px == null || w < 8 || h < 8) return;
        int n = w * h;
        int[] lum = new int[n];
        for (int i = 0; i < n; i++) {
            int p = px[i];
            // Integer luma with weights 77, 151 and 28 summing to 256, close to the BT.601
            // coefficients. The shift applies to the whole sum because + binds tighter than >>.
            lum[i] = ch(p, 16) * 77 + ch(p, 8) * 151 + ch(p, 0) * 28 >> 8;
        }
        int stride = w + 1;
        // Summed-area table with a zero first row and column, so any window sum costs four
        // lookups.
        long[] pre = new long[(h + 1) * stride];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) { row += lum[y * w + x]; pre[(y + 1) * stride + x + 1] = pre[y * stride + x + 1] + row; }
        }
        int win = Math.min(w, h) / 10;
        // Window side is min side / 10, at least 12, and r is half of it; 900 gives r = 45, while
        // 100 is raised to 12 and gives r = 6.
        int r = (win < 12 ? 12 : win) / 2;
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - r), y1 = Math.min(h - 1, y + r);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - r), x1 = Math.min(w - 1, x + r);
                long s = pre[(y1 + 1) * stride + x1 + 1] - pre[y0 * stride + x1 + 1] - pre[(y1 + 1) * stride + x0] + pre[y0 * stride + x0];
                // Windows are clipped at the picture edges, so border pixels average over fewer
                // pixels.
                int mean = (int) (s / Math.max(1, (x1 - x0 + 1) * (y1 - y0 + 1)));
                int i = y * w + x;
                // Black below 92% of the local mean; with mean 200 the cut is 184, so luma 183
                // turns black. Every pixel ends opaque black or opaque white.
                px[i] = lum[i] * 100 < mean * 92 ? 0xff000000 : -1;
            }
        }
    }

    /** Evens out shading by dividing each channel by its local box mean. */
    public static void divideShadow(int[] px, int w, int h) {
        if (px == null || w < 16 || h < 16) return;
        int n = w * h;
        // Box radius min side / 14, at least 8; 1400 gives 100.
        int r = Math.max(8, Math.min(w, h) / 14);
        int[] rs = new int[n], gs = new int[n], bs = new int[n];
        for (int i = 0; i < n; i++) {
            int p = px[i];
            rs[i] = ch(p, 16); gs[i] = ch(p, 8); bs[i] = ch(p, 0);
        }
        int[] br = box(rs, w, h, r), bg = box(gs, w, h, r), bb = box(bs, w, h, r);
        for (int i = 0; i < n; i++) {
            int dr = Math.max(1, br[i]), dg = Math.max(1, bg[i]), db = Math.max(1, bb[i]);
            // Scales each channel so that its local mean maps to 235; red 180 with box mean 200
            // gives 211. Divisors are held at 1 or more.
            px[i] = clamp(rs[i] * 235 / dr) << 16 | 0xff000000 | clamp(gs[i] * 235 / dg) << 8 | clamp(bs[i] * 235 / db);
        }
    }

    /**
     * Measures paper brightness, ink and uneven lighting tile by tile, then
     * evens out the lighting and brightens and deepens the tones as measured.
     * The measurements are returned.
     */
    public static Auto autoEnhance(int[] px, int w, int h) {
        Auto auto = new Auto();
        // Pictures under 16 pixels come back unchanged with every measurement 0.
        if (px == null || w < 16 || h < 16) return auto;
        int n = w * h;
        int[] lum = new int[n];
        for (int i = 0; i < n; i++) {
            int p = px[i];
            lum[i] = ch(p, 16) * 77 + ch(p, 8) * 151 + ch(p, 0) * 28 >> 8;
        }
        // Tile side min side / 28, at least 8; 1400 gives 50.
        int tile = Math.max(8, Math.min(w, h) / 28);
        int cols = Math.max(1, (w + tile - 1) / tile);
        int rows = Math.max(1, (h + tile - 1) / tile);
        int tiles = cols * rows;
        int[] bright = new int[tiles];
        int[] dark = new int[tiles];
        int[] hist = new int[256];
        int total = 0, inkCount = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                Arrays.fill(hist, 0);
                int x0 = col * tile;
                int y = row * tile;
                int xEnd = Math.min(w, x0 + tile);
                int yEnd = Math.min(h, y + tile);
                int count = 0;
                /* every second pixel in both directions */
                for (; y < yEnd; y += 2) {
                    for (int x = x0; x < xEnd; x += 2) {
                        hist[lum[y * w + x]]++;
                        count++;
                    }
                }
                int t = row * cols + col;
                if (count != 0) {
                    /* paper: the level the brightest quarter reaches */
                    int quarter = Math.max(1, count / 4);
                    int hi = 255, acc = 0;
                    for (; hi >= 0; hi--) { acc += hist[hi]; if (acc >= quarter) break; }
                    if (hi < 0) hi = 255;
                    /* ink: the level of the darkest 3% */
                    int lowCut = Math.max(1, count * 3 / 100);
                    int lo = 0, accLow = 0;
                    // Scans up until 3% of the samples are counted, giving lo.
                    for (; lo < 256; lo++) { accLow += hist[lo]; if (accLow >= lowCut) break; }
                    if (lo >= 256) lo = 0;
                    bright[t] = hi;
                    dark[t] = lo;
                    // Counts samples more than 45 levels below the tile's paper level as ink.
                    for (int v = 0; v < hi - 45 && v < 256; v++) inkCount += hist[v];
                    total += count;
                } else {
                    bright[t] = 255;
                    dark[t] = 255;
                }
            }
        }
        int[] sorted = bright.clone();
        Arrays.sort(sorted);
        // paper is the median tile brightness and spread the 90th minus 10th percentile; with 100
        // tiles that is sorted[90] - sorted[10].
        auto.paper = sorted[sorted.length / 2];
        int low = sorted[(int) (sorted.length * 0.1)];
        auto.spread = sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.9))] - low;
        auto.inkPermille = total == 0 ? 0 : inkCount * 1000 / total;
        int[] inkTiles = new int[tiles];
        int inkTileCount = 0;
        for (int t = 0; t < tiles; t++) {
            // A tile counts as holding ink when its dark level is more than 45 below its paper
            // level; inkDark is the median dark level over those tiles and stays 255 when there
            // are none.
            if (dark[t] < bright[t] - 45) inkTiles[inkTileCount++] = dark[t];
        }
        auto.inkDark = 255;
        if (inkTileCount > 0) {
            int[] inks = Arrays.copyOf(inkTiles, inkTileCount);
            Arrays.sort(inks);
            auto.inkDark = inks[inks.length / 2];
        }
        // Maps spread 10..55 onto 0..100; spread 32 gives 22 * 100 / 45 = 48.
        auto.even = clampi((auto.spread - 10) * 100 / 45, 0, 100);
        // Deepening grows as the paper-to-ink gap falls below 170, reaching 100 at a gap of 80,
        // and shrinks as ink covers up to 22%. Paper 220 with ink 100 gives 55; at 44 permille it
        // is scaled by 80% to 44.
        auto.deepen = (inkTileCount == 0 ? 0 : clampi((170 - (auto.paper - auto.inkDark)) * 100 / 90, 0, 100))
                * (100 - clampi(auto.inkPermille * 100 / 220, 0, 100)) / 100;
        if (auto.even > 0) {
            /* divide out the lighting, blended in by the measured unevenness */
            int r = Math.max(8, Math.min(w, h) / 14);
            int[] rs = new int[n], gs = new int[n], bs = new int[n];
            for (int i = 0; i < n; i++) {
                int p = px[i];
                rs[i] = ch(p, 16); gs[i] = ch(p, 8); bs[i] = ch(p, 0);
            }
            int[] br = box(rs, w, h, r), bg = box(gs, w, h, r), bb = box(bs, w, h, r);
            // Each channel's flattened value maps its local mean to 250 and is blended in by even
            // percent; red 150 with flattened 200 and even 48 gives 174.
            for (int i = 0; i < n; i++) {
                int dr = Math.max(1, br[i]), dg = Math.max(1, bg[i]), db = Math.max(1, bb[i]);
                int fr = clamp(rs[i] * 250 / dr);
                int fg = clamp(gs[i] * 250 / dg);
                int fb = clamp(bs[i] * 250 / db);
                px[i] = clamp(rs[i] + (fr - rs[i]) * auto.even / 100) << 16 | 0xff000000
                        | clamp(gs[i] + (fg - gs[i]) * auto.even / 100) << 8
                        | clamp(bs[i] + (fb - bs[i]) * auto.even / 100);
            }
        }
        int gain;
        if (auto.paper < 240) {
            // Gain lifts the paper toward 252, capped at 135%; paper 210 gives 120.
            gain = Math.min(135, 25200 / Math.max(1, auto.paper));
        } else {
            gain = 100;
        }
        if (auto.even > 0) {
            // Flattening already brightened the paper, so the gain is pulled toward 100 by even:
            // gain 120 with even 48 gives 110.
            gain = (gain - 100) * (100 - auto.even) / 100 + 100;
        }
        // Exponent from 1.00 to 1.45; deepen 44 gives 1.19, which darkens mid tones more than
        // light ones.
        int gamma = auto.deepen * 45 / 100 + 100;
        if (gain != 100 || gamma != 100) {
            int[] lut = new int[256];
            for (int v = 0; v < 256; v++) {
                // With gain 110 and exponent 1.19, level 128 becomes 140.8, then 0.552 raised to
                // 1.19 is about 0.493, which is 126.
                lut[v] = clamp((int) Math.round(Math.pow(Math.min(255.0, v * gain / 100.0) / 255.0, gamma / 100.0) * 255.0));
            }
            for (int i = 0; i < n; i++) {
                int p = px[i];
                px[i] = lut[ch(p, 0)] | (lut[ch(p, 16)] << 16 | 0xff000000 | lut[ch(p, 8)] << 8);
            }
        }
        return auto;
    }

    /** What {@link #autoEnhance} measured. */
    public static final class Auto { public int paper, spread, even, deepen, inkPermille, inkDark; }

    /** Box mean of radius r, clipped at the borders. */
    private static int[] box(int[] g, int w, int h, int r) {
        long[] pre = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) { row += g[y * w + x]; pre[(y + 1) * (w + 1) + (x + 1)] = pre[y * (w + 1) + (x + 1)] + row; }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int x0 = Math.max(0, x - r), y0 = Math.max(0, y - r), x1 = Math.min(w - 1, x + r), y1 = Math.min(h - 1, y + r);
            long s = pre[(y1 + 1) * (w + 1) + (x1 + 1)] - pre[y0 * (w + 1) + (x1 + 1)] - pre[(y1 + 1) * (w + 1) + x0] + pre[y0 * (w + 1) + x0];
            // Division is by the clipped window area, so a corner pixel with r = 8 averages 9 x 9
            // pixels instead of 17 x 17.
            out[y * w + x] = (int)(s / ((x1 - x0 + 1) * (y1 - y0 + 1)));
        }
        return out;
    }

    private static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /** Bilinear sample at (x, y), clamped into the picture. */
    private static int sample(int[] src, int w, int h, double x, double y) {
        // Coordinates are clamped into 0..w - 1.001 and 0..h - 1.001, so x0 and y0 always index
        // inside the picture.
        if (y < 0) y = 0; if (x < 0) x = 0;
        if (x > w - 1.001) x = w - 1.001; if (y > h - 1.001) y = h - 1.001;
        int x0 = (int) x, y0 = (int) y;
        double fx = x - x0, fy = y - y0;
        // The Math.min guards repeat the last column or row when a neighbour would fall off the
        // picture.
        int p00 = src[y0 * w + x0], p10 = src[y0 * w + Math.min(w - 1, x0 + 1)];
        int p01 = src[Math.min(h - 1, y0 + 1) * w + x0], p11 = src[Math.min(h - 1, y0 + 1) * w + Math.min(w - 1, x0 + 1)];
        double r = ch(p00, 16) * (1 - fx) * (1 - fy) + ch(p10, 16) * fx * (1 - fy) + ch(p01, 16) * (1 - fx) * fy + ch(p11, 16) * fx * fy;
        double g = ch(p00, 8) * (1 - fx) * (1 - fy) + ch(p10, 8) * fx * (1 - fy) + ch(p01, 8) * (1 - fx) * fy + ch(p11, 8) * fx * fy;
        double b = ch(p00, 0) * (1 - fx) * (1 - fy) + ch(p10, 0) * fx * (1 - fy) + ch(p01, 0) * (1 - fx) * fy + ch(p11, 0) * fx * fy;
        // Channels are truncated, not rounded, and alpha is forced opaque. Red 100 and 200 at fx
        // 0.25, fy 0 give 125.
        return 0xff000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    /**
     * Stretches the levels between the darkest 1% and the brightest 12%, then
     * sharpens every inner pixel against the mean of its 3x3 neighbourhood, channel by channel.
     */
    static void clean(int[] px, int w, int h) {
        int[] hist = new int[256];
        int n = w * h;
        int[] lum = new int[n];
        for (int i = 0; i < n; i++) {
            int p = px[i];
            int l = ch(p, 16) * 77 + ch(p, 8) * 151 + ch(p, 0) * 28 >> 8;
            lum[i] = l;
            hist[l]++;
        }
        // white is the level the brightest 12% of pixels reach, never below 150.
        int topCut = Math.max(1, (int) (n * 0.12));
        int white = 255, acc = 0;
        for (; white >= 0; white--) { acc += hist[white]; if (acc >= topCut) break; }
        if (white < 0) white = 255;
        if (white < 150) white = 150;
        int lowCut = Math.max(1, n / 100);
        int black = 0, accLow = 0;
        for (; black < 256; black++) { accLow += hist[black]; if (accLow >= lowCut) break; }
        if (black >= 256) black = 0;
        // A range under 24 would blow up noise, so the levels are left unstretched.
        if (white - black < 24) {
            black = 0;
            white = 255;
        }
        // Limits the range to 170 by raising black; white 240 and black 20 become black 70.
        if (white - black > 170) black = white - 170;
        int range = Math.max(1, white - black);
        int[] lut = new int[256];
        // With black 70 and white 240, level 155 maps to 85 * 255 / 170 = 127.
        for (int v = 0; v < 256; v++) lut[v] = clamp((v - black) * 255 / range);
        int[] stretched = new int[n];
        for (int i = 0; i < n; i++) {
            int p = px[i];
            stretched[i] = 0xff000000 | lut[ch(p, 16)] << 16 | lut[ch(p, 8)] << 8 | lut[ch(p, 0)];
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Border pixels lack a full 3 x 3 neighbourhood and are copied stretched but
                // unsharpened.
                if (x != 0 && y != 0 && x != w - 1 && y != h - 1) {
                    int p = stretched[i];
                    int sumR = 0, sumG = 0, sumB = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            sumR += ch(stretched[i + dy * w + dx], 16);
                            sumG += ch(stretched[i + dy * w + dx], 8);
                            sumB += ch(stretched[i + dy * w + dx], 0);
                        }
                    }
                    int meanR = sumR / 9;
                    int r = ch(p, 16), g = ch(p, 8), b = ch(p, 0);
                    // Each channel moves a quarter of its distance from the neighbourhood's mean of
                    // that channel; red 200 against mean 180 becomes 205.
                    px[i] = clamp(r + (r - meanR) / 4) << 16 | 0xff000000 | clamp(g + (g - sumG / 9) / 4) << 8
                            | clamp(b + (b - sumB / 9) / 4);
                } else {
                    px[i] = stretched[i];
                }
            }
        }
    }

    /** Separable box blur of radius r on the three colour channels; the result has no alpha. */
    static int[] blur(int[] px, int w, int h, int r) {
        int n = w * h;
        int[] tmp = new int[n];
        // The window holds 2r + 1 pixels; indices clamped into the row repeat the edge pixels, so
        // at r = 1 and x = 0 the window counts pixel 0 twice and pixel 1 once.
        int div = r * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int c = 0; c < 3; c++) {
                int shift = c == 0 ? 16 : c == 1 ? 8 : 0;
                int sum = 0;
                for (int k = -r; k <= r; k++) sum += px[clampi(k, 0, w - 1) + row] >> shift & 0xff;
                for (int x = 0; x < w; x++) {
                    // tmp starts at zero and each channel is ORed into its own byte, so alpha
                    // stays 0.
                    tmp[row + x] |= sum / div << shift;
                    // Slides the window one step by adding the pixel entering at x + r + 1 and
                    // removing the one leaving at x - r.
                    sum += (px[clampi(x + r + 1, 0, w - 1) + row] >> shift & 0xff)
                            - (px[clampi(x - r, 0, w - 1) + row] >> shift & 0xff);
                }
            }
        }
        int[] out = new int[n];
        // Vertical pass over tmp, with the same clamping applied to rows.
        for (int x = 0; x < w; x++) {
            for (int c = 0; c < 3; c++) {
                int shift = c == 0 ? 16 : c == 1 ? 8 : 0;
                int sum = 0;
                for (int k = -r; k <= r; k++) sum += tmp[clampi(k, 0, h - 1) * w + x] >> shift & 0xff;
                for (int y = 0; y < h; y++) {
                    out[y * w + x] |= sum / div << shift;
                    sum += (tmp[clampi(y + r + 1, 0, h - 1) * w + x] >> shift & 0xff)
                            - (tmp[clampi(y - r, 0, h - 1) * w + x] >> shift & 0xff);
                }
            }
        }
        return out;
    }

    /**
     * Floods inward from the picture's border. A pixel joins when no channel
     * differs by more than tol from the neighbour it is reached from, nor by
     * more than min(80, 4 * tol) from the border pixel its region started at.
     */
    static boolean[] floodBackground(int[] px, int w, int h, int tol) {
        int n = w * h;
        boolean[] background = new boolean[n];
        int[] queue = new int[n];
        int[] seed = new int[n];
        int tail = 0;
        // Seeds the top and bottom rows; each border pixel is its own seed colour.
        for (int x = 0; x < w; x++) {
            for (int side = 0; side < 2; side++) {
                int i = (side == 0 ? 0 : h - 1) * w + x;
                if (!background[i]) { background[i] = true; seed[i] = px[i]; queue[tail++] = i; }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int side = 0; side < 2; side++) {
                int i = y * w + (side == 0 ? 0 : w - 1);
                // The !background test keeps the four corners, already seeded by the row loop, from
                // being queued twice.
                if (!background[i]) { background[i] = true; seed[i] = px[i]; queue[tail++] = i; }
            }
        }
        // Allowed drift from the seed colour: tol 14 gives 56, and tol 21 gives 84 capped to 80.
        int drift = Math.min(80, tol * 4);
        int head = 0;
        // Breadth-first flood; pixels are marked when queued, so each enters once and a queue of n
        // entries is enough.
        while (head < tail) {
            int p = queue[head++];
            int x = p % w, y = p / w;
            int c = px[p], s = seed[p];
            int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
            int sr = s >> 16 & 0xff, sg = s >> 8 & 0xff, sb = s & 0xff;
            for (int k = 0; k < 4; k++) {
                int nx = x + (k == 0 ? -1 : k == 1 ? 1 : 0);
                int ny = y + (k == 2 ? -1 : k == 3 ? 1 : 0);
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                int q = ny * w + nx;
                if (background[q]) continue;
                int v = px[q];
                int vr = v >> 16 & 0xff, vg = v >> 8 & 0xff, vb = v & 0xff;
                // Largest channel difference to the pixel it was reached from.
                int step = Math.max(Math.abs(vr - r), Math.max(Math.abs(vg - g), Math.abs(vb - b)));
                if (step > tol) continue;
                int off = Math.max(Math.abs(vr - sr), Math.max(Math.abs(vg - sg), Math.abs(vb - sb)));
                // The reached pixel inherits its region's seed, so a slow gradient cannot carry
                // the flood further than drift from where it started.
                if (off <= drift) { background[q] = true; seed[q] = s; queue[tail++] = q; }
            }
        }
        return background;
    }

    private static int ch(int px, int shift) { return (px >> shift) & 0xff; }

    private static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
}
