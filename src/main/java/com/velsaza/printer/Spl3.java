/*
 * Writes a Samsung SPL3/QPDL print job to a byte stream. The order is startJob (UEL plus a PJL
 * header that ends by entering QPDL), then for each page startPage (a 17-byte parameter block),
 * its bands, and endPage (copy count), and finally endJob. Each band is BAND_ROWS rows: packBand
 * turns it from row order into column order, and writeBand compresses it with compress0x11, puts
 * DSIG in front and adds a size header and a byte-sum checksum. compress0x11 first picks 64 likely
 * back-offsets from samples of the data, then encodes matches against those offsets and raw runs.
 * Paper codes and band sizes come from Papers.
 */
package com.velsaza.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Spl3 — مترجم Samsung SPL3 (QPDL): هيدر PJL، باراميترات كل صفحة، وباندات 128 سطر
 * مضغوطة بضغط 0x11 (LZ77).
 */
public final class Spl3 {

    /**
     * UEL is written at the very start and the very end of the job, around the PJL and QPDL
     * content.
     */
    private static final byte[] UEL = {0x1B,0x25,0x2D,0x31,0x32,0x33,0x34,0x35,0x58};
    /**
     * These four bytes go in front of every compressed band and count toward that band's size
     * field and checksum.
     */
    private static final byte[] DSIG = {(byte)0xEF,(byte)0xCD,(byte)0xAB,9};
    /**
     * This value is set as the high bit of a match token's first byte, which marks it as a match
     * and not a raw run; it is also a field in the band header.
     */
    private static final int FLAG = 128;
    /**
     * bestOccurs samples every SAMPLE-th byte and compares it with the SAMPLE-1 bytes before it,
     * so candidate offsets run from 1 to SAMPLE-1.
     */
    private static final int SAMPLE = 2048;
    /**
     * A match stores its table index in 6 bits (j & 63), so the table cannot hold more than 64
     * offsets.
     */
    private static final int TABLE = 64;
    /**
     * A match must be longer than MIN_COMP, so at least 3 bytes, and is stored as length minus 3.
     */
    private static final int MIN_COMP = 2;
    /**
     * The longest match is 514 bytes; stored as 511, it needs 9 bits, split as 7 bits in the first
     * token byte and 2 in the second.
     */
    private static final int MAX_COMP = MIN_COMP + 512;
    /**
     * A raw run's length is kept as size-1 in one byte; this value also caps the raw prefix that
     * follows the offset table.
     */
    private static final int MAX_RAW = 128;
    public static final int BAND_ROWS = 128;

    private Spl3() {}

    public static int paperType(String paper) { return Papers.typeCode(paper); }
    public static int bandBytes(String paper, int dpi) { return Papers.bandBytes(paper, dpi); }
    /**
     * Without a dpi argument, the band size is computed for 600 dpi.
     */
    public static int bandBytes(String paper) { return Papers.bandBytes(paper, DPI_NORMAL); }
    /** الحجم بالـgrid بتاع 300 دبي: القيمة × 300 / 72، بالتقريب لفوق */
    public static int grid(double pt) { return (int) Math.ceil(pt * 300.0 / 72.0); }

    public static final int DPI_HIGH = 1200;
    public static final int DPI_NORMAL = 600;
    /**
     * topMarginPx returns this margin below DPI_HIGH and 209 at DPI_HIGH or above.
     */
    public static final int TOP_MARGIN_PX = 105;

    /** الهامش العلوي بالبكسل حسب الدقة */
    public static int topMarginPx(int dpi) { return dpi >= DPI_HIGH ? 209 : TOP_MARGIN_PX; }

    /**
     * Economode is off and no paper-source line is written.
     */
    public static void startJob(OutputStream os, String jobName, boolean duplex) throws IOException {
        startJob(os, jobName, duplex, false);
    }

    /** مع وضع توفير الحبر (ECONOMODE). */
    public static void startJob(OutputStream os, String jobName, boolean duplex, boolean econo)
            throws IOException {
        startJob(os, jobName, duplex, econo, "");
    }

