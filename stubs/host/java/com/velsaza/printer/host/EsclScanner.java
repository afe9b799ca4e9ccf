/*
 * Stands in for the eSCL (AirScan) scanner of a network printer on port 80: it answers the
 * capabilities, takes a scan job, draws the page image at the asked resolution and colour mode and
 * hands it out as JPEG once, then 404, and drops the job on DELETE.
 */
package com.velsaza.printer.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class EsclScanner {
    private static final String NS = "xmlns:scan=\"http://schemas.hp.com/imaging/escl/2011/05/03\" "
            + "xmlns:pwg=\"http://www.pwg.org/schemas/2010/12/sm\"";

    private EsclScanner() {}

    public static HttpServer start(String host, int port) throws IOException {
        final Map<String, String> jobs = new ConcurrentHashMap<String, String>();
        HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
        s.createContext("/eSCL/", new HttpHandler() {
            @Override public void handle(HttpExchange x) throws IOException {
                String p = x.getRequestURI().getPath(), m = x.getRequestMethod();
                byte[] in = x.getRequestBody().readAllBytes();
                if (m.equals("GET") && p.equals("/eSCL/ScannerCapabilities")) {
                    x.getResponseHeaders().set("Content-Type", "text/xml");
                    send(x, 200, caps().getBytes("UTF-8"));
                } else if (m.equals("POST") && p.equals("/eSCL/ScanJobs")) {
                    String id = "/eSCL/ScanJobs/" + Integer.toHexString(new String(in, "UTF-8").hashCode() ^ (int) System.nanoTime());
                    jobs.put(id, new String(in, "UTF-8"));
                    x.getResponseHeaders().set("Location", "http://" + x.getRequestHeaders().getFirst("Host") + id);
                    send(x, 201, new byte[0]);
                } else if (m.equals("GET") && p.endsWith("/NextDocument") && jobs.containsKey(p.substring(0, p.length() - 13))) {
                    String job = jobs.put(p.substring(0, p.length() - 13), "");
                    if (job.length() == 0) { send(x, 404, new byte[0]); return; }
                    x.getResponseHeaders().set("Content-Type", "image/jpeg");
                    send(x, 200, page(job));
                } else if (m.equals("DELETE") && jobs.remove(p) != null) {
                    send(x, 200, new byte[0]);
                } else send(x, 404, new byte[0]);
            }
        });
        s.start();
        return s;
    }

    private static void send(HttpExchange x, int code, byte[] b) throws IOException {
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }

    private static String caps() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><scan:ScannerCapabilities " + NS + ">"
                + "<pwg:Version>2.1</pwg:Version><pwg:MakeAndModel>Printa eSCL</pwg:MakeAndModel>"
                + "<scan:Platen><scan:PlatenInputCaps><scan:MaxWidth>2550</scan:MaxWidth><scan:MaxHeight>3508</scan:MaxHeight>"
                + "<scan:SettingProfiles><scan:SettingProfile><scan:ColorModes><scan:ColorMode>RGB24</scan:ColorMode>"
                + "<scan:ColorMode>Grayscale8</scan:ColorMode></scan:ColorModes><scan:DocumentFormats>"
                + "<pwg:DocumentFormat>image/jpeg</pwg:DocumentFormat></scan:DocumentFormats><scan:SupportedResolutions>"
                + "<scan:ResolutionRange><scan:XResolutionRange><scan:Min>75</scan:Min><scan:Max>600</scan:Max></scan:XResolutionRange>"
                + "<scan:YResolutionRange><scan:Min>75</scan:Min><scan:Max>600</scan:Max></scan:YResolutionRange></scan:ResolutionRange>"
                + "</scan:SupportedResolutions></scan:SettingProfile></scan:SettingProfiles></scan:PlatenInputCaps></scan:Platen>"
                + "</scan:ScannerCapabilities>";
    }

    private static int num(String xml, String tag, int def) {
        Matcher m = Pattern.compile("<[^>]*" + tag + ">\\s*(\\d+)").matcher(xml);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    /** The scan region (1/300 inch) drawn at the asked dpi: a white page with a blue heading bar and text lines. */
    private static byte[] page(String job) throws IOException {
        // Only the X resolution is read and the Y resolution in the job is ignored, so one dpi
        // scales both sides of the page, where an eSCL scanner honours each axis on its own.
        int dpi = num(job, "XResolution", 300);
        // The region's offsets in the job are never read, so the drawn page always starts at the
        // platen's corner, where an eSCL scanner would scan from the offset.
        int w = num(job, "Width", 2550) * dpi / 300, h = num(job, "Height", 3300) * dpi / 300;
        BufferedImage img = new BufferedImage(w, h, job.contains("Grayscale8") ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE); g.fillRect(0, 0, w, h);
        g.setColor(new Color(20, 40, 160)); g.fillRect(dpi / 2, dpi / 2, w / 2, dpi / 2);
        g.setColor(Color.BLACK);
        for (int y = dpi * 3 / 2; y < h - dpi; y += dpi / 4) g.fillRect(dpi / 2, y, w - dpi - (y * 7 % (w / 3)), Math.max(1, dpi / 30));
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }
}
