/*
 * Plans how one parsed sheet is printed. of() fixes the page size and orientation, clamps the
 * margins, picks and trims the print range, and places the repeating title ranges. bands() then
 * splits the columns into bands, each with its own scale k, and pages() splits each band's rows
 * into inclusive [first, last] pairs. The public helpers size rows with the same 8pt minimum.
 */
package com.velsaza.printer;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreadsheet print layout: one sheet expands into column bands, each split into
 * vertical pages. Vertically spanning cells are kept on one page; title rows and
 * columns are reserved on every page.
 */
public final class SheetPages {

    private static final float READABLE = 0.62f;

    private SheetPages() {}

    /**
     * Holds columns c0..c1 inclusive printed at scale k, with pages listing inclusive row pairs
     * for those columns.
     */
    public static final class Band {
        public int c0;
        public int c1;
        public float k;
        public final List<int[]> pages = new ArrayList<>();
    }

    /**
     * Page geometry in points, the trimmed print range, and title rows h0..h1 and title columns
     * t0..t1, which stay -1 when unset.
     */
    public static final class Plan {
        public float wPt;
        public float hPt;
        public float mLpt;
        public float mRpt;
        public float mTpt;
        public float mBpt;
        public float contentPt;
        public float topPt;
        public int r0;
        public int r1;
        public int c0;
        public int c1;
        public int h0 = -1;
        public int h1 = -1;
        public int t0 = -1;
        public int t1 = -1;
        public final List<Band> bands = new ArrayList<>();
    }

    public static Plan of(DocParse.Sheet s, String paper, float reserveTopPt) {
        Plan p = new Plan();
        // The first two entries of Papers.pts serve as width and height unless the sheet carries
        // its own paper size.
        double[] base = Papers.pts(paper);
        float defaultW = (float) base[0], defaultH = (float) base[1];
        if (s.paperWpt > 0) {
            defaultW = s.paperWpt;
            defaultH = s.paperHpt;
        }
        p.wPt = s.landscape ? Math.max(defaultW, defaultH) : Math.min(defaultW, defaultH);
        p.hPt = s.landscape ? Math.min(defaultW, defaultH) : Math.max(defaultW, defaultH);

        // The default margin is 5.5% of the short side but at least 14pt, so a 600x800 page gets
        // 33pt. Margins are then capped at 35% of the width or 30% of the height.
        float margin = Math.max(14f, Math.min(p.wPt, p.hPt) * 0.055f);
        if (s.mLpt > 0) margin = s.mLpt;
        float mRight = s.mRpt > 0 ? s.mRpt : margin;
        float mTop = s.mTpt > 0 ? s.mTpt : margin;
        float mBot = s.mBpt > 0 ? s.mBpt : margin;
        p.mLpt = Math.min(margin, p.wPt * 0.35f);
        p.mRpt = Math.min(mRight, p.wPt * 0.35f);
        p.contentPt = Math.max(p.wPt * 0.20f, p.wPt - p.mLpt - p.mRpt);
        p.mTpt = Math.min(mTop, p.hPt * 0.30f);
        p.mBpt = Math.min(mBot, p.hPt * 0.30f);
        p.topPt = p.mTpt + reserveTopPt;

        p.r0 = 0;
        p.r1 = s.rows - 1;
        p.c0 = 0;
        p.c1 = s.cols - 1;
        // Print ranges are 1-based, and a last value of 0 means unset.
        if (s.printLastRow > 0) {
            p.r0 = clamp(s.printFirstRow - 1, 0, s.rows - 1);
            p.r1 = clamp(s.printLastRow - 1, 0, s.rows - 1);
        }
        if (s.printLastCol > 0) {
            p.c0 = clamp(s.printFirstCol - 1, 0, s.cols - 1);
            p.c1 = clamp(s.printLastCol - 1, 0, s.cols - 1);
        }
        // A reversed range falls back to the whole sheet. The loops below trim edge columns and
        // rows whose text is null or blank, but never below one row and one column.
        if (p.r1 < p.r0 || p.c1 < p.c0) {
            p.r0 = 0; p.r1 = s.rows - 1; p.c0 = 0; p.c1 = s.cols - 1;
        }

        while (p.c1 > p.c0 && colEmpty(s, p.c1, p.r0, p.r1)) p.c1--;
        while (p.c0 < p.c1 && colEmpty(s, p.c0, p.r0, p.r1)) p.c0++;
        while (p.r1 > p.r0 && rowEmpty(s, p.r1, p.c0, p.c1)) p.r1--;
        while (p.r0 < p.r1 && rowEmpty(s, p.r0, p.c0, p.c1)) p.r0++;
        if (p.r1 < p.r0 || p.c1 < p.c0) {
            p.r0 = 0; p.r1 = s.rows - 1; p.c0 = 0; p.c1 = s.cols - 1;
        }

        // Title ranges are clamped inside the print range, with the last never before the first.
        if (s.titleRowLast > 0) {
            p.h0 = clamp(s.titleRowFirst - 1, p.r0, p.r1);
            p.h1 = clamp(s.titleRowLast - 1, p.h0, p.r1);
        }
        if (s.titleColLast > 0) {
            p.t0 = clamp(s.titleColFirst - 1, p.c0, p.c1);
            p.t1 = clamp(s.titleColLast - 1, p.t0, p.c1);
        }

        // The sheet's scale percentage can only shrink the output: 150 becomes 1.0, and 0 means
        // unscaled.
        float k0 = s.scalePct > 0 ? Math.min(1f, s.scalePct / 100f) : 1f;
        bands(s, p, k0, s.fitToW);
        for (Band b : p.bands) pages(s, p, b);
        return p;
    }

