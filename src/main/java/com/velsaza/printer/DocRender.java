/*
 * Renders a parsed Word document or Excel workbook to 300 DPI bitmaps, one per page, and hands
 * each finished page to Pages to be written as a JPEG. For Word, flow() walks the document blocks
 * and keeps a vertical cursor on a Surface; para(), picture() and table() advance that cursor and
 * call next() when a block does not fit, and next() saves the page and opens a new one with its
 * header drawn. Headers and footers are drawn with the same block painters while inBand is set, so
 * those painters never start a page break there. The page number, total pages and Band live in
 * instance fields shared by all these methods, so an instance must not render two documents at
 * once. For Excel, sheet() takes a page plan from SheetPages and draws each planned page with
 * drawRow(), the letter and number headings and floating pictures.
 */
package com.velsaza.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * مُصيّر مستندات بالـ Canvas (300 DPI): بيرسم مستند Word أو ملف Excel صفحة صفحة
 * ويحفظ كل صفحة JPEG.
 *
 * لو فيه حقل إجمالي الصفحات في الترويسة أو التذييل، بنعمل تمريرة وهمية (من غير
 * ما نحفظ صفحات) بس عشان نعرف إجمالي الصفحات — والتمريرة الحقيقية بتحصل بعدها
 * بالرقم الصحيح.
 */
public final class DocRender {

    /**
     * PX converts points to pixels: 300 / 72 ≈ 4.1667 pixels per point, so a 10 pt gap becomes
     * about 42 px.
     */
    private static final float DPI = 300f;
    private static final float PX = DPI / 72f;

    // سقف عدد بكسلات الصفحة (العرض × الطول).
    private static final long MAX_PAGE_PX = 10_000_000L;

    /**
     * Each instance keeps per-document drawing state in its fields, so a caller needs one instance
     * per render.
     */
    public static DocRender of(Pages pg) { return new DocRender(pg); }

    /**
     * Supplies the output files through newFile() and saves each page through saveJpeg() at
     * quality 88.
     */
    private final Pages pg;
    private DocRender(Pages pg) { this.pg = pg; }

    /**
     * Collects the saved page files in page order, plus an optional user-facing note that is set
     * at most once.
     */
    public static final class Result {
        public final List<File> files = new ArrayList<>();
        /** Each page's paper in points, width then height, which a capped bitmap no longer shows. */
        public final List<float[]> paper = new ArrayList<>();
        public String note;
    }

    /** سطح رسم الصفحة الحالية. */
    private static final class Surface {
        /**
         * width and height are the page size in layout pixels at the full PX scale; when the pixel
         * cap in surface() makes the bitmap smaller, its canvas is scaled down to match.
         */
        Bitmap bmp; Canvas canvas; int width, height;
        float mL, mR, mT, mB;          // هوامش المحتوى بالنقطة
        int left, right;               // حدود عرض المحتوى بالبكسل
        int top, bottom;               // حدود مساحة الجسم بالبكسل (بين الترويسة والتذييل)
        float y;                       // مؤشر ارتفاع الرسم الحالي (بكسل)
    }

    /** مضاعف تباعد الأسطر. */
    private static final float LINE_MULT = 1.12f;

    // ───── قياس الترويسة/التذييل (ارتفاعهم + مسافة بدايتهم عن حافة الصفحة) ─────

    /** مقاس الصفحة وهوامشها والترويسة/التذييل. */
    private static final class Band {
        float wPt, hPt;                 // عرض/طول الصفحة بالنقطة
        float mL, mR, mT, mB;           // هوامش المحتوى بالنقطة
        float headerDist, footerDist;   // بُعد أعلى الترويسة / أسفل التذييل عن الحافة (pt)
        float defaultPt;                // حجم خط الصفحة الافتراضي (pt)
        List<DocParse.Block> header, footer, firstHeader, firstFooter;
        float headerH, footerH;         // الارتفاع المقاس لكل شريط (pt)
        float bodyTopPt, bodyBottomPt;  // مساحة الجسم بعد ما الشريطين ياخدوا مكانهم (pt)
        /**
         * Copied from the hint passed to flow(); measureBand() reads it so that a total-pages
         * field is measured with a real number.
         */
        int total;                      // إجمالي الصفحات (لو متاح مسبقاً)

        /**
         * Builds the page geometry in points from the parsed document, falling back to the named
         * paper size; the header and footer heights are filled in later by flow().
         */
        static Band of(DocParse.Doc d, String pageSize) {
            // When the document has no header or footer content, every band list stays null, so
            // needsCount(), measureBand() and drawBand() all treat the bands as absent.
            boolean anyBand = !d.header.isEmpty() || !d.footer.isEmpty()
                    || !d.firstHeader.isEmpty() || !d.firstFooter.isEmpty();
            Band b = new Band();
            b.header = anyBand ? d.header : null;
            b.footer = anyBand ? d.footer : null;
            // The special first-page bands are kept only when the document asks for a distinct
            // title page (titlePg); otherwise page 1 uses the ordinary header and footer.
            b.firstHeader = anyBand && d.titlePg ? d.firstHeader : null;
            b.firstFooter = anyBand && d.titlePg ? d.firstFooter : null;

            // مقاس الصفحة + هوامشها: مقيّدة عشان ما تبلعش منطقة المحتوى كاملة
            // لو docx بيطلب هوامش أكبر مما تحمله الصفحة.
            double[] ps = Papers.pts(pageSize);
            b.wPt = (float) ps[0]; b.hPt = (float) ps[1];
            // A positive paper width and height from the document override the named size
            // entirely.
            if (d.paperWpt > 0 && d.paperHpt > 0) { b.wPt = d.paperWpt; b.hPt = d.paperHpt; }
            // The default margin is clamped to [18 pt, 12% of the shorter side]; for example, a 72
            // pt margin on a 595 × 842 pt page gives min(72, 71.4) = 71.4 pt.
            float dMargin = Math.max(18f, Math.min(d.marginPt, Math.min(b.wPt, b.hPt) * 0.12f));
            // Any explicit side margin is capped at 35% of the shorter side, 208.25 pt on a 595 pt
            // wide page, so both margins together can never cover the whole width.
            float maxPerSide = Math.min(b.wPt, b.hPt) * 0.35f;
            b.mL = d.mLpt > 0 ? Math.min(d.mLpt, maxPerSide) : dMargin;
            // A missing right, top or bottom margin copies the resolved left margin instead of
            // dMargin, so explicit left margins carry over to the other sides.
            b.mR = d.mRpt > 0 ? Math.min(d.mRpt, maxPerSide) : b.mL;
            b.mT = d.mTpt > 0 ? Math.min(d.mTpt, maxPerSide) : b.mL;
            b.mB = d.mBpt > 0 ? Math.min(d.mBpt, maxPerSide) : b.mL;
            b.defaultPt = d.defaultPt;
            // Header and footer distances are kept between 4 pt and 12% of the page height, about
            // 101 pt on an 842 pt page.
            b.headerDist = Math.max(4f, Math.min(d.headerPt, b.hPt * 0.12f));
            b.footerDist = Math.max(4f, Math.min(d.footerPt, b.hPt * 0.12f));
            // Provisional body area from the margins alone; flow() recomputes it once the header
            // and footer heights are measured.
            b.bodyTopPt = b.mT;
            b.bodyBottomPt = b.hPt - b.mB;
            return b;
        }

