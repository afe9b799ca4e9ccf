/*
 * Runs the app's network features against real local services: a shell script starts an IPP
 * printer inside the network namespace named by NS and spools its jobs under dir, and EsclScanner
 * serves eSCL on port 80 of the loopback address. Each test drives MainActivity through PageDriver
 * and checks the JSON answers. Printing tests then read back the newest spooled job with lastJob.
 * The printer takes one job at a time, so a test calls idle() before it prints. The /24 discovery
 * sweep runs the nested Sweep class in a child JVM inside the namespace.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.velsaza.printer.host.EsclScanner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network printer (ippeveprinter, started by stubs/host/sh/netprinter.sh) and the eSCL scanner. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * The namespace the script creates. The discovery test passes it to ip netns exec, and the
     * same name is given to the script's stop call.
     */
    static final String NS = "printa-test";
    /**
     * Temporary directory shared by all tests: the script keeps the printer's spool and the
     * namespace's D-Bus socket here, and lastJob writes its ipptool test file here.
     */
    static File dir;
    static HttpServer scanner;

    /**
     * Printer first, then scanner. Both stay up for every test in the class.
     */
    @BeforeClass public static void up() throws Exception {
        dir = Files.createTempDirectory("printa-net").toFile();
        run("stubs/host/sh/netprinter.sh", "start", dir.getPath(), NS);
        scanner = EsclScanner.start("127.0.0.1", 80);
    }

    /**
     * The scanner is null when up() failed before EsclScanner.start returned. The printer is still
     * stopped, so the namespace does not outlive the run.
     */
    @AfterClass public static void down() throws Exception {
        if (scanner != null) scanner.stop(0);
        run("stubs/host/sh/netprinter.sh", "stop", dir.getPath(), NS);
    }

    /**
     * Needs at least two arguments, because cmd[1] goes into the failure message. Stderr is merged
     * into stdout and read to the end before waitFor, so a chatty process cannot block on a full
     * pipe. Any non-zero exit fails the test with the command and its whole output.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(cmd[0] + " " + cmd[1] + "\n" + out, 0, p.waitFor());
        return out;
    }

    /** The printer takes one job at a time: wait until it is idle again. */
    static void idle() throws Exception {
        // Polls at most 300 times, 200 ms apart, so it gives up silently after about 60 s. In IPP,
        // printer-state 3 means idle.
        for (int i = 0; i < 300 && !"3".equals(Net.printerInfo("127.0.0.1").optString("state")); i++) Thread.sleep(200);
    }

    /** The newest job the printer kept: its PDF's page count and its attributes as ipptool shows them. */
    static String lastJob() throws Exception {
        // Spool file names start with the job id before the first '-'. The loop keeps the file
        // with the highest id, compared as an integer, so job 10 beats job 9.
        File last = null;
        for (File f : new File(dir, "spool").listFiles())
            if (last == null || Integer.parseInt(f.getName().split("-")[0]) > Integer.parseInt(last.getName().split("-")[0])) last = f;
        // An ipptool script that asks for every attribute of that job. ipptool fills in $uri from
        // the printer URI given on its command line.
        File t = new File(dir, "job.test");
        Files.writeString(t.toPath(), "{ OPERATION Get-Job-Attributes GROUP operation-attributes-tag"
                + " ATTR charset attributes-charset utf-8 ATTR language attributes-natural-language en"
                + " ATTR uri printer-uri $uri ATTR integer job-id " + last.getName().split("-")[0]
                + " ATTR keyword requested-attributes all }");
        // The page count comes from the spooled PDF itself, so it shows what the printer got, not
        // what the app reported.
        try (PDDocument pdf = Loader.loadPDF(last)) {
            return "pages=" + pdf.getNumberOfPages() + "\n" + run("ipptool", "-tv", "ipp://127.0.0.1:631/ipp/print", t.getPath());
        }
    }

    /**
     * Imports f with empty options, answered through the system picker.
     */
    static JSONObject pick(PageDriver d, File f) throws Exception {
        return d.pick(f, "{}");
    }

    /**
     * A successful probe saves the printer. The saved printer has conn "wifi" and takes its name
     * from the printer's model.
     */
    @Test public void testFindsPrinterAndSavesIt() throws Exception {
        PageDriver d = PageDriver.start();
        JSONObject r = d.call("test", "{\"ip\":\"127.0.0.1\"}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("متصل", r.getString("msg"));
        assertEquals("Example Printer", r.getString("model"));
        assertEquals("application/octet-stream, application/pdf", r.getString("formats"));
        assertEquals("/ipp/print", r.getString("path"));
        assertEquals("{\"ip\":\"127.0.0.1\",\"name\":\"Example Printer\",\"conn\":\"wifi\"}", r.getJSONObject("printer").toString());
        // nothing listens on another loopback address
        r = d.call("test", "{\"ip\":\"127.0.0.9\"}");
        assertFalse(r.getBoolean("ok"));
        assertEquals("مش لاقي الطابعة على العنوان ده", r.getString("msg"));
        // The three probes, IPP, eSCL and plain HTTP, each report why they failed, joined with " |
        // ".
        assertEquals("ipp: no answer | escl: no answer | http: ConnectException", r.getString("notes"));
        assertEquals("127.0.0.1", d.call("init", "").getJSONObject("printer").getString("ip"));
    }

    @Test public void statusOverIpp() throws Exception {
        PageDriver d = PageDriver.start();
        idle();
        JSONObject r = d.call("status", "{\"via\":\"ip\",\"ip\":\"127.0.0.1\"}");
        assertEquals("{\"ok\":true,\"state\":\"ready\"}", r.toString());
    }

    /**
     * Spaces around the address are trimmed, and conn defaults to "wifi" until setConn changes it.
     */
    @Test public void setPrinterAndConn() throws Exception {
        PageDriver d = PageDriver.start();
        JSONObject r = d.call("setPrinter", "{\"ip\":\" 127.0.0.1 \",\"name\":\"Office\"}");
        assertEquals("{\"ip\":\"127.0.0.1\",\"name\":\"Office\",\"conn\":\"wifi\"}", r.getJSONObject("printer").toString());
        r = d.call("setConn", "{\"mode\":\"usb\"}");
        assertEquals("usb", r.getJSONObject("printer").getString("conn"));
        assertEquals("Office", d.call("init", "").getJSONObject("printer").getString("name"));
    }

    @Test public void printDirect() throws Exception {
        PageDriver d = PageDriver.start();
        File f = new File(dir, "three.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                PDPage p = new PDPage(PDRectangle.A4); doc.addPage(p);
                // Each page gets a rectangle at a different height (y 500, 400, 300), so the three
                // pages are not identical.
                try (PDPageContentStream cs = new PDPageContentStream(doc, p)) { cs.addRect(60, 500 - 100 * i, 300, 200); cs.fill(); }
            }
            doc.save(f);
        }
        // Printing needs pages: the three-page PDF is imported first.
        assertEquals(3, pick(d, f).getInt("added"));
        idle();
        // Pages 0 and 2 are the first and third of three, so the job holds 2 pages. The other
        // options are checked below against the job's IPP attributes: LETTER gives
        // na_letter_8.5x11in and duplex gives two-sided-long-edge.
        JSONObject r = d.call("print", "{\"direct\":true,\"ip\":\"127.0.0.1\",\"pages\":[0,2],\"copies\":2,"
                + "\"duplex\":true,\"mono\":1,\"media\":\"LETTER\",\"landscape\":1}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("/ipp/print", r.getString("path"));
        assertEquals(2, r.getInt("count"));
        String job = lastJob();
        for (String s : new String[] {"pages=2", "copies (integer) = 2", "sides (keyword) = two-sided-long-edge",
                "print-color-mode (keyword) = monochrome", "media (keyword) = na_letter_8.5x11in",
                "orientation-requested (enum) = landscape", "document-format-supplied (mimeMediaType) = application/pdf"})
            assertTrue(s + "\n" + job, job.contains(s));
    }

    @Test public void testpageDirect() throws Exception {
        PageDriver d = PageDriver.start();
        idle();
        // A test page is a single page. With no duplex set, it prints one-sided.
        JSONObject r = d.call("testpage", "{\"direct\":true,\"ip\":\"127.0.0.1\",\"media\":\"A4\"}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(1, r.getInt("count"));
        String job = lastJob();
        assertTrue(job, job.contains("pages=1") && job.contains("media (keyword) = iso_a4_210x297mm")
                && job.contains("sides (keyword) = one-sided"));
    }

    @Test public void scanOverEscl() throws Exception {
        PageDriver d = PageDriver.start();
        JSONObject r = d.call("scanprobe", "{\"ip\":\"127.0.0.1\"}");
        assertTrue(r.getBoolean("escl"));
        assertTrue(r.getBoolean("reachable"));
        // At 100 dpi, an A4 sheet of 8.27 by 11.69 inches comes out as 827 by 1169 pixels.
        r = d.call("scan", "{\"ip\":\"127.0.0.1\",\"dpi\":100,\"color\":false}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(1, r.getInt("added"));
        JSONObject p = r.getJSONArray("pages").getJSONObject(0);
        assertEquals(827, p.getInt("w"));
        assertEquals(1169, p.getInt("h"));
    }

    /** discover sweeps the machine's /24, so it runs in a JVM inside the namespace the script made, with its D-Bus. */
    @Test public void discoverInNamespace() throws Exception {
        // Builds the command "ip netns exec NS env DBUS_SYSTEM_BUS_ADDRESS=… java". The child JVM
        // then uses the namespace's own system bus under dir.
        List<String> cmd = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", NS, "env",
                "DBUS_SYSTEM_BUS_ADDRESS=unix:path=" + dir + "/nsbus", System.getProperty("java.home") + "/bin/java"));
        // The child JVM gets this JVM's options and classpath, so Robolectric runs there as it
        // does here.
        cmd.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", Sweep.class.getName()));
        // Both Sweep tests must pass in the child; its JUnitCore output is searched for the
        // success line.
        assertTrue(run(cmd.toArray(new String[0])).contains("OK (2 tests)"));
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Sweep {
        /**
         * One line per found device, as "host service name", so a whole discovery result compares
         * as a single string.
         */
        static String hosts(JSONObject r) throws Exception {
            JSONArray l = r.getJSONArray("list");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < l.length(); i++)
                sb.append(l.getJSONObject(i).getString("host")).append(' ').append(l.getJSONObject(i).getString("service")).append(' ').append(l.getJSONObject(i).getString("name")).append('\n');
            return sb.toString();
        }

        @Test public void probe() throws Exception {
            PageDriver d = PageDriver.start();
            d.call("setPrinter", "{\"ip\":\"127.0.0.1\",\"name\":\"Office\"}");
            JSONObject r = d.call("discover", "{\"mode\":\"probe\"}");
            // The saved printer is always listed after the devices found, with service "_saved"
            // and its name followed by (المحفوظة). Here that makes 2 entries.
            assertEquals("10.77.0.5 _probe._tcp. 10.77.0.5\n127.0.0.1 _saved Office (المحفوظة)\n", hosts(r));
            assertEquals("لقيت 2", r.getString("msg"));
        }

        @Test public void mdns() throws Exception {
            PageDriver d = PageDriver.start();
            d.call("setPrinter", "{\"ip\":\"127.0.0.1\",\"name\":\"Office\"}");
            // the namespace's avahi-daemon announces its printer, found through the NSD stand-in
            JSONObject r = d.call("discover", "{\"mode\":\"mdns\"}");
            assertEquals("10.77.0.5 _ipp._tcp. Printa NS\n127.0.0.1 _saved Office (المحفوظة)\n", hosts(r));
        }
    }
}
