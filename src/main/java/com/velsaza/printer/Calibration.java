package com.velsaza.printer;

/** Parses a printer's IEEE-1284 device-ID and decides the printer language
 *  (SPL3, dialog or unknown). Pure text/parsing logic, no Android types. */
public final class Calibration {

    public static final String LANG_SPL3 = "spl3";
    public static final String LANG_DIALOG = "dialog";
    public static final String LANG_UNKNOWN = "unknown";

    private Calibration() {}

    /** A parsed IEEE-1284 device-ID string. All fields optional; missing ones are "". */
    public static final class Id {
        public String raw = "";
        public String mfg = "";
        public String cmd = "";
        public String mdl = "";
        public String cid = "";
        public String mode = "";
        public String serial = "";

        public boolean known() {
            return raw.length() > 0;
        }

        /** True if the CMD field contains the given language alias (case-insensitive). */
        public boolean speaks(String alias) {
            return cmd.toUpperCase().contains(alias.toUpperCase());
        }
    }

    /** Parse a raw IEEE-1284 device-ID string of "KEY:value;" pairs.
     *  Anything before an "MFG:" marker is dropped. */
    public static Id parse(String raw) {
        Id id = new Id();
        if (raw == null) return id;
        String txt = raw.trim();
        int mfgIdx = txt.indexOf("MFG:");
        if (mfgIdx > 0) txt = txt.substring(mfgIdx);
        id.raw = txt;
        for (String part : txt.split(";")) {
            int colon = part.indexOf(':');
            if (colon < 0) continue;
            String key = part.substring(0, colon).trim().toUpperCase();
            String val = part.substring(colon + 1).trim();
            if (key.equals("MFG")) id.mfg = val;
            else if (key.equals("CMD")) id.cmd = val;
            else if (key.equals("MDL")) id.mdl = val;
            else if (key.equals("CID")) id.cid = val;
            else if (key.equals("MODE")) id.mode = val;
            else if (key.equals("SN")) id.serial = val;
        }
        return id;
    }

    /** Decide the printer language from a parsed device-ID: unknown if nothing
     *  was read, SPL3 if the CMD field lists SPL, dialog otherwise. */
    public static String choose(Id id) {
        if (!id.known()) return LANG_UNKNOWN;
        if (id.speaks("SPL")) return LANG_SPL3;
        return LANG_DIALOG;
    }

    /** Plain Arabic status line for the popup, naming the printer language. */
    public static String line(Id id, String lang) {
        if (LANG_SPL3.equals(lang)) {
            return "قريت وصف الطابعة نفسها قبل ما أبعت أي ورق — بتتكلم لغتها الأصلية وهطبع بيها على طول.";
        } else if (LANG_DIALOG.equals(lang)) {
            return "قريت وصف الطابعة: بتتكلم لغة لسه مش مدعومة عندي، فهفتحلك شاشة الطباعة بتاعة الأندرويد.";
        }
        return "مش قادر أقرا وصف الطابعة — افصل الكابل ووصّله تاني، ولو فضلت كده قول لي.";
    }

    /** Cache key for a device's calibration, built from its ids and model. */
    public static String key(int vendorId, int productId, Id id) {
        return "cal:" + vendorId + ":" + productId + ":" + (id.mdl.length() > 0 ? id.mdl : "?");
    }
}
