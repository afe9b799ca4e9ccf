/*
 * Encodes IPP requests and decodes replies as raw bytes, without sending anything itself. printJob
 * and getPrinterAttributes write the same header through Buf: version 2.0, the operation code and
 * request id 1, then an operation group led by charset and language, closed by the 0x03 end tag.
 * Replies are read with status and statusText for the outcome and attrs for a flat name-to-value
 * map, while uris and pathOf give candidate printer URIs and the path to post to.
 */
package com.velsaza.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** IPP, the printing protocol of AirPrint printers. Builds and parses the
 *  binary wire format by hand.
 *
 *  Wire: header (version, opcode|id) + groups of attributes + 0x03 end + doc data. */
public final class Ipp {

    public static final int OP_PRINT_JOB = 0x0002;
    public static final int OP_GET_PRINTER_ATTRIBUTES = 0x000b;

    private Ipp() {}

    public static final class JobOpts {
        public String printerUri;
        public String user = "Sami";
        public String jobName = "Print";
        public int copies = 1;
        public boolean duplex = false;
        public boolean mono = false;
        public String media = "iso_a4_210x297mm";
        public int orientation = 3; // 3 portrait, 4 landscape
    }

    /**
     * Writes everything big-endian, the byte order IPP uses; strings go out as a two-byte length
     * followed by their UTF-8 bytes, e.g. "en" as 00 02 65 6E.
     */
    private static final class Buf {
        final ByteArrayOutputStream b = new ByteArrayOutputStream(512);

        void u8(int v) { b.write(v & 0xff); }
        void u16(int v) { b.write((v >> 8) & 0xff); b.write(v & 0xff); }
        void u32(int v) { u16((v >> 16) & 0xffff); u16(v & 0xffff); }

        void str(String s) {
            byte[] d;
            try { d = s.getBytes("UTF-8"); } catch (UnsupportedEncodingException e) { d = s.getBytes(); }
            u16(d.length); b.write(d, 0, d.length);
        }
        void attr(int tag, String name, String value) { u8(tag); str(name); str(value); }
        /**
         * Integers are written with length 4 and then the 32-bit value as two halves, e.g. 3
         * becomes 00 04 00 00 00 03.
         */
        void attrInt(int tag, String name, int v) { u8(tag); str(name); u16(4); u16(v >> 16); u16(v & 0xffff); }
        void bytes(byte[] d) { b.write(d, 0, d.length); }
        byte[] out() { return b.toByteArray(); }
    }

    /** Build a Print-Job request (header + attrs + 0x03) followed by the document. */
    public static byte[] printJob(JobOpts j, byte[] document) {
        Buf h = new Buf();
        h.u8(2); h.u8(0); h.u16(OP_PRINT_JOB); h.u32(1);
        // 0x01 opens the operation-attributes group and the later 0x02 opens the job-attributes
        // group; charset and natural-language must stay first, in this order, for a well-formed
        // request.
        h.u8(0x01);
        h.attr(0x47, "attributes-charset", "utf-8");
        h.attr(0x48, "attributes-natural-language", "en");
        h.attr(0x45, "printer-uri", j.printerUri);
        h.attr(0x42, "requesting-user-name", j.user == null ? "Sami" : j.user);
        h.attr(0x42, "job-name", j.jobName == null ? "Print" : j.jobName);
        h.attr(0x49, "document-format", "application/pdf");
        h.u8(0x02);
        // copies is sent only above 1, leaving a single copy to the printer's default; orientation
        // goes out as an enum, 3 or 4 as JobOpts notes.
        if (j.copies > 1) h.attrInt(0x21, "copies", j.copies);
        h.attr(0x44, "sides", j.duplex ? "two-sided-long-edge" : "one-sided");
        h.attr(0x44, "print-color-mode", j.mono ? "monochrome" : "color");
        h.attr(0x44, "media", j.media);
        h.attrInt(0x23, "orientation-requested", j.orientation);
        h.u8(0x03);
        // The document bytes follow the end tag directly, so header and PDF travel as one body; a
        // null document yields the header alone.
        if (document != null) h.bytes(document);
        return h.out();
    }

    public static byte[] getPrinterAttributes(String printerUri) {
        Buf h = new Buf();
        h.u8(2); h.u8(0); h.u16(OP_GET_PRINTER_ATTRIBUTES); h.u32(1);
        h.u8(0x01);
        h.attr(0x47, "attributes-charset", "utf-8");
        h.attr(0x48, "attributes-natural-language", "en");
        h.attr(0x45, "printer-uri", printerUri);
        h.attr(0x42, "requesting-user-name", "Sami");
        h.u8(0x03);
        return h.out();
    }