    /** + مصدر الورق (AUTO أو MANUAL أو TRAY1-6)؛ أي قيمة تانية سطر المصدر مش بيتكتب. */
    public static void startJob(OutputStream os, String jobName, boolean duplex, boolean econo,
                                String source) throws IOException {
        StringBuilder s = new StringBuilder();
        // clean turns non-printable and non-ASCII characters into underscores and cuts the name to
        // 60 characters.
        s.append("@PJL SET JOBNAME=\"").append(clean(jobName)).append("\"\r\n");
        s.append("@PJL DEFAULT POWERSAVE=ON\r\n@PJL DEFAULT POWERSAVETIME=5\r\n");
        s.append("@PJL SET JAMRECOVERY=OFF\r\n");
        s.append("@PJL SET DUPLEX=").append(duplex ? "ON" : "OFF").append("\r\n");
        // The binding line is written only for duplex jobs.
        if (duplex) s.append("@PJL SET BINDING=LONGEDGE\r\n");
        s.append("@PJL SET ECONOMODE=").append(econo ? "ON" : "OFF").append("\r\n");
        // Null or any value other than AUTO, MANUAL or TRAY1-TRAY6 becomes empty, and then the
        // SOURCE line is left out.
        String src = cleanSource(source);
        if (src.length() > 0) {
            s.append("@PJL SET SOURCE=").append(src).append("\r\n");
        }
        s.append("@PJL SET PAPERTYPE=OFF\r\n");
        s.append("@PJL SET ALTITUDE=LOW\r\n");
        s.append("@PJL SET DENSITY=3\r\n");
        s.append("@PJL SET RET=NORMAL\r\n");
        s.append("@PJL ENTER LANGUAGE = QPDL\r\n");
        // UEL comes before the PJL text; the text is encoded as ISO-8859-1, one byte per
        // character.
        os.write(UEL);
        os.write(s.toString().getBytes("ISO-8859-1"));
    }

    /** مصدر الورق المقبول: AUTO أو MANUAL أو TRAY1 لـTRAY6 (بعد trim وتكبير الحروف)،
     *  وأي حاجة تانية بترجع نص فاضي. */
    public static String cleanSource(String s) {
        if (s == null) return "";
        s = s.trim().toUpperCase();
        if (s.equals("AUTO") || s.equals("MANUAL")) return s;
        if (s.matches("TRAY[1-6]")) return s;
        return "";
    }

    /** بداية صفحة: هيدر 17 بايت بباراميترات الصفحة */
    public static void startPage(OutputStream os, String paper, double wPt, double hPt, int copies)
            throws IOException { startPage(os, paper, wPt, hPt, copies, DPI_NORMAL); }

    public static void startPage(OutputStream os, String paper, double wPt, double hPt, int copies,
                                 int dpi) throws IOException {
        // Copies are clamped to 1..99, so the high copy byte written below is always 0.
        copies = Math.max(1, Math.min(99, copies));
        int widthPx = grid(wPt);
        int heightPx = grid(hPt);
        // الدقة / 100: 6 = 600 دبي، 12 = 1200
        int res = dpi / 100;
        // The block holds 0, resolution, copies high and low, paper code, width high and low,
        // height high and low in 300-dpi grid units, fixed bytes, then the resolution again. For
        // example, wPt=210 gives widthPx 875, written as 3 and 107.
        int[] v = {0, res, copies >> 8, copies, paperType(paper),
                widthPx >> 8, widthPx, heightPx >> 8, heightPx,
                1, 0, 1, 0, 0,
                3,
                1,
                res};
        byte[] b = new byte[v.length];
        // The byte cast keeps only the low 8 bits, which is why each high part was shifted down
        // first.
        for (int i = 0; i < b.length; i++) b[i] = (byte) v[i];
        os.write(b);
    }

    /** نهاية صفحة بعدد النسخ */
    public static void endPage(OutputStream os, int copies) throws IOException {
        copies = Math.max(1, Math.min(99, copies));
        // This uses the same 1..99 clamp as startPage; the marker 0x01 is followed by the copy
        // count in big-endian order.
        os.write(new byte[]{0x01, (byte)(copies >> 8), (byte) copies});
    }

    /** نهاية المهمة: بايت 9 ثم UEL */
    public static void endJob(OutputStream os) throws IOException {
        os.write(9);
        os.write(UEL);
    }