    private static void bands(DocParse.Sheet s, Plan p, float k0, int fitW) {
        // Title columns plus a 5pt gap come off every band. If less than 30% of the content width
        // would remain, they are ignored for the budget.
        float titleW = p.t0 >= 0 ? widthOf(s, p.t0, p.t1, k0) + 5f : 0f;
        float avail = p.contentPt - titleW;
        if (avail < p.contentPt * 0.30f) avail = p.contentPt;

        float total = 0f;
        for (int c = p.c0; c <= p.c1; c++) {
            if (p.t0 < 0 || c < p.t0 || c > p.t1) total += s.colWpt[c] * k0;
        }
        float minScale = s.fitToPage && fitW > 0 ? 0.30f : READABLE;
        // One band is kept when the columns fit, or when fit-to-width can shrink them to at least
        // minScale. For example, 800pt of columns into 534pt gives 0.67, above 0.62, so one band
        // at k 0.67. total already carries k0, so the band's k is k0 times that ratio.
        if (total <= avail || (fitW > 0 && total > 0 && avail / total >= minScale)) {
            Band b = new Band();
            b.c0 = p.c0;
            b.c1 = p.c1;
            b.k = total > avail && total > 0 ? k0 * avail / total : k0;
            p.bands.add(b);
            return;
        }

        Band cur = null;
        float used = 0f;
        for (int c = p.c0; c <= p.c1; c++) {
            if (p.t0 >= 0 && c >= p.t0 && c <= p.t1) continue;
            float w = s.colWpt[c] * k0;
            // A new band starts when the next column would overflow or the previous column is a
            // column break. A band that still overflows, such as one very wide column, shrinks to
            // k0 × avail/used, since used already carries k0.
            if (cur != null && (used + w > avail || isBreak(s.colBreak, cur.c1))) {
                p.bands.add(cur);
                cur = null;
            }
            if (cur == null) {
                cur = new Band();
                cur.c0 = c;
                cur.c1 = c;
                cur.k = k0;
                used = 0f;
            } else {
                cur.c1 = c;
            }
            used += w;
            if (used > avail) cur.k = k0 * avail / used;
        }
        if (cur != null) p.bands.add(cur);
        if (p.bands.isEmpty()) {
            Band only = new Band();
            only.c0 = p.c0;
            only.c1 = p.c1;
            only.k = k0;
            p.bands.add(only);
        }
    }

    private static void pages(DocParse.Sheet s, Plan p, Band b) {
        // Every page reserves the top area plus the title rows at the band's scale before any body
        // rows are counted.
        float avail = p.hPt - p.mBpt;
        float titleH = p.topPt;
        if (p.h0 >= 0) for (int r = p.h0; r <= p.h1; r++) titleH += rowH(s, r, b.k);

        int start = -1;
        float used = titleH;
        for (int r = p.r0; r <= p.r1; r++) {
            if (p.h0 >= 0 && r >= p.h0 && r <= p.h1) continue;
            float h = rowH(s, r, b.k);
            int span = 1;
            for (int c = b.c0; c <= b.c1 && c < s.cols; c++) {
                // Only cells not flagged cont contribute a spanY. The tallest span sets the height
                // tested for fit, so rows covered by a span that would overflow start on the next
                // page together.
                if (!s.cont[r][c]) span = Math.max(span, s.spanY[r][c]);
            }
            for (int q = 1; q < span && r + q < s.rows; q++) h += rowH(s, r + q, b.k);
            if (start >= 0 && used + h > avail) {
                b.pages.add(new int[]{start, r - 1});
                start = -1;
                used = titleH;
            }
            if (start < 0) start = r;
            // Only the row's own height is charged, because later rows of the span are charged as
            // the loop reaches them.
            used += rowH(s, r, b.k);
            // A row break closes the page at its own row, so a break on the last row covered by a
            // span closes the page after the whole span.
            if (isBreak(s.rowBreak, r) && start >= 0) {
                b.pages.add(new int[]{start, r});
                start = -1;
                used = titleH;
            }
        }
        if (start >= 0) b.pages.add(new int[]{start, p.r1});
        // If no row was placed, the plan still gets a single-row page.
        if (b.pages.isEmpty()) b.pages.add(new int[]{p.r0, p.r0});
    }

    private static boolean isBreak(int[] breaks, int row) {
        for (int i = 0; i < breaks.length; i++) if (breaks[i] == row) return true;
        return false;
    }

    public static float rowH(DocParse.Sheet s, int r, float k) {
        return Math.max(8f, s.rowHpt[r] * k);
    }

    public static float colOff(DocParse.Sheet s, int c) {
        float o = 0f;
        for (int i = 0; i < c && i < s.cols; i++) o += s.colWpt[i];
        return o;
    }

    public static float rowOff(DocParse.Sheet s, int r) {
        float o = 0f;
        for (int i = 0; i < r && i < s.rows; i++) o += Math.max(8f, s.rowHpt[i]);
        return o;
    }

    public static float widthOf(DocParse.Sheet s, int c0, int c1, float k) {
        float w = 0f;
        for (int c = c0; c <= c1 && c < s.cols; c++) w += s.colWpt[c] * k;
        return w;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static boolean colEmpty(DocParse.Sheet s, int c, int r0, int r1) {
        for (int r = r0; r <= r1 && r < s.rows; r++) {
            String v = s.text[r][c];
            if (v != null && v.trim().length() > 0) return false;
        }
        return true;
    }

    private static boolean rowEmpty(DocParse.Sheet s, int r, int c0, int c1) {
        for (int c = c0; c <= c1 && c < s.cols; c++) {
            String v = s.text[r][c];
            if (v != null && v.trim().length() > 0) return false;
        }
        return true;
    }
}