        /** الترويسة المناسبة للصفحة (الأولى ممكن يكون ليها ترويسة خاصة). */
        List<DocParse.Block> headerFor(int page) {
            // A first-page band that exists but is empty falls back to the ordinary band rather
            // than leaving page 1 bare.
            return (page == 1 && firstHeader != null && !firstHeader.isEmpty()) ? firstHeader : header;
        }
        List<DocParse.Block> footerFor(int page) {
            return (page == 1 && firstFooter != null && !firstFooter.isEmpty()) ? firstFooter : footer;
        }

        /** هل ارتفاع الترويسة+التذييل بيسيب مساحة معقولة للجسم؟ */
        boolean fits() {
            // The body must keep more than 72 pt of height; flow() drops the headers and footers
            // when it does not.
            float usable = bodyBottomPt - bodyTopPt;
            return usable > 72f;
        }

        /** هل نص أي ترويسة/تذييل فيه حقل إجمالي الصفحات؟ */
        boolean needsCount() {
            // Decides whether word() runs an extra counting pass before the real one.
            return hasCount(header) || hasCount(footer) || hasCount(firstHeader) || hasCount(firstFooter);
        }

        private static boolean hasCount(List<DocParse.Block> bs) {
            // The lists are null when the document has no bands at all or no distinct first page.
            if (bs == null) return false;
            for (DocParse.Block b : bs) {
                // Checks free paragraphs and every paragraph inside every table cell; pictures
                // cannot hold fields.
                if (b.para != null && hasCount(b.para)) return true;
                if (b.table != null)
                    for (DocParse.Cell[] row : b.table.rows)
                        for (DocParse.Cell c : row)
                            for (DocParse.Para p : c.paras) if (hasCount(p)) return true;
            }
            return false;
        }
        private static boolean hasCount(DocParse.Para p) {
            // 2 = حقل إجمالي الصفحات
            for (DocParse.Run r : p.runs) if (r.field == 2) return true;
            return false;
        }
    }

    // ───── حالة الرسم لكل صفحة ─────
    private int pageNo = 1;
    /**
     * The number printed for a total-pages field; it is zero during the counting pass, because the
     * total is not known yet.
     */
    private int totalPages;
    /**
     * Non-null only while word() runs; surface(), drawHeader() and drawFooter() read it, and
     * excel() runs with it null so sheet pages get no bands.
     */
    private Band band;
    // رسم الترويسة/التذييل بيستخدم نفس دوال الرسم، فـ inBand بيخلي next()
    // ما يفتحش صفحة جديدة وهو جوا الشريط.
    private boolean inBand;
    /**
     * Saved by flow() so that next() can build later pages at the same size.
     */
    private float pageWpt, pageHpt;

    /**
     * Renders the document in one or two passes and returns the saved pages; it throws IOException
     * when no page was produced.
     */
    public Result word(DocParse.Doc doc, String pageSize) throws IOException {
        Result res = new Result();
        Band band = Band.of(doc, pageSize);
        this.band = band;

        // إجمالي الصفحات — فقط لو اتطلب بحقل (تمريرة وهمية من غير حفظ)
        int total = 0;
        // The counting pass passes a null Result, so keep() discards each bitmap and flow() only
        // returns the last page number.
        if (band.needsCount()) {
            total = flow(doc, band, null, 0);
        }
        // The real pass starts again from page 1 with the counted total, so layout repeats
        // identically except for the digits of the total.
        flow(doc, band, res, total);
        // Cleared so that a later excel() call on the same instance draws no Word bands.
        this.band = null;
        if (res.files.isEmpty()) throw new IOException("الصفحة طلعت فاضية");
        return res;
    }

    /**
     * Lays out every block across pages and returns the number of pages used; pages are saved only
     * when res is non-null.
     */
    private int flow(DocParse.Doc doc, Band band, Result res, int totalHint) throws IOException {
        float wPt = band.wPt, hPt = band.hPt;
        // Content width in points; every block painter lays its content out within this width.
        float cw = wPt - band.mL - band.mR;

        // شوف ارتفاع كل شريط (لو موجود) عشان نحدد مساحة الجسم
        band.total = totalHint;
        // Set before measureBand() runs, so a total-pages field in a band is measured with the
        // hinted total.
        this.totalPages = totalHint;
        this.pageWpt = wPt;
        this.pageHpt = hPt;
        this.pageNo = 1;
        // Uses the taller of the normal and first-page variants, so every page reserves the same
        // body area.
        band.headerH = Math.max(measureBand(band.header), measureBand(band.firstHeader));
        band.footerH = Math.max(measureBand(band.footer), measureBand(band.firstFooter));
        band.bodyTopPt = band.mT;
        band.bodyBottomPt = hPt - band.mB;
        // The body starts 2 pt below the header's bottom edge, but never above the top margin; for
        // example, headerDist 36 and headerH 20 give max(mT, 58).
        if (band.headerH > 0) band.bodyTopPt = Math.max(band.mT, band.headerDist + band.headerH + 2f);
        // Likewise, the body ends 2 pt above the footer's top edge, and never below the bottom
        // margin.
        if (band.footerH > 0) band.bodyBottomPt = Math.min(band.bodyBottomPt, hPt - band.footerDist - band.footerH - 2f);
        // When the bands leave no room, they are dropped for the whole document rather than only
        // on some pages.
        if (!band.fits()) {
            // مساحة الجسم مش كفاية — ارجع لهوامش افتراضية من غير ترويسة/تذييل
            band.headerH = 0; band.footerH = 0; band.header = band.footer = band.firstHeader = band.firstFooter = null;
            band.bodyTopPt = band.mT; band.bodyBottomPt = hPt - band.mB;
        }

        // The first surface picks up bodyTopPt and bodyBottomPt from this.band through
        // band.fits().
        Surface sf = surface(wPt, hPt, band.mL, band.mR, band.mT, band.mB);
        // Page 1's header is drawn before any body block so that the body is painted over it.
        drawHeader(sf);

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.BLACK);

