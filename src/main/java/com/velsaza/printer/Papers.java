/*
 * Holds the paper-size table keyed by the names in ORDER: size in millimetres, size in points, a
 * row width in bytes by dpi, a numeric type code and a display label. Unknown names fall back to
 * A4 in mm and typeCode.
 */
package com.velsaza.printer;

/** مواصفات الأحجام (مللي + نقاط). */
public final class Papers {
    private Papers() {}

    /**
     * PHOTO5X7 has no entry of its own in bandBytes or typeCode, so it takes their fallbacks.
     */
    public static final String[] ORDER = {"A6","A5","A4","A3","B5","B4","LETTER","LEGAL","PHOTO4X6","PHOTO5X7"};

    /** الحجم بالملليمتر [عرض، ارتفاع] */
    public static double[] mm(String s) {
        if ("A6".equals(s)) return new double[]{105, 148};
        if ("A5".equals(s)) return new double[]{148, 210};
        if ("A3".equals(s)) return new double[]{297, 420};
        if ("B5".equals(s)) return new double[]{176, 250};
        if ("B4".equals(s)) return new double[]{250, 353};
        if ("LETTER".equals(s)) return new double[]{215.9, 279.4};
        if ("LEGAL".equals(s)) return new double[]{215.9, 355.6};
        if ("PHOTO4X6".equals(s)) return new double[]{102, 152};
        if ("PHOTO5X7".equals(s)) return new double[]{130, 180};
        // Any unlisted or null name gets A4's size.
        return new double[]{210, 297}; // A4
    }

    /** 1 نقطة = 1/72 بوصة = 25.4/72 مم */
    public static double[] pts(String s) {
        double[] m = mm(s);
        // A4: 210 × 72 / 25.4 ≈ 595.3 and 297 × 72 / 25.4 ≈ 841.9 points.
        return new double[]{ m[0] * 72.0 / 25.4, m[1] * 72.0 / 25.4 };
    }

    /**
     * عرض الصف بالبايت حسب حجم الورق والدقة (قيم أعلى من 1200 dpi وطالع).
     * الأحجام اللي مش في القايمة بتتحسب من العرض ناقص 4 مم.
     */
    public static int bandBytes(String s, int dpi) {
        // There are only two tiers: any dpi below 1200 gets the lower value, so A4 gives 608 at
        // both 300 and 600.
        boolean highRes = dpi >= Spl3.DPI_HIGH;
        if ("LETTER".equals(s)) return highRes ? 1248 : 640;
        if ("LEGAL".equals(s)) return highRes ? 1248 : 640;
        if ("A4".equals(s)) return highRes ? 1216 : 608;
        if ("A3".equals(s)) return highRes ? 1728 : 864;
        if ("B4".equals(s)) return highRes ? 1472 : 736;
        if ("B5".equals(s)) return highRes ? 1056 : 544;
        if ("A5".equals(s)) return highRes ? 832 : 416;
        if ("A6".equals(s)) return highRes ? 576 : 288;
        if ("PHOTO4X6".equals(s)) return highRes ? 576 : 288;
        // Fallback: PHOTO5X7 at 600 dpi gives (130 − 4) × 600 / 25.4 ≈ 2976 px, and (2976 + 7) / 8
        // = 372 bytes, with a floor of 64.
        int wPx = (int) Math.round((mm(s)[0] - 4) * dpi / 25.4);
        return Math.max(64, (wPx + 7) / 8);
    }

    /** نفس الحساب عند 600 dpi. */
    public static int bandBytes(String s) { return bandBytes(s, Spl3.DPI_NORMAL); }

    /** رقم نوع الورق */
    public static int typeCode(String s) {
        if ("LETTER".equals(s)) return 0;
        if ("LEGAL".equals(s)) return 1;
        if ("A3".equals(s)) return 5;
        if ("B4".equals(s)) return 10;
        if ("B5".equals(s)) return 11;
        if ("A5".equals(s)) return 16;
        if ("A6".equals(s)) return 17;
        if ("PHOTO4X6".equals(s)) return 14;
        // PHOTO5X7 and unknown names also get 2.
        return 2; // A4 وباقي الأحجام
    }

    /** تسمية مختصرة للعرض */
    public static String label(String s) {
        if ("LETTER".equals(s)) return "Letter";
        if ("LEGAL".equals(s)) return "Legal";
        if ("PHOTO4X6".equals(s)) return "10x15";
        if ("PHOTO5X7".equals(s)) return "13x18";
        // Names without a special label, such as "A4", are returned unchanged.
        return s;
    }
}
