/*
 * Runs the app's update checker and downloader against a python3 http.server process that serves a
 * temporary folder on a free loopback port. serve and stop bracket every test, so each test starts
 * with an empty site and writes version.json or the package file into it before calling
 * PageDriver. signed builds signed package files with keytool, aapt and jarsigner, using paths
 * from the test config resource. download publishes one of them and polls the download state until
 * it leaves run.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update site is a folder served by Python's http.server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private File tmp, site;
    private Process server;
    private String url;
    private final Properties cfg = new Properties();

    private static void run(String... cmd) throws Exception {
        // Reads all merged output before waitFor, so a chatty tool cannot block on a full pipe;
        // the output becomes the failure message on a nonzero exit.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    private static void write(File f, String s) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes("UTF-8")); }
    }

    @Before public void serve() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) { cfg.load(in); }
        tmp = java.nio.file.Files.createTempDirectory("upd").toFile();
        site = new File(tmp, "site");
        site.mkdir();
        int port;
        // Port 0 lets the system pick a free loopback port; the socket closes at once so the
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        server = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1",
                "--directory", site.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(tmp, "http.log")).start();
        url = "http://127.0.0.1:" + port + "/";
        // Retries every 100 ms and rethrows once more than 100 tries have failed, about ten
        // seconds.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; }
            catch (Exception e) { if (i > 100) throw e; Thread.sleep(100); }
        }
    }

    @After public void stop() throws Exception {
        // waitFor ensures the process has exited before its folder is removed.
        server.destroy();
        server.waitFor();
        run("rm", "-rf", tmp.getPath());
    }

    @Test public void checkByVersionAndByTag() throws Exception {
        PageDriver d = PageDriver.start();
        write(new File(site, "version.json"), "{\"vc\":2,\"name\":\"2026.12.2\"}");
        JSONObject o = d.call("updcheck", "{\"site\":\"" + url + "\"}");
        assertTrue(o.toString(), o.getBoolean("update"));
        assertEquals(2, o.getInt("vc"));
        assertEquals("2026.12.2", o.getString("name"));
        write(new File(site, "version.json"), "{\"vc\":1}");
        // vc 2 is reported as an update with its vc and name; vc 1 is not.
        assertFalse(d.call("updcheck", "{\"site\":\"" + url + "\"}").getBoolean("update"));
        // no version.json: the package's Last-Modified is remembered, then a changed one is news
        new File(site, "version.json").delete();
        // http.server sends Last-Modified from the file's modification time, which setLastModified
        // controls.
        File apk = new File(site, "AlMatbaa.apk");
        write(apk, "package");
        apk.setLastModified(1700000000000L);
        // The site is given without its trailing slash, so the checker must still reach the
        // package under it.
        String site2 = "{\"site\":\"" + url.substring(0, url.length() - 1) + "\"}";
        // The first sighting only records the date: first is true and update false; the same date
        // again gives neither.
        o = d.call("updcheck", site2);
        assertTrue(o.toString(), o.getBoolean("first"));
        assertFalse(o.getBoolean("update"));
        o = d.call("updcheck", site2);
        assertFalse(o.toString(), o.has("first") || o.getBoolean("update"));
        // Moving the time forward 600000 ms, ten minutes, is reported as an update.
        apk.setLastModified(1700000600000L);
        assertTrue(d.call("updcheck", site2).getBoolean("update"));
        apk.delete();
        assertFalse(d.call("updcheck", site2).getBoolean("ok"));
    }

    /** A signed copy of the app's package (or one built under another package name). */
    private File signed(String alias, String pkg) throws Exception {
        // the app's own key is the one the installed app carries (Host); any other is made here
        File ks = alias.equals("app") ? com.velsaza.printer.host.Host.KEY : new File(tmp, "keys.p12");
        String pass = alias.equals("app") ? "printa" : "secret1";
        // An empty marker file per alias records that its key pair exists, so keytool does not run
        // again for a duplicate alias.
        if (!alias.equals("app") && !new File(tmp, alias + ".key").exists()) {
            run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret1", "-alias", alias, "-keyalg", "EC", "-dname", "CN=" + alias, "-validity", "3650");
            write(new File(tmp, alias + ".key"), "");
        }
        // The output name joins alias and pkg, so a null pkg gives names such as appnull.apk.
        File in = new File(tmp, "in.apk"), out = new File(tmp, alias + pkg + ".apk");
        if (pkg == null) java.nio.file.Files.copy(new File(cfg.getProperty("android_resource_apk")).toPath(),
                in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else {
            File man = new File(cfg.getProperty("android_merged_manifest"));
            // aapt rebuilds a package from the merged manifest and its res folder with the package
            // renamed to pkg.
            run("aapt", "package", "-f", "-M", man.getPath(), "-S", new File(man.getParentFile(), "res").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "--rename-manifest-package", pkg,
                "-F", in.getPath());
        }
        run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", ks.getPath(), "-storepass", pass,
            "-signedjar", out.getPath(), in.getPath(), alias);
        return out;
    }

    private JSONObject download(PageDriver d, File apk) throws Exception {
        java.nio.file.Files.copy(apk.toPath(), new File(site, "AlMatbaa.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("run", d.call("upddl", "{\"url\":\"" + url + "AlMatbaa.apk\"}").getString("state"));
        JSONObject o;
        // Polls every 50 ms and returns the first reply whose state is no longer run, or the last
        // reply after 30 s.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(50)) {
            o = d.call("updstate", "");
            if (!"run".equals(o.getString("state")) || System.currentTimeMillis() > end) return o;
        }
    }

    @Test public void downloadOwnPackageAndInstall() throws Exception {
        PageDriver d = PageDriver.start();
        File own = signed("app", null);
        JSONObject o = download(d, own);
        assertEquals(o.toString(), "ok", o.getString("state"));
        assertEquals(100, o.getInt("pct"));
        // Until installs are allowed, updinstall answers needAllow and opens the unknown-sources
        // screen for this package.
        o = d.call("updinstall", "");
        assertTrue(o.toString(), o.getBoolean("needAllow"));
        Intent i = shadowOf(d.act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:com.velsaza.printer", i.getDataString());
        shadowOf(d.act.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(d.call("updinstall", "").getBoolean("ok"));
        i = shadowOf(d.act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The file given to the installer must match the published package byte for byte.
        File got = new File(i.getData().getPath());
        assertArrayEquals(java.nio.file.Files.readAllBytes(own.toPath()), java.nio.file.Files.readAllBytes(got.toPath()));
        // not this app: another signer, or another package name
        o = download(d, signed("other", null));
        assertEquals(o.toString(), "err", o.getString("state"));
        assertTrue(o.getString("msg"), o.getString("msg").contains("مش نسخة من التطبيق ده"));
        // A refused download also removes the earlier accepted file.
        assertFalse(got.exists());
        // The app's key on a renamed package is refused with the same message.
        o = download(d, signed("app", "com.velsaza.other"));
        assertTrue(o.toString(), o.getString("msg").contains("مش نسخة من التطبيق ده"));
        o = download(d, own);
        assertEquals(o.toString(), "ok", o.getString("state"));
    }
}