        // A block is handled by its first non-null kind in this order; a block with none of them
        // is skipped.
        for (DocParse.Block blk : doc.blocks) {
            if (blk.pageBreak) {
                // An explicit break on a page that is still empty is ignored, so it cannot emit a
                // blank page.
                if (sf.y > sf.top + 1) sf = next(sf, res);
            } else if (blk.pic != null) {
                sf = picture(sf, res, blk.pic, cw, wPt, hPt);
            } else if (blk.table != null) {
                sf = table(sf, res, blk.table, cw, doc.defaultPt, wPt, hPt);
            } else if (blk.para != null) {
                sf = para(sf, res, blk.para, doc, cw, wPt, hPt);
            }
        }
        // The last page is always kept, even if no block reached it, so the real pass saves at
        // least one file.
        keep(sf, res); // آخر صفحة
        // pageNo equals the number of pages kept, because it is only incremented after a page is
        // kept.
        return pageNo;
    }

    // ───── سطح صفحة ─────

    private Surface surface(float wPt, float hPt, float mL, float mR, float mT, float mB) {
        Surface sf = new Surface();
        // Each dimension is at least one pixel; a 595 × 842 pt page gives 2479 × 3508 px, about
        // 8.7 million pixels, which is under the cap.
        int w = Math.max(1, Math.round(wPt * PX)), h = Math.max(1, Math.round(hPt * PX));
        long pixels = (long) w * h;
        // Scaling both sides by sqrt(cap / pixels) keeps the aspect ratio; for example, 1000 ×
        // 1000 pt gives 4167 × 4167 px, a scale of about 0.759, and 3162 × 3162 px.
        int bw = w, bh = h;
        if (pixels > MAX_PAGE_PX) {
            // الصفحة أكبر من السقف — صغّر البعدين بنفس النسبة
            double scale = Math.sqrt((double) MAX_PAGE_PX / pixels);
            bw = Math.max(1, (int) Math.round(w * scale));
            bh = Math.max(1, (int) Math.round(h * scale));
        }
        sf.width = w; sf.height = h;
        sf.bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        // ARGB bitmaps start transparent, so the page is filled white before drawing, and the
        // saved JPEG shows white paper.
        sf.bmp.eraseColor(Color.WHITE);
        sf.canvas = new Canvas(sf.bmp);
        // Layout stays at the full PX scale, and the canvas maps it onto a capped bitmap.
        sf.canvas.scale(bw / (float) w, bh / (float) h);
        sf.mL = mL; sf.mR = mR; sf.mT = mT; sf.mB = mB;
        // The content bounds are derived from the margins at the full PX scale, not the capped
        // scale.
        sf.left = Math.round(mL * PX);
        sf.right = sf.width - Math.round(mR * PX);
        sf.top = Math.round(mT * PX);
        sf.bottom = sf.height - Math.round(mB * PX);
        // During word() the body area between the header and footer replaces the plain top and
        // bottom margins.
        if (band != null && band.fits()) {
            sf.top = Math.round(band.bodyTopPt * PX);
            sf.bottom = Math.round(band.bodyBottomPt * PX);
        }
        // The cursor starts at the body's top edge; every painter advances it downwards.
        sf.y = sf.top;
        return sf;
    }

    /**
     * Finishes a page by drawing its footer for the current pageNo, then saves the bitmap or
     * discards it, and always recycles the bitmap.
     */
    private void keep(Surface sf, Result res) throws IOException {
        drawFooter(sf);
        // The counting pass still draws the footer, so its work matches the real pass.
        if (res == null) { sf.bmp.recycle(); return; } // تمريرة العدّ: مفيش حفظ
        File f = pg.newFile(".jpg");
        Pages.saveJpeg(sf.bmp, f, 88);
        sf.bmp.recycle();
        res.files.add(f);
        res.paper.add(new float[]{sf.width / PX, sf.height / PX});
    }

    private Surface next(Surface sf, Result res) throws IOException {
        // Inside a band the same surface keeps being drawn on, so band content that is too tall
        // simply runs past the body limits.
        if (inBand) return sf; // أثناء رسم الترويسة/التذييل ما نفتحش صفحة جديدة
        keep(sf, res);
        // The page number is raised before the new surface exists, so drawHeader() picks the
        // header and page-number text for the new page.
        pageNo++;
        // سطح جديد بنفس أبعاد الصفحة
        Surface nsf = surface(pageWpt, pageHpt, sf.mL, sf.mR, sf.mT, sf.mB);
        drawHeader(nsf);
        return nsf;
    }

    // ───── رسم الترويسة / التذييل (كـ blocks عادية فوق المحتوى) ─────

    /** يرسم بلوكات الترويسة/التذييل ابتداءً من ارتفاع مطلق. */
    private void drawBand(Surface sf, List<DocParse.Block> blocks, float yStartPt) throws IOException {
        // An absent or empty band draws nothing and changes no state.
        if (blocks == null || blocks.isEmpty()) return;
        // The body limits, the cursor and the band flag are all saved, because the band painters
        // move the cursor and drawBand() may run in the middle of body layout.
        int savedTop = sf.top, savedBot = sf.bottom;
        float savedY = sf.y;
        boolean savedInBand = inBand;
        inBand = true;
        // مساحة رسم الشريط = الصفحة كلها.
        sf.top = 0; sf.bottom = sf.height;
        // yStartPt is measured from the top edge of the page, not from the body top.
        sf.y = Math.round(yStartPt * PX);
        // The throwaway Doc only supplies defaultPt to para(); no other Doc field is read there.
        DocParse.Doc tmp = new DocParse.Doc();
        tmp.defaultPt = band.defaultPt;
        float cw = band.wPt - band.mL - band.mR;
        for (DocParse.Block b : blocks) {
            if (b.pic != null) picture(sf, null, b.pic, cw, band.wPt, band.hPt);
            else if (b.table != null) table(sf, null, b.table, cw, band.defaultPt, band.wPt, band.hPt);
            else if (b.para != null) para(sf, null, b.para, tmp, cw, band.wPt, band.hPt);
        }
        // Restoring these lets body layout carry on exactly where it stood before the header or
        // footer was painted.
        inBand = savedInBand;
        sf.top = savedTop; sf.bottom = savedBot; sf.y = savedY;
    }

    /** يمرّر الشريط على سطح وهمي عشان يعرف ارتفاعه (بالنقطة). */
    private float measureBand(List<DocParse.Block> blocks) throws IOException {
        // Returns 0 for an absent band, which flow() reads as no reservation.
        if (blocks == null || blocks.isEmpty()) return 0;
        Band b = band;
        int savedPage = this.pageNo, savedTotal = this.totalPages;
        this.band = null; // surface() ما يعتمدش على band وهو لسه بيتحسب
        Surface surf = surface(b.wPt, b.hPt, b.mL, b.mR, b.mT, b.mB);
        this.band = b;
        // Drawing begins at y = 0 with no bottom limit, so the final cursor equals the band's full
        // height.
        surf.top = 0; surf.bottom = surf.height; surf.y = 0;
        // With no known total it measures a one-digit total; pageNo 1 is used, so page-number
        // fields are measured as 1.
        this.pageNo = 1; this.totalPages = Math.max(1, b.total);
        DocParse.Doc tmp = new DocParse.Doc(); tmp.defaultPt = b.defaultPt;
        float cw = b.wPt - b.mL - b.mR;
        boolean savedInBand = inBand;
        inBand = true;
        for (DocParse.Block blk : blocks) {
            if (blk.pic != null) picture(surf, null, blk.pic, cw, b.wPt, b.hPt);
            else if (blk.table != null) table(surf, null, blk.table, cw, b.defaultPt, b.wPt, b.hPt);
            else if (blk.para != null) para(surf, null, blk.para, tmp, cw, b.wPt, b.hPt);
        }
        inBand = savedInBand;
        // The height in pixels is converted back to points; for example, a final cursor of 125 px
        // gives 30 pt.
        float h = surf.y / PX;
        surf.bmp.recycle();
        // Restored so that a measurement taken in the middle of flow() leaves the page counters as
        // they were.
        this.pageNo = savedPage; this.totalPages = savedTotal;
        return h;
    }

    private void drawHeader(Surface sf) throws IOException {
        // Does nothing outside word(), so sheet pages never get a header.
        if (band == null || sf == null) return;
        // The header's top sits headerDist points below the page's top edge.
        drawBand(sf, band.headerFor(pageNo), band.headerDist);
    }

    private void drawFooter(Surface sf) throws IOException {
        if (band == null || sf == null) return;
        List<DocParse.Block> f = band.footerFor(pageNo);
        if (f == null || f.isEmpty()) return;
        // أعلى التذييل بالنقطة
        float top = band.hPt - band.footerDist - band.footerH;
        // The footer's bottom sits footerDist points above the page's bottom edge, using the
        // measured height in footerH.
        drawBand(sf, f, top);
    }

    // ───── Paragraph ─────

    private Surface para(Surface S, Result res, DocParse.Para p, DocParse.Doc doc, float cw, float pageWpt, float pageHpt) throws IOException {
        // Builds the styled text first, because its length decides between a blank line and real
        // layout.
        SpannableString sp = spans(p, doc.defaultPt);
        if (sp.length() == 0) { S.y += Math.round(doc.defaultPt * 1.35f * PX); return S; }
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.BLACK);
        tp.setTextSize(doc.defaultPt * PX);
        boolean rtl = rtl(sp);
        // Bullets shift the text 12 pt further right; negative indents count as zero. The
        // first-line value p.first is not passed to the layout.
        float indentPt = Math.max(0, p.indent) + (p.bullet ? 12f : 0f);
        float width = cw - indentPt;

        // The wrap width is at least 16 px even when the indent eats the whole content width.
        StaticLayout lay = layout(sp, tp, Math.max(16, Math.round(width * PX)), align(p.align, rtl), rtl);
        float topSp = p.before * PX, botSp = Math.max(0, p.after) * PX;
        float total = lay.getHeight() + topSp + botSp;
        // A paragraph moves to the next page only if it overflows and the cursor is below the top,
        // so an oversized paragraph is drawn on its current page rather than leaving an empty page
        // before it.
        if (S.y + total > S.bottom && S.y > S.top) S = next(S, res);
        // Space before is added after any page move, so it also appears at the top of the new
        // page; a negative value moves text upwards.
        S.y += topSp;
        S.canvas.save();
        // The layout is drawn in its own origin, so the canvas is translated to the indented left
        // edge and restored afterwards.
        S.canvas.translate(S.left + indentPt * PX, S.y);
        lay.draw(S.canvas);
        S.canvas.restore();
        S.y += lay.getHeight() + botSp;
        return S;
    }

    /** يعمل نص منسّق (SpannableString) من run-ات الفقرة. */
    private SpannableString spans(DocParse.Para p, float defPt) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The bullet glyph goes before all runs and carries none of their styling.
        if (p.bullet) sb.append("• ");
        for (DocParse.Run r : p.runs) {
            // الحقل 1 = رقم الصفحة، 2 = إجمالي الصفحات
            String t = r.field == 1 ? String.valueOf(pageNo)
                     : r.field == 2 ? String.valueOf(totalPages)
                     : (r.text == null ? "" : r.text);
            // Runs that produce no text add no spans, so no span ever covers an empty range.
            if (t.isEmpty()) continue;
            int s = sb.length();
            sb.append(t);
            int e = sb.length();
            if (r.bold) sb.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (r.italic) sb.setSpan(new StyleSpan(Typeface.ITALIC), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (r.underline) sb.setSpan(new UnderlineSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (r.mono) sb.setSpan(new TypefaceSpan("monospace"), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Run sizes are in points and are converted to absolute pixels; for example, 14 pt
            // becomes 58 px.
            if (r.size > 0) sb.setSpan(new AbsoluteSizeSpan(Math.round(r.size * PX)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The alpha byte is forced to opaque, so a colour given only as RGB still shows; a
            // colour value of 0 means no colour span.
            if (r.color != 0) sb.setSpan(new ForegroundColorSpan(r.color | 0xFF000000), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The builder is copied into an immutable SpannableString for StaticLayout.
        return new SpannableString(sb);
    }

    /**
     * A single character in any of these code-point ranges marks the whole text as right-to-left.
     */
    private static boolean rtl(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 0x0590 && c <= 0x08FF) || (c >= 0xFB1D && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF)) return true;
        }
        return false;
    }

    /**
     * 1 gives centred text and 2 gives end alignment in the text's own direction; every other
     * value gives start alignment.
     */
    private static Layout.Alignment align(int a, boolean rtl) {
        if (a == 1) return Layout.Alignment.ALIGN_CENTER;
        if (a == 2) return rtl ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
        return Layout.Alignment.ALIGN_NORMAL;
    }

    /**
     * Line height is 1.12 × the font spacing, and padding is off so that getHeight() matches the
     * painted lines.
     */
    private static StaticLayout layout(CharSequence text, TextPaint tp, int widthPx, Layout.Alignment al, boolean rtl) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), tp, widthPx)
                .setAlignment(al)
                .setTextDirection(rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR)
                .setLineSpacing(0f, LINE_MULT)
                .setIncludePad(false)
                .build();
    }

    // ───── Picture ─────

    private Surface picture(Surface S, Result res, DocParse.Pic pic, float cw, float pageWpt, float pageHpt) throws IOException {
        Bitmap bm = null;
        // Undecodable data and any decoder error, out-of-memory included, both become null, so the
        // picture is skipped.
        try { bm = BitmapFactory.decodeByteArray(pic.data, 0, pic.data.length); }
        catch (Throwable ignored) { bm = null; }
        // A picture that cannot be decoded takes no space at all.
        if (bm == null) return S;
        try {
            // The declared width wins when present, capped at the content width; otherwise the
            // bitmap's pixels are read at 300 DPI, so 1200 px becomes 288 pt.
            float wPt = pic.wPt > 0 ? Math.min(pic.wPt, cw) : Math.min(cw, bm.getWidth() / PX);
            float ratioH = bm.getHeight() / (float) Math.max(1, bm.getWidth());
            // The height keeps the declared aspect ratio when both sizes exist, else the bitmap's;
            // 1200 × 800 px at 288 pt wide gives 192 pt.
            float hPt = pic.hPt > 0 && pic.wPt > 0 ? wPt * (pic.hPt / pic.wPt) : wPt * ratioH;
            float maxH = (S.bottom - S.top) / PX;
            // A picture taller than the body area is scaled down to exactly the body height, with
            // its width reduced in proportion.
            if (hPt > maxH) { wPt *= maxH / hPt; hPt = maxH; }
            int w = Math.max(1, Math.round(wPt * PX)), h = Math.max(1, Math.round(hPt * PX));
            // The 8 px gap below the picture counts toward the fit test.
            if (S.y + h + 8 > S.bottom && S.y > S.top) S = next(S, res);
            S.canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()),
                    new RectF(S.left, S.y, S.left + w, S.y + h), new Paint(Paint.FILTER_BITMAP_FLAG));
            // The cursor advances by the picture height plus that 8 px gap.
            S.y += h + 8;
        } finally {
            // The bitmap is recycled even if drawing throws.
            bm.recycle();
        }
        return S;
    }

    // ───── Table ─────
    private Surface table(Surface S, Result res, DocParse.Table t, float cw, float defPt, float pageWpt, float pageHpt) throws IOException {
        // At least one column is assumed, so a table without widths still gets one column.
        int cols = Math.max(1, t.colW.length);
        // لو مجموع عرض الأعمدة أكبر من عرض المنطقة نضغطه بمعامل واحد
        // من غير ما نكسر التناسب بين الأعمدة.
        float[] colW = new float[cols];
        float sum = 0;
        // A column without a positive width defaults to 60 pt.
        for (int i = 0; i < cols; i++) { colW[i] = i < t.colW.length && t.colW[i] > 0 ? t.colW[i] : 60f; sum += colW[i]; }
        // Columns of 100, 200 and 300 pt in a 450 pt area scale by 0.75 to 75, 150 and 225 pt;
        // tables that fit are never widened.
        float fit = (sum > cw && sum > 0) ? cw / sum : 1f;
        for (int i = 0; i < cols; i++) colW[i] *= fit;
        int rows = t.rows.size();
        // Cell padding is 3 pt on each side; rowH holds pixel heights.
        float cpad = 3f, rowH[] = new float[rows];

        // طول الصف (بكسل): حسب أطول خلية فيه.
        TextPaint tpMeas = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tpMeas.setColor(Color.BLACK);
        tpMeas.setTextSize(defPt * PX);
        for (int ri = 0; ri < rows; ri++) {
            float maxOut = 0;
            for (DocParse.Cell c : t.rows.get(ri)) {
                // A cont cell is covered by a merge, and its origin cell is measured instead.
                if (c.cont) continue;
                int c0 = c.col;
                float wPt = 0;
                // The cell width sums the spanned columns and stops at the last column.
                for (int k = c0; k < c0 + c.spanX && k < cols; k++) wPt += colW[k];
                // The line width is never less than 12 px, even for very narrow columns.
                int maxLine = Math.max(12, Math.round((wPt - 2 * cpad) * PX)); // cellpad = 3pt
                float tot = 0;
                for (DocParse.Para p : c.paras) {
                    SpannableString sp = spans(p, defPt);
                    // Empty paragraphs in cells take the same blank-line height as in para().
                    if (sp.length() == 0) { tot += defPt * 1.35f * PX; continue; }
                    StaticLayout lay = layout(sp, tpMeas, maxLine, align(p.align, rtl(sp)), rtl(sp));
                    tot += lay.getHeight();
                }
                // 25 px is added to each cell's text height; the row takes its tallest cell.
                maxOut = Math.max(maxOut, tot + 25f);
            }
            rowH[ri] = Math.max(maxOut, 54.166664f); // أقل ارتفاع للصف = 13pt
        }

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(1f);
        border.setColor(0xFF9A9A9A);

        for (int r0 = 0; r0 < rows; r0++) {
            DocParse.Cell[] row = t.rows.get(r0);
            // The row's tallest vertical merge decides how many following rows must fit on the
            // same page.
            int maxSpanY = 1;
            for (DocParse.Cell c : row) if (!c.cont) maxSpanY = Math.max(maxSpanY, c.spanY);

            float rowOut = rowH[r0];
            // For example, a cell spanning three rows adds the next two row heights, so the merge
            // is never split across pages.
            for (int k = 1; k < maxSpanY && (r0 + k) < rows; k++) rowOut += rowH[r0 + k];

            // لو الصف مش هيلحق في الصفحة، انقله لصفحة جديدة
            if (S.y + rowOut > S.bottom && S.y > S.top) {
                // The move happens only when the cursor is below the top, so a block that is
                // taller than a whole page is drawn anyway.
                S = next(S, res);
                // صفوف العناوين تتكرر فوق الصفحة الجديدة
                for (int hdr = 0; hdr < t.headerRows && hdr < r0; hdr++) {
                    // Only header rows before the current row are repeated, so a header row is
                    // never drawn twice in a row.
                    tableRow(S, t, hdr, colW, rowH, defPt, tpMeas, border, cpad);
                    S.y += rowH[hdr];
                }
            }
            tableRow(S, t, r0, colW, rowH, defPt, tpMeas, border, cpad);
            S.y += rowH[r0];
        }
        // An 8 px gap follows every table.
        S.y += 8;
        return S;
    }

    private void tableRow(Surface S, DocParse.Table t, int ri, float[] colW, float[] rowH, float defPt, TextPaint tpCell, Paint border, float cpad) {
        // Cells are drawn left to right from the content left edge, each at the sum of its spanned
        // column widths.
        float x = S.left;
        DocParse.Cell[] row = t.rows.get(ri);
        for (DocParse.Cell c : row) {
            int c0 = c.col;
            float wPt = 0;
            // Merged widths stop at the last column, the same way as in the measuring pass in
            // table().
            for (int k = c0; k < c0 + c.spanX && k < colW.length; k++) wPt += colW[k];
            float wPx = wPt * PX;
            float hPx = rowH[ri];
            // The height of a vertical merge sums the following row heights; rows past the end of
            // the table are ignored.
            for (int k = 1; k < c.spanY && (ri + k) < rowH.length; k++) hPx += rowH[ri + k];

            if (c.cont) { x += wPx; continue; } // الخلية دي دمج — الرسم مسؤول عنه خلية الأصل

            RectF rc = new RectF(x, S.y, x + wPx, S.y + hPx);
            // The border is stroked around the whole merged area, once from the origin cell.
            S.canvas.drawRect(rc, border);

            // محتوى الخلية
            float padPx = cpad * PX;
            // Text starts one padding below the top of the row and stacks paragraph by paragraph.
            float cy = S.y + padPx;
            for (DocParse.Para p : c.paras) {
                SpannableString sp = spans(p, defPt);
                if (sp.length() == 0) { cy += defPt * 1.35f * PX; continue; }
                int maxLine = Math.max(12, Math.round((wPt - 2 * cpad) * PX));
                StaticLayout lay = layout(sp, tpCell, maxLine, align(p.align, rtl(sp)), rtl(sp));
                S.canvas.save();
                // The clip confines text to the padded cell, so text taller than the measured
                // height cannot spill into the next row.
                S.canvas.clipRect(x + padPx, S.y, x + wPx - padPx, S.y + hPx);
                S.canvas.translate(x + padPx, cy);
                lay.draw(S.canvas);
                S.canvas.restore();
                cy += lay.getHeight();
            }
            x += wPx;
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  الشيتات — ملف Excel كامل بشيتاته
    // ════════════════════════════════════════════════════════════════

    public Result excel(DocParse.Book b, String pageSize) throws IOException {
        // Renders every sheet in turn into a single Result; pages appear in sheet order.
        Result res = new Result();
        // A title bar with the sheet name is drawn only when the workbook has more than one sheet.
        boolean multi = b.sheets.size() > 1;
        for (DocParse.Sheet s : b.sheets) sheet(s, res, pageSize, multi);
        // A page-overflow note from sheet() takes priority over the note from the book.
        if (b.note != null && res.note == null) res.note = b.note;
        // Throws when no sheet produced a page.
        if (res.files.isEmpty()) throw new IOException("الورقة طلعت فاضية");
        return res;
    }

    /**
     * Draws one sheet through the page plan, column band by column band, and saves each page as
     * soon as it is drawn.
     */
    private void sheet(DocParse.Sheet s, Result res, String pageSize, boolean titleBar) throws IOException {
        // خط اسم الشيت؛ مساحته بتتحسب بس لو الملف فيه أكتر من شيت (titleBar).
        TextPaint tpTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tpTitle.setColor(0xFF444444);
        // The title text is 9 pt, about 37.5 px.
        tpTitle.setTextSize(9f * PX);
        tpTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // The reserved title height is 1.6 × the title size in points, 14.4 pt, which matches the
        // amount sheetHead() moves the cursor.
        SheetPages.Plan plan = SheetPages.of(s, pageSize, titleBar ? tpTitle.getTextSize() / PX * 1.6f : 0f);
        // When the columns need several bands, the note tells the user how many pages wide the
        // sheet prints; it is kept only if no note was set already.
        if (plan.bands.size() > 1 && res.note == null)
            res.note = "الجدول أوسع من الورقة — هيطلع على " + plan.bands.size()
                    + " صفحات عرض عشان يبان بالحجم ده";

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(1f);
        border.setColor(0xFFBFBFBF);
        Paint headerFill = new Paint();
        headerFill.setColor(0xFFF2F2F2);
        // Without grid lines the border paint is null, and drawRow() then skips cell outlines.
        Paint grid = s.gridLines ? border : null;

        for (SheetPages.Band band : plan.bands) {
            // Cell text scales with the band's k but never drops below 5.5 pt; k = 0.5 would give
            // 4.75, raised to 5.5.
            float pts = Math.max(5.5f, 9.5f * band.k);
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(Color.BLACK);
            tp.setTextSize(pts * PX);

            // عرض الأعمدة المثبّتة + عرض نطاق الأعمدة في الصفحة
            float frozenW = plan.t0 >= 0 ? SheetPages.widthOf(s, plan.t0, plan.t1, band.k) : 0;
            // The row-number gutter is at least 14 pt wide, or 2.2 × the text size when that is
            // larger.
            float colLetW = s.headings ? Math.max(14f, 2.2f * pts) : 0f;
            float rowLetH = s.headings ? pts * 1.6f : 0f;
            float blockW = colLetW + frozenW + (plan.t0 >= 0 ? 5f : 0f)
                        + SheetPages.widthOf(s, band.c0, band.c1, band.k);
            // Horizontal centring shifts everything by half of the spare content width; a band
            // wider than the content is never shifted left.
            float startX = s.centerH ? Math.max(0, (plan.contentPt - blockW) / 2f) : 0;
            // Frozen columns start just right of the row-number gutter.
            float xFrozen = (plan.mLpt + startX + colLetW) * PX;
            // Body columns follow the frozen columns with a 5 pt gap when frozen columns exist.
            float xBody = (plan.mLpt + startX + colLetW + frozenW + (plan.t0 >= 0 ? 5f : 0f)) * PX;

            for (int[] pageRows : band.pages) {
                // Sheet pages use the plan's own margins; this.band is null here, so no body area
                // from a Word document is used.
                Surface S = surface(plan.wPt, plan.hPt, plan.mLpt, plan.mRpt, plan.mTpt, plan.mBpt);
                // The title bar, when present, moves the cursor down before any content.
                S = sheetHead(S, s, titleBar, tpTitle, plan.wPt, plan.hPt);

                // ارتفاع المحتوى (للتوسيط الرأسي)
                float bodyH = rowLetH * PX;
                // The block height counts the heading row, the repeated frozen rows and this
                // page's rows, all scaled by k.
                if (plan.h0 >= 0) for (int rr = plan.h0; rr <= plan.h1; rr++) bodyH += SheetPages.rowH(s, rr, band.k) * PX;
                for (int rr = pageRows[0]; rr <= pageRows[1]; rr++) bodyH += SheetPages.rowH(s, rr, band.k) * PX;
                float spare = S.bottom - S.top - bodyH;
                // Vertical centring moves the cursor down by half of the spare height; an overfull
                // page is not moved up.
                if (s.centerV) S.y += Math.round(Math.max(0, spare / 2f));

                // The heading letters are drawn at this y, above the row that the cursor has
                // already skipped.
                float pageStartY = S.y;
                // شريط العناوين
                if (s.headings) {
                    // The cursor skips the heading row before the letters are drawn into it.
                    S.y += Math.round(rowLetH * PX);
                    sheetLetters(S, s, tp, band.k, band, plan, xFrozen, xBody, pageStartY, colLetW, rowLetH);
                }
                // الصفوف المثبّتة
                if (plan.h0 >= 0) for (int rr = plan.h0; rr <= plan.h1; rr++) {
                    // Frozen rows repeat at the top of every page, drawn in both the frozen and
                    // the body columns.
                    if (plan.t0 >= 0) drawRow(S, s, rr, plan.t0, plan.t1, band.k, tp, tpTitle, grid, headerFill, 2.5f, pts, xFrozen);
                    drawRow(S, s, rr, band.c0, band.c1, band.k, tp, tpTitle, grid, headerFill, 2.5f, pts, xBody);
                    S.y += SheetPages.rowH(s, rr, band.k) * PX;
                }
                // The top of the non-frozen rows becomes the origin for the floating pictures.
                float bodyTop = S.y;
                for (int rr = pageRows[0]; rr <= pageRows[1]; rr++) {
                    float ry = S.y;
                    if (plan.t0 >= 0) drawRow(S, s, rr, plan.t0, plan.t1, band.k, tp, tpTitle, grid, headerFill, 2.5f, pts, xFrozen);
                    drawRow(S, s, rr, band.c0, band.c1, band.k, tp, tpTitle, grid, headerFill, 2.5f, pts, xBody);
                    S.y += SheetPages.rowH(s, rr, band.k) * PX;
                    // The row number is drawn after the row so that the row's bottom edge is
                    // known.
                    if (s.headings) sheetRowNo(S, tp, rr, xFrozen, ry, S.y, colLetW);
                }
                // Pictures are drawn last, over the cells.
                drawPics(S, s, band, pageRows, bodyTop, band.k, xBody);
                keep(S, res);   // ← تفريغ صفحة الإكسل للقرص فوراً
            }
        }
    }

    /** شريط أسماء الأعمدة (A, B, C…) زي Excel */
    private void sheetLetters(Surface S, DocParse.Sheet s, TextPaint tp, float k, SheetPages.Band band, SheetPages.Plan plan, float xFrozen, float xBody, float y, float colLetW, float rowLetH) {
        // Letters are drawn with their x at the column midpoint and their baseline at 75% of the
        // heading row height.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(0xFFBFBFBF);
        S.canvas.save();
        // Clipped to the content area so that wide letter bands never draw into the margins.
        S.canvas.clipRect(S.left, S.top, S.right, S.bottom);
        float x = xFrozen;
        // Frozen columns get their letters first, starting at xFrozen.
        if (plan.t0 >= 0) for (int c = plan.t0; c <= plan.t1; c++) {
            float wp = s.colWpt[c] * k;
            // colName() gives the spreadsheet-style letters for the zero-based column index.
            S.canvas.drawText(colName(c), x + wp * PX / 2f, y + rowLetH * PX * 0.75f, tp);
            x += wp * PX;
        }
        x = xBody;
        // The loop also stops at the sheet's column count, in case the band end lies past it.
        for (int c = band.c0; c <= band.c1 && c < s.cols; c++) {
            float wp = s.colWpt[c] * k;
            S.canvas.drawText(colName(c), x + wp * PX / 2f, y + rowLetH * PX * 0.75f, tp);
            x += wp * PX;
        }
        // A single line under the heading row spans the full content width.
        S.canvas.drawLine(S.left, y + rowLetH * PX, S.right, y + rowLetH * PX, p);
        S.canvas.restore();
    }

    private void sheetRowNo(Surface S, TextPaint tp, int rr, float xFrozen, float rowY, float rowBot, float colLetW) {
        S.canvas.save();
        S.canvas.clipRect(S.left, S.top, S.right, S.bottom);
        // Row numbers are shown one-based, so row index 0 is labelled 1.
        String n = String.valueOf(rr + 1);
        // The number is placed in the gutter left of xFrozen, and its baseline is capped for tall
        // rows.
        S.canvas.drawText(n,
                xFrozen - colLetW * PX * 0.7f, rowY + Math.min(rowBot - rowY, 45.833332f) * 0.9f, tp);
        S.canvas.restore();
    }

    /**
     * Converts a zero-based column index to bijective base-26 letters.
     */
    private static String colName(int c) {
        StringBuilder sb = new StringBuilder();
        int n = c;
        // For example, 0 gives A; 26 gives A, then n = 0 gives another A, so AA; 27 gives AB.
        while (n >= 0) { sb.insert(0, (char) ('A' + (n % 26))); n = n / 26 - 1; }
        return sb.toString();
    }

    /** رسم الصور العائمة بإحداثياتها الأصلية في الشيت. */
    private void drawPics(Surface S, DocParse.Sheet s, SheetPages.Band band, int[] pageRows, float bodyTop, float k, float xBody) {
        if (s.pics.isEmpty()) return;
        // أصل الإحداثيات: أول عمود وأول صف في الصفحة الحالية
        float ox = xBody - SheetPages.colOff(s, band.c0) * k * PX;
        // The y origin likewise subtracts the offset of this page's first row.
        float oy = bodyTop - SheetPages.rowOff(s, pageRows[0]) * k * PX;
        for (DocParse.SheetPic pic : s.pics) {
            // Picture position and size are scaled by the band's k, exactly like the cells.
            float x = ox + pic.xPt * k * PX, y = oy + pic.yPt * k * PX;
            float w = pic.wPt * k * PX, h = pic.hPt * k * PX;
            // تخطّى الصور اللي برّه مساحة الصفحة
            if (x + w <= S.left || x >= S.right || y + h <= S.top || y >= S.bottom) continue;
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeByteArray(pic.data, 0, pic.data.length);
                // An undecodable picture is skipped, and decoder errors are swallowed by the catch
                // below.
                if (bmp == null) continue;
                S.canvas.save();
                S.canvas.clipRect(S.left, S.top, S.right, S.bottom);
                S.canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                        new RectF(x, y, x + w, y + h), new Paint(Paint.FILTER_BITMAP_FLAG));
                S.canvas.restore();
            } catch (Throwable ignored) {
            } finally {
                // Recycled in every case, including when drawing throws.
                if (bmp != null) bmp.recycle();
            }
        }
    }

    /** رسم صف شيت واحد */
    private void drawRow(Surface S, DocParse.Sheet s, int r, int c0, int c1,
                         float k, TextPaint tp, TextPaint tpBold, Paint border, Paint headerFill,
                         float cpad, float defPt, float x0) {
        // Reversed ranges and rows outside the sheet draw nothing.
        if (c0 > c1 || c0 < 0 || r < 0 || r >= s.rows) return;
        float x = x0;
        for (int c = c0; c <= c1 && c < s.cols; ) {
            // خلية الأصل (لو الخلية cont)
            int oc = c;
            while (oc > c0 && s.cont[r][oc]) oc--;
            // A cont cell is traced back to its merge origin, but never past c0, so a merge that
            // starts before the band is drawn from c0.
            int sx = Math.max(1, s.spanX[r][oc]), sy = Math.max(1, s.spanY[r][oc]);
            // The merge is clipped at the band's last column, and the walk continues after it. A
            // cell under a vertical merge, or in a merge cut by the band start, walks back to a
            // cell whose span ends before it, so the walk always moves on by at least this column.
            int end = Math.max(c, Math.min(oc + sx - 1, c1));
            float wPt = 0;
            // The width counts only from the current column, so a merge cut by the band start
            // covers just its visible part.
            for (int k2 = c; k2 <= end; k2++) wPt += s.colWpt[k2] * k;
            float hPt = 0;
            // The height of a vertical merge sums the rows it spans, stopping at the end of the
            // sheet.
            for (int rr = r; rr < r + sy && rr < s.rows; rr++) hPt += SheetPages.rowH(s, rr, k);
            float wPx = wPt * PX, hPx = hPt * PX;

            if (oc == c) { // الإطار والنص بيترسموا من خلية الأصل بس
                RectF rc = new RectF(x, S.y, x + wPx, S.y + hPx);
                if (border != null) S.canvas.drawRect(rc, border);
                String txt = s.text[r][oc];
                if (txt != null && txt.length() > 0) {
                    boolean bold = s.bold[r][oc];
                    // Bold cells get a shaded fill and are drawn with a copy of the bold title
                    // paint at the cell text size.
                    if (bold) S.canvas.drawRect(rc, headerFill);
                    TextPaint tpx = bold ? new TextPaint(tpBold) : tp;
                    if (bold) { tpx.setColor(Color.BLACK); tpx.setTextSize(defPt * PX); }
                    boolean rtl = rtl(txt);
                    // Numbers and right-to-left text are aligned to the opposite edge of the cell.
                    boolean num = isNumber(txt);
                    int maxLine = Math.max(10, Math.round(wPx - 2 * cpad * PX));
                    StaticLayout lay = layout(txt, tpx, maxLine,
                            num || rtl ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, rtl);
                    // Text is centred vertically in the cell; text taller than the cell starts at
                    // its top.
                    float ty = S.y + Math.max(0, (hPx - lay.getHeight()) / 2f);
                    S.canvas.save();
                    // The clip keeps the text inside the padded cell edges.
                    S.canvas.clipRect(x + cpad * PX, S.y, x + wPx - cpad * PX, S.y + hPx);
                    S.canvas.translate(x + cpad * PX, ty);
                    lay.draw(S.canvas);
                    S.canvas.restore();
                }
            }
            x += wPx;
            // The loop jumps past the whole merged range so that its cells are not visited again.
            c = end + 1;
        }
    }

    /** رأس الشيت — اسمه لما الملف فيه أكتر من شيت. */
    private Surface sheetHead(Surface S, DocParse.Sheet s, boolean titleBar, TextPaint tp, float pageWpt, float pageHpt) {
        // Without a title bar the cursor stays where it is.
        if (!titleBar) return S;
        String mark = s.name == null ? "" : s.name;
        // The name ends at the right content edge.
        S.canvas.drawText(mark, S.right - tp.measureText(mark), S.y + tp.getTextSize(), tp);
        // The cursor moves by the same 1.6 × text size that sheet() reserved in the plan.
        S.y += tp.getTextSize() * 1.6f;
        return S;
    }

    /**
     * A loose numeric test: the first character is a digit, sign or dot, and the rest are digits
     * or common number, date and time separators.
     */
    private static boolean isNumber(String s) {
        if (s == null || s.isEmpty()) return false;
        char c0 = s.charAt(0);
        // Text starting with a letter is never treated as a number.
        if (!(Character.isDigit(c0) || c0 == '-' || c0 == '+' || c0 == '.')) return false;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isDigit(c) || c == '.' || c == ',' || c == '%'
                    || c == ':' || c == '/' || c == '-' || c == ' ')) return false;
        }
        // A lone "-" or "+" also passes, because the loop has nothing left to reject.
        return true;
    }
}
