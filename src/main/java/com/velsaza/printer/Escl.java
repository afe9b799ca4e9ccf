/*
 * Runs a flatbed scan over eSCL using IppClient's HTTP helpers. scan first finds a working base
 * path with findBase, which probes BASES in order. It then posts the XML from settingsXml to
 * ScanJobs, reads pages from the returned job location and finally deletes the job. Failures
 * surface as an IOException with an Arabic message for the user.
 */
package com.velsaza.printer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AirScan (eSCL) scan client over plain HTTP. */
public final class Escl {

    // Base paths tried in order when looking for the eSCL service.
    public static final String[] BASES = {"/eSCL", "", "/Scan"};

    private Escl() {}

    /**
     * A base counts as live only on HTTP 200 with a non-empty capabilities body; any exception,
     * such as a refused connection or timeout, becomes false so findBase can move on to the next
     * base.
     */
    public static boolean probe(String host, int port, String base, int connectMs, int readMs) {
        try {
            IppClient.Resp r = IppClient.get("http://" + host + ":" + port + base
                    + "/ScannerCapabilities", connectMs, readMs);
            return r.code == 200 && r.body != null && r.body.length > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** @return the working base path, or null if the device has no eSCL service. */
    public static String findBase(String host, int port) {
        // The empty base probes /ScannerCapabilities at the root; the first base that answers
        // wins, so the order of BASES sets priority.
        for (String b : BASES) if (probe(host, port, b, 4000, 6000)) return b;
        return null;
    }

    /** ScanSettings request body for a platen scan at the given DPI, as JPEG. */
    public static String settingsXml(int dpi, boolean color) {
        // Scan region in 1/300 inch
        int wUnits = Math.round(2481.0002f);
        // Both sizes are rounded to whole units, giving a region 2481 wide and 3507 high.
        int hUnits = Math.round(3506.9998f);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<scan:ScanSettings xmlns:scan=\"http://schemas.hp.com/imaging/escl/2011/05/03\" "
                + "xmlns:pwg=\"http://www.pwg.org/schemas/2010/12/sm\">"
                + "<pwg:Version>2.1</pwg:Version>"
                + "<scan:Intent>Document</scan:Intent>"
                + "<pwg:ScanRegions><pwg:ScanRegion>"
                + "<pwg:XOffset>0</pwg:XOffset><pwg:YOffset>0</pwg:YOffset>"
                + "<pwg:Width>" + wUnits + "</pwg:Width><pwg:Height>" + hUnits + "</pwg:Height>"
                + "<pwg:ContentRegionUnits>escl:ThreeHundredthsOfInches</pwg:ContentRegionUnits>"
                + "</pwg:ScanRegion></pwg:ScanRegions>"
                + "<pwg:InputSource>Platen</pwg:InputSource>"
                + "<scan:ColorMode>" + (color ? "RGB24" : "Grayscale8") + "</scan:ColorMode>"
                + "<scan:XResolution>" + dpi + "</scan:XResolution>"
                + "<scan:YResolution>" + dpi + "</scan:YResolution>"
                + "<pwg:DocumentFormat>image/jpeg</pwg:DocumentFormat>"
                + "</scan:ScanSettings>";
    }

    /** Scan at the given DPI, returning up to 10 page images (JPEG). */
    public static List<byte[]> scan(String host, int port, int dpi, boolean color)
            throws IOException {
        String base = findBase(host, port);
        if (base == null)
            throw new IOException("الطابعة مش بتدعم المسح بالطريقة دي (eSCL / AirScan). "
                    + "موديلات HP زي 135w بتعمل مسح عن طريق WSD أو برنامج HP على الكمبيوتر، "
                    + "مش من تطبيق على التليفون.");

        String settings = settingsXml(dpi, color);

        IppClient.Resp job = IppClient.post("http://" + host + ":" + port + base + "/ScanJobs",
                settings.getBytes("UTF-8"), "text/xml", 5000, 20000);
        // Either 200 or 201 counts as job created; the job's URL is read from the location field,
        // not from the body.
        if (job.code != 200 && job.code != 201)
            throw new IOException("الطابعة رفضت المسح (HTTP " + job.code + ")");
        String loc = job.location;
        if (loc == null || loc.length() == 0)
            throw new IOException("الطابعة ما رجعتش عنوان المسح");
        if (!loc.startsWith("http")) loc = "http://" + host + ":" + port
                + (loc.startsWith("/") ? loc : "/" + loc);

        List<byte[]> images = new ArrayList<>();
        try {
            for (int i = 0; i < 10; i++) {
                IppClient.Resp page =
                        IppClient.get(loc + "/NextDocument", 5000, 90000);
                // A non-200 reply or a body under 512 bytes ends the loop as no more pages, and at
                // most 10 pages are read.
                if (page.code == 200 && page.body != null && page.body.length >= 512)
                    images.add(page.body);
                else break;
            }
        } finally {
            // The job is deleted even when fetching a page throws, and a failed delete is ignored
            // so it cannot replace the pages already read or the original error.
            try { IppClient.delete(loc, 3000, 5000); } catch (Exception ignored) {}
        }
        if (images.isEmpty()) throw new IOException("مفيش ورقة اتقرأت من الطابعة");
        return images;
    }
}