    /**
     * باند 128 سطر × rowBytes من بيانات مرتبة سطر بسطر
     * → ترتيب عمودي: offset = color*128 + row. السطور الناقصة بتتحشي بـ0xFF.
     */
    public static byte[] packBand(byte[] bandPixels, int rowBytes, int rows) {
        // The output is column-major: all BAND_ROWS rows of byte column 0, then column 1, and so
        // on. For example, with rowBytes=2, row 1, column 1 lands at 1*128+1 = 129.
        byte[] d = new byte[rowBytes * BAND_ROWS];
        // Rows past BAND_ROWS are ignored; bandPixels must hold at least r*rowBytes bytes.
        int r = Math.min(rows, BAND_ROWS);
        for (int y = 0; y < r; y++) {
            int base = y * rowBytes;
            for (int c = 0; c < rowBytes; c++) {
                d[c * BAND_ROWS + y] = bandPixels[base + c];
            }
        }
        // The result is always a full band. For example, rows=100 fills rows 100..127 of every
        // column with 0xFF.
        if (r < BAND_ROWS) { // حشو بـ0xFF
            for (int c = 0; c < rowBytes; c++)
                for (int y = r; y < BAND_ROWS; y++) d[c * BAND_ROWS + y] = (byte) 0xFF;
        }
        return d;
    }

    /**
     * باند واحدة (بيانات مرتبة عمودياً 128×rowBytes) → رسالة 0x0C:
     * هيدر 11 بايت (فيه حجم البيانات المضغوطة + 8) + DSIG + البيانات المضغوطة
     * + checksum 4 بايت (مجموع بايتات DSIG والبيانات المضغوطة)
     */
    public static void writeBand(OutputStream os, int bandNo, int bandWidth, byte[] bandData) throws IOException {
        byte[] comp = compress0x11(bandData);
        byte[] data = new byte[DSIG.length + comp.length];
        System.arraycopy(DSIG, 0, data, 0, DSIG.length);
        System.arraycopy(comp, 0, data, DSIG.length, comp.length);

        // compSize equals 4 DSIG bytes plus the compressed bytes plus the 4 checksum bytes.
        int compSize = comp.length + 8;
        // The message is 11 header bytes, then the payload, then the 4-byte checksum, hence 15
        // plus data.length.
        byte[] msg = new byte[15 + data.length];
        int p = 0;
        msg[p++] = 0x0C;
        // bandNo must fit in one byte and bandWidth in two bytes, high byte first.
        msg[p++] = (byte) bandNo;
        msg[p++] = (byte)(bandWidth >> 8);
        msg[p++] = (byte) bandWidth;
        msg[p++] = 0;
        msg[p++] = (byte) FLAG;
        msg[p++] = 0x11; // نوع الضغط
        msg[p++] = (byte)(compSize >> 24);
        msg[p++] = (byte)(compSize >> 16);
        msg[p++] = (byte)(compSize >> 8);
        msg[p++] = (byte) compSize;
        System.arraycopy(data, 0, msg, p, data.length);
        p += data.length;
        long sum = 0;
        // The checksum is the unsigned sum of the DSIG and compressed bytes, written big-endian in
        // four bytes; bits above 32 are dropped.
        for (byte b : data) sum += b & 0xFF;
        msg[p++] = (byte)(sum >> 24);
        msg[p++] = (byte)(sum >> 16);
        msg[p++] = (byte)(sum >> 8);
        msg[p] = (byte) sum;
        os.write(msg);
    }

    /**
     * ضغط SPL3 0x11 (LZ77).
     * الترويسة: عدد البايتات الخام الأولى (2 بايت) + صفرين، بعدها جدول TABLE إزاحة
     * (2 بايت لكل واحدة)، بعدها البايتات الأولى خام، ثم الباقي مضغوط.
     */
    public static byte[] compress0x11(byte[] input) {
        // The offset table is derived from this same input, so every band gets its own table.
        return compressLz(input, bestOccurs(input));
    }

