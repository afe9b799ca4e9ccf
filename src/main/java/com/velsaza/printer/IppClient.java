/*
 * Sends HTTP requests to IPP printers and decodes the replies. post, get and delete each open a
 * fresh connection with caller-given timeouts and hand it to read, which gathers the status code,
 * Location header, lower-cased content type and body into a Resp. printWithFallback and
 * firstAttributes walk a list of resource paths on one host, build IPP requests through Ipp, and
 * keep the first path whose reply is an IPP success. printWithFallback writes the printer URI into
 * the shared job options for each path, so the options end up holding the last path tried.
 */
package com.velsaza.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared IPP/HTTP transport: one place for POST/GET/DELETE with content-type handling, attribute
 *  decoding and file→bytes, so callers don’t repeat HttpURLConnection boilerplate. */
public final class IppClient {
    private IppClient() {}

    /**
     * Filled only by read. body and type default to empty so callers never see null there, while
     * location stays null when the header is absent.
     */
    public static final class Resp {
        public int code; public String location; public byte[] body = new byte[0]; public String type = "";
    }

    public static Resp post(String url, byte[] body, String ct, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectMs); c.setReadTimeout(readMs);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", ct); c.setRequestProperty("Connection", "close");
        // Fixed-length streaming sends the exact Content-Length up front instead of buffering or
        // chunking, so the bytes written must match body.length.
        c.setFixedLengthStreamingMode(body.length);
        try { OutputStream os = c.getOutputStream(); os.write(body); os.flush(); os.close(); } catch (IOException ignored) {}
        return read(c);
    }

    public static Resp get(String url, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectMs); c.setReadTimeout(readMs);
        c.setRequestMethod("GET"); c.setRequestProperty("Connection", "close");
        return read(c);
    }

    public static Resp delete(String url, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectMs); c.setReadTimeout(readMs);
        c.setRequestMethod("DELETE");
        return read(c);
    }

    private static Resp read(HttpURLConnection c) throws IOException {
        Resp r = new Resp();
        r.code = c.getResponseCode();
        r.location = c.getHeaderField("Location");
        String ct = c.getContentType(); r.type = ct == null ? "" : ct.toLowerCase();
        InputStream in = null;
        try {
            // For codes 400 and up HttpURLConnection throws on getInputStream, so the body comes
            // from getErrorStream; that can be null when the server sent nothing, and body then
            // stays empty.
            if (r.code >= 400) in = c.getErrorStream(); else in = c.getInputStream();
            if (in != null) r.body = readAll(in);
        } catch (IOException e) { r.body = new byte[0]; }
        finally { if (in != null) try { in.close(); } catch (Exception ignored) {} c.disconnect(); }
        return r;
    }

    /**
     * Copies in 32 KB chunks until read returns -1 (or 0). The stream is not closed here, so the
     * caller owns it, as readFile shows.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[32768]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    public static byte[] readFile(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        try { return readAll(fis); } finally { fis.close(); }
    }

    /**
     * An IPP reply starts with two version bytes, a two-byte status and a four-byte request id, so
     * 8 bytes is the shortest header. A first byte of 2 means major version 2, so 1.x replies are
     * rejected.
     */
    public static boolean looksIpp(byte[] b) {
        return b != null && b.length >= 8 && (b[0] & 0xff) == 2;
    }

    /** Print to a list of resource paths in order, stopping at the first that works. */
    public static final class PrintResult { public boolean ok; public String path = ""; public String message = ""; public List<String> notes = new ArrayList<String>(); }

    public static PrintResult printWithFallback(String host, int port, String[] paths,
                                                Ipp.JobOpts o, byte[] doc) {
        PrintResult r = new PrintResult();
        // An empty paths array returns ok=false with no notes. Otherwise a failure leaves one note
        // per path tried, while the 6 s connect and 45 s read timeouts leave time for the printer
        // to take the whole document.
        for (String rp : paths) {
            o.printerUri = "ipp://" + host + ":" + port + rp;
            try {
                Resp resp = post("http://" + host + ":" + port + rp, Ipp.printJob(o, doc),
                        "application/ipp", 6000, 45000);
                if (looksIpp(resp.body)) {
                    int status = Ipp.status(resp.body);
                    // 0x0000–0x00FF is the IPP successful range, so a code such as 0x0001 still
                    // counts as printed and ends the loop.
                    if (status >= 0 && status < 0x100) {
                        r.ok = true; r.path = rp; r.message = rp; return r;
                    }
                    Map<String, String> a = Ipp.attrs(resp.body);
                    // Prefers the printer's own status-message text and falls back to
                    // Ipp.statusText for the code.
                    String msg = a.containsKey("status-message") ? a.get("status-message") : Ipp.statusText(status);
                    r.notes.add(rp + ": " + msg);
                } else {
                    // A body that is not IPP, such as an HTML error page or an empty reply, is
                    // recorded by its HTTP code only.
                    r.notes.add(rp + ": HTTP " + resp.code);
                }
            } catch (Exception e) {
                r.notes.add(rp + ": " + shortMsg(e));
            }
        }
        return r;
    }

    /** Get-Printer-Attributes at one path; returns attrs or null. */
    public static Map<String, String> attributes(String host, int port, String rp) throws IOException {
        String uri = "ipp://" + host + ":" + port + rp;
        Resp resp = post("http://" + host + ":" + port + rp,
                Ipp.getPrinterAttributes(uri), "application/ipp", 5000, 9000);
        // Returns null for both non-IPP bodies and IPP error statuses, while transport failures
        // propagate as IOException.
        if (looksIpp(resp.body) && Ipp.status(resp.body) < 0x100) return Ipp.attrs(resp.body);
        return null;
    }

    public static Map<String, String> firstAttributes(String host, int port, String[] paths) {
        for (String rp : paths) {
            try { Map<String, String> a = attributes(host, port, rp);
                // Copies into a LinkedHashMap so the _path key is added to a fresh
                // insertion-ordered map. Any exception on a path just moves on to the next one,
                // and null means every path failed.
                if (a != null) { Map<String, String> m = new LinkedHashMap<String, String>(a); m.put("_path", rp); return m; } }
            catch (Exception ignored) {}
        }
        return null;
    }

    private static String shortMsg(Exception e) {
        String m = e.getMessage();
        if (m == null) m = e.getClass().getSimpleName();
        // Caps the note at 90 chars. A null message falls back to the class name, e.g.
        // "SocketTimeoutException".
        return m.length() > 90 ? m.substring(0, 90) : m;
    }
}