    public static int status(byte[] r) {
        // The status code sits in bytes 2 and 3 after the version, e.g. 04 00 gives 1024, which
        // statusText maps to bad-request; -1 marks a reply too short to hold one.
        if (r == null || r.length < 4) return -1;
        return ((r[2] & 0xff) << 8) | (r[3] & 0xff);
    }

    public static String statusText(int code) {
        if (code == 0) return "ok";
        if (code == 0x0400) return "bad-request";
        if (code == 0x0401) return "forbidden";
        if (code == 0x0402) return "not-authenticated";
        if (code == 0x0403) return "not-possible";
        if (code == 0x0404) return "timeout";
        if (code == 0x0405) return "not-found";
        if (code == 0x0406) return "gone";
        if (code == 0x0407) return "request-entity-too-large";
        if (code == 0x0408) return "request-value-too-long";
        if (code == 0x040a) return "document-format-not-supported";
        if (code == 0x040b) return "attributes-or-values-not-supported";
        if (code == 0x040c) return "uri-scheme-not-supported";
        if (code == 0x040d) return "charset-not-supported";
        if (code == 0x040e) return "conflicting-attributes";
        if (code == 0x0500) return "internal-error";
        if (code == 0x0501) return "operation-not-supported";
        if (code == 0x0502) return "service-unavailable";
        if (code == 0x0503) return "version-not-supported";
        if (code == 0x0504) return "device-error";
        if (code == 0x0505) return "temporary-error";
        if (code == 0x0506) return "not-accepting-jobs";
        if (code == 0x0507) return "busy";
        if (code == 0x0508) return "job-canceled";
        return "ipp-status-0x" + Integer.toHexString(code);
    }

    /** Parse a response's attributes (group-agnostic: flattened key->value map). */
    public static Map<String, String> attrs(byte[] resp) {
        Map<String, String> out = new LinkedHashMap<>();
        if (resp == null || resp.length < 8) return out;
        int p = 8; // skip version(2) + status(2) + request-id(4)
        int n = resp.length;
        String key = "";
        // Attributes from every group land in one map, so a name repeated in a later group is
        // appended to the earlier values.
        while (p < n) {
            int tag = resp[p++] & 0xff;
            if (tag == 0x03) break; // end of attributes
            if (tag <= 0x0f) continue; // delimiter-group tag, no name/value
            // Each length is bounds-checked before use; a truncated reply stops parsing and
            // returns what was read so far instead of throwing.
            if (p + 2 > n) break;
            int nameLen = ((resp[p] & 0xff) << 8) | (resp[p + 1] & 0xff);
            p += 2;
            if (p + nameLen > n) break;
            String name = new String(resp, p, nameLen);
            p += nameLen;
            if (p + 2 > n) break;
            int valLen = ((resp[p] & 0xff) << 8) | (resp[p + 1] & 0xff);
            p += 2;
            String value = "";
            if (tag >= 0x10 && tag <= 0x1f) {
                // no value bytes follow an out-of-band tag
                out.put(name.toLowerCase(), "out-of-band");
                continue;
            } else {
                if (p + valLen > n) break;
                // Integer and enum values are folded big-endian into a long, so 00 00 00 04 gives
                // "4"; every other tag, keywords and URIs included, is taken as text.
                if (tag == 0x21 || tag == 0x23 || tag == 0x33) { // integer / enum / rangeOfInteger
                    long v = 0;
                    for (int i = 0; i < valLen; i++) v = (v << 8) | (resp[p + i] & 0xff);
                    value = String.valueOf(v);
                } else {
                    value = new String(resp, p, valLen);
                }
                p += valLen;
            }
            if (nameLen > 0) key = name.toLowerCase(); // no name: one more value of the attribute before
            String existing = out.get(key);
            // Several values are joined with commas, e.g. application/pdf followed by a nameless
            // image/jpeg is stored as "application/pdf, image/jpeg"; keys are lower-cased, so
            // lookups must use lower case.
            out.put(key, existing != null ? existing + ", " + value : value); // 1setOf
        }
        return out;
    }

    /** Candidate IPP URIs to try for this device (most-common path first). */
    public static List<String> uris(String host, int port) {
        List<String> r = new ArrayList<>();
        r.add("ipp://" + host + ":" + port + "/ipp/print");
        r.add("ipp://" + host + ":" + port + "/ipp/printer");
        r.add("ipp://" + host + ":" + port + "/ipp");
        r.add("ipp://" + host + ":" + port + "/");
        return r;
    }

    /** Path portion of an ipp:// URI (for the POST request line). */
    public static String pathOf(String u) throws IOException {
        int s = u.indexOf("//");
        if (s < 0) throw new IOException("bad uri " + u);
        int q = u.indexOf('/', s + 2);
        return q < 0 ? "/" : u.substring(q);
    }
}