    /** عيّنة كل SAMPLE بايت: بتعدّ تكرار كل مسافة قبلها، وترجع أكتر TABLE مسافة (+1) */
    private static int[] bestOccurs(byte[] in) {
        // count[x-1] counts how often the byte x positions back equals the sampled byte.
        int[] count = new int[SAMPLE];
        // If the input is no longer than SAMPLE, nothing is counted, and the sort below leaves
        // offsets 1..64 in order.
        for (int i = SAMPLE; i < in.length; i += SAMPLE) {
            int c = in[i];
            for (int x = 1; x < SAMPLE; x++)
                if (in[i - x] == c) count[x - 1]++;
        }
        Integer[] order = new Integer[SAMPLE];
        for (int i = 0; i < SAMPLE; i++) order[i] = i;
        // The sort puts higher counts first and breaks ties by the smaller offset, so a given
        // input always gives the same table.
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                if (count[a] != count[b]) return count[b] - count[a];
                return a - b;
            }
        });
        int[] out = new int[TABLE];
        boolean hasOne = false;
        for (int i = 0; i < TABLE; i++) {
            out[i] = order[i] + 1; // offset = index + 1
            if (out[i] == 1) hasOne = true;
        }
        // The forced offset 1 replaces the least frequent entry.
        if (!hasOne) out[TABLE - 1] = 1; // الإزاحة 1 لازم تكون في الجدول
        return out;
    }

    /** الضغط نفسه: مطابقات من جدول الإزاحات، والباقي دفعات خام لحد MAX_RAW بايت */
    private static byte[] compressLz(byte[] in, int[] occurs) {
        // The buffer holds the input plus half again plus 4096; the checks before each write stop
        // output near the end.
        byte[] out = new byte[(in.length >> 1) + in.length + 4096];
        // The first 4 bytes are kept for the raw-prefix length, which is filled in after the
        // table.
        int o = 4;
        int maxOcc = 0;
        for (int i = 0; i < TABLE; i++) {
            out[o++] = (byte)(occurs[i] & 255);
            out[o++] = (byte)(occurs[i] >> 8);
            if (occurs[i] > maxOcc) maxOcc = occurs[i];
        }
        // The raw prefix is as long as the largest offset, capped at MAX_RAW. For example, a
        // largest offset of 300 copies 128 leading bytes unencoded.
        if (maxOcc > MAX_RAW) maxOcc = MAX_RAW;
        // The prefix length is stored low byte first, unlike the big-endian band header.
        out[0] = (byte)(maxOcc & 255); out[1] = (byte)(maxOcc >> 8);
        out[2] = 0; out[3] = 0;
        int i = 0;
        while (i < maxOcc && i < in.length) out[o++] = in[i++];

        int last = 0, size = 0;
        while (true) {
            int curMax = Math.min(in.length - i, MAX_COMP);
            // At the end of input, an open raw run is closed by storing its length minus one.
            if (curMax == 0) { if (size != 0) out[last] = (byte)(size - 1); break; }
            if (curMax >= MIN_COMP) {
                if (o + 2 >= out.length) { o += 2; break; }
                // أطول مطابقة من جدول الإزاحات
                int m = 0, j = 0;
                for (int k = 0; k < TABLE; k++) {
                    // Offsets that would reach before the start of the input are skipped.
                    if (occurs[k] > i) continue;
                    int cc = 0;
                    while (cc < curMax && in[i + cc] == in[i - occurs[k] + cc]) cc++;
                    if (cc > m) { j = k; m = cc; }
                }
                // Matches of 3 bytes or more become tokens; shorter ones fall through to raw
                // output.
                if (m > MIN_COMP) {
                    // For example, m=10 at table index j=5 stores 7: the first byte is 7|128 =
                    // 135, and the second is ((7>>1)&192)|5 = 5.
                    i += m; m -= (MIN_COMP + 1);
                    out[o++] = (byte)((m & 127) | FLAG);
                    out[o++] = (byte)(((m >> 1) & 192) | (j & 63));
                    // An open raw run is closed before the match token by setting its reserved
                    // length byte to size-1.
                    if (size != 0) { size--; out[last] = (byte)size; }
                    size = 0;
                    continue;
                }
            }
            if (size == 0) {
                if (o + 2 >= out.length) { o += 2; break; }
                // A new raw run reserves one length byte at last and fills it in when the run
                // closes.
                last = o; o++; size = 1;
            } else if (++size == MAX_RAW) { out[last] = (byte)(size - 1); size = 0; }
            out[o++] = in[i++];
        }
        // The array is trimmed to the bytes written; if a capacity check pushed o past the end,
        // the whole buffer is returned.
        return Arrays.copyOf(out, Math.min(o, out.length));
    }

    /** اسم المهمة للـPJL: 60 حرف بحد أقصى، وأي حرف برّه ASCII الظاهر بيبقى _ */
    private static String clean(String name) {
        if (name == null) return "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < name.length() && s.length() < 60; i++) {
            char c = name.charAt(i);
            s.append(c < 0x21 || c >= 0x7F ? '_' : c);
        }
        return s.toString();
    }
}
