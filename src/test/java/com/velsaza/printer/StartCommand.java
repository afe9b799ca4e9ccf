package com.velsaza.printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.velsaza.printer.host.ShadowPrintManager;
import com.velsaza.printer.host.ShadowUsbDeviceConnection;
import com.velsaza.printer.host.ShadowUsbPermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README): boots MainActivity under Robolectric with the stand-ins, then does
 * the page's part and the phone's. Each input line is `name {json}` (a Bridge call), or a `!` line
 * that answers the screen or prompt the app opened last, or is an event of the phone; README lists
 * them. Scripts native code runs on the page (other than answers) print as `js:`, toasts as
 * `toast:`, and each file the app hands out is copied into -Dstart.out and printed as `out:`.
 * Reads the file in -Dstart.in, else standard input.
 * It also serves the eSCL scanner stand-in on 127.0.0.1:80.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    static final String ASK_PERMS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private PageDriver d;
    private Intent screen;       // the screen waiting for an answer
    private int waiting = -1;    // the async call waiting for that screen
    private String prompt;       // the prompt waiting for !grant / !deny / !finger: perm, usb, install, finger
    private ShadowActivity.IntentForResult perms;   // the permission request shown
    private Object finger;       // the fingerprint prompt shown
    private UsbDevice usb;
    private int scripts = 0, toasts = 0, copies = 0;
    private File out, spooled;
    private org.robolectric.android.controller.ActivityController<ShootActivity> shoot;   // the camera screen while it is open

    @Test public void run() throws Exception {
        // the network scanner stand-in (port 80 needs root)
        try { com.velsaza.printer.host.EsclScanner.start("127.0.0.1", 80); }
        catch (java.io.IOException e) { System.out.println("no scanner on 127.0.0.1:80: " + e); }
        out = new File(System.getProperty("start.out", "target/start-out")).getAbsoluteFile();
        out.mkdirs();
        d = PageDriver.start();
        String in = System.getProperty("start.in", "");
        BufferedReader r = new BufferedReader(new InputStreamReader(
                in.length() > 0 ? new FileInputStream(in) : System.in, "UTF-8"));
        System.out.println("ready");
        events();
        for (String line; (line = r.readLine()) != null; ) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (line.startsWith("!")) answer(line);
                else {
                    int sp = line.indexOf(' ');
                    String name = sp < 0 ? line : line.substring(0, sp);
                    JSONObject o = d.send(name, sp < 0 ? "" : line.substring(sp + 1));
                    if (o.has("async") && o.length() == 1) follow(o.getInt("async"));
                    else { events(); System.out.println("< " + o); screens(); }
                }
            } catch (Throwable t) { System.out.println("! " + t); }
        }
    }

    /** Waits for the answer of call id, or stops at a screen that must be answered first. */
    private void follow(int id) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < end) {
            JSONObject o = d.poll(id);
            events();
            if (o != null) { System.out.println("< " + o); screens(); return; }
            if (screens()) { waiting = id; return; }
            Thread.sleep(20);
        }
        System.out.println("! no answer for call " + id);
    }

    /** Prints the scripts native code ran on the page (not the answers), the toasts and print jobs. */
    private void events() throws Exception {
        d.idle();
        List<String> js = new ArrayList<String>();
        synchronized (RecordingWebView.scripts) {
            for (; scripts < RecordingWebView.scripts.size(); scripts++) js.add(RecordingWebView.scripts.get(scripts));
        }
        for (String s : js) if (!s.startsWith("window.__done")) System.out.println("js: " + s);
        List<Toast> t = shadowOf(d.act.getApplication()).getShownToasts();
        for (; toasts < t.size(); toasts++)
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(t.get(toasts)), "text"));
        File sp = ShadowPrintManager.spooled;
        if (sp != null && sp != spooled) { spooled = sp; System.out.println("print job: " + copy(Uri.fromFile(sp))); }
    }

    /** Prints the screens and prompts the app opened; true if one waits for an answer. */
    private boolean screens() throws Exception {
        ShadowActivity sa = shadowOf(d.act);
        boolean wait = false;
        for (ShadowActivity.IntentForResult f; (f = sa.getNextStartedActivityForResult()) != null; ) {
            if (ASK_PERMS.equals(f.intent.getAction())) {
                perms = f; prompt = "perm"; wait = true;
                System.out.println("permission (answer with !grant or !deny): "
                        + String.join(",", f.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            } else if (f.requestCode < 0) shown(f.intent);
            else {
                screen = f.intent; wait = true;
                System.out.println("screen (answer with !ok PATH or !cancel): " + describe(f.intent));
                if (f.intent.hasExtra("out")) openShoot(f.intent);
            }
        }
        // the same starts, as the application saw them: already printed
        shadowOf(d.act.getApplication()).clearNextStartedActivities();
        if (ShadowUsbPermission.asked != null && !"usb".equals(prompt)) {
            prompt = "usb"; wait = true;
            System.out.println("permission (answer with !grant or !deny): USB " + ShadowUsbPermission.asked.getProductName());
        }
        Object bio = ShadowBiometricPrompt.getCurrentPrompt();
        if (bio != null && bio != finger) {
            finger = bio; prompt = "finger"; wait = true;
            System.out.println("screen (answer with !finger ok or !finger fail MESSAGE): fingerprint prompt");
        }
        return wait;
    }

    /** A screen opened without waiting for a result; what it is handed is printed and copied out. */
    private void shown(Intent i) throws Exception {
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
            prompt = "install";
            System.out.println("screen (answer with !grant or !deny): " + describe(i));
            return;
        }
        System.out.println("screen: " + describe(i));
        Intent in = Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
        if (in != i) System.out.println("  shares: " + describe(in));
        ArrayList<Uri> files = new ArrayList<Uri>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(in.getAction())) files.addAll(in.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        else if (in.getParcelableExtra(Intent.EXTRA_STREAM) != null) files.add((Uri) in.getParcelableExtra(Intent.EXTRA_STREAM));
        else if (in.getData() != null && "content".equals(in.getData().getScheme())) files.add(in.getData());
        for (Uri u : files) System.out.println("out: " + copy(u));
    }

    /** Copies what the Uri holds into the output folder; the copy. */
    private File copy(Uri u) throws Exception {
        File f = new File(out, (++copies) + "-" + new File(u.getLastPathSegment()).getName());
        try (InputStream s = d.act.getContentResolver().openInputStream(u)) {
            Files.copy(s, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    private void answer(String line) throws Exception {
        String[] a = line.split(" ", 2);
        String arg = a.length > 1 ? a[1].trim() : "";
        if (a[0].equals("!usb")) {
            // plugs in the stand-in USB printer, its permission granted unless "noperm"
            UsbManager um = (UsbManager) d.act.getSystemService(android.content.Context.USB_SERVICE);
            if (usb == null) usb = ShadowUsbDeviceConnection.device();
            shadowOf(um).addOrUpdateUsbDevice(usb, !arg.equals("noperm"));
            d.act.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
            System.out.println("usb printer attached" + (arg.equals("noperm") ? " without permission" : ""));
            events();
            return;
        }
        if (a[0].equals("!usbout")) {
            byte[] b = usb == null ? new byte[0] : ShadowUsbDeviceConnection.received(usb);
            Files.write(new File(arg).toPath(), b);
            System.out.println("wrote " + b.length + " bytes to " + arg);
            return;
        }
        if (a[0].equals("!share") || a[0].equals("!view")) {
            // another app's share sheet or "open with" reaches the running app
            Uri u = Uri.fromFile(new File(arg).getAbsoluteFile());
            String type = java.net.URLConnection.guessContentTypeFromName(arg);
            Intent i = a[0].equals("!share") ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, u)
                    : new Intent(Intent.ACTION_VIEW).setData(u);
            if (type != null) i.setDataAndType(i.getData(), type);
            d.ctl.newIntent(i);
            events();
            return;
        }
        if (a[0].equals("!back")) {
            // the system back press; arg is the page's answer to __back
            int n = RecordingWebView.scripts.size();
            d.act.onBackPressed();
            d.idle();
            synchronized (RecordingWebView.scripts) {
                for (int k = n; k < RecordingWebView.scripts.size(); k++)
                    if (RecordingWebView.scripts.get(k).startsWith("(window.__back"))
                        RecordingWebView.callbacks.get(k).onReceiveValue("\"" + arg + "\"");
            }
            events();
            System.out.println(d.act.isFinishing() ? "app closed" : "app open");
            return;
        }
        if (a[0].equals("!away")) {
            d.away((long) (Double.parseDouble(arg) * 1000));
            events();
            return;
        }
        if (a[0].equals("!night") || a[0].equals("!day")) {
            RuntimeEnvironment.setQualifiers(a[0].equals("!night") ? "+night" : "+notnight");
            d.ctl.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            events();
            return;
        }
        if (a[0].equals("!bars")) {
            int f = d.act.getWindow().getDecorView().getSystemUiVisibility();
            System.out.println(String.format("bars: status=#%08X nav=#%08X lightStatus=%b lightNav=%b",
                    d.act.getWindow().getStatusBarColor(), d.act.getWindow().getNavigationBarColor(),
                    (f & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0, (f & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0));
            return;
        }
        if (a[0].equals("!wait")) {
            for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000); System.currentTimeMillis() < end; ) {
                events(); screens();
                Thread.sleep(20);
            }
            return;
        }
        if (a[0].equals("!app")) {
            // an app that takes shared PDFs and JPEGs
            String[] p = arg.split(" ", 2);
            for (String t : new String[] {"application/pdf", "image/jpeg"})
                shadowOf(d.act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(t),
                        ShareTest.target(p[0], p.length > 1 ? p[1] : p[0]));
            System.out.println("installed " + p[0]);
            return;
        }
        if (a[0].equals("!finger") && arg.equals("enrol")) {
            shadowOf(d.act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
            ShadowFingerprintManager fm = Shadow.extract(d.act.getSystemService(FingerprintManager.class));
            fm.setIsHardwareDetected(true);
            fm.setDefaultFingerprints(1);
            System.out.println("fingerprint enrolled");
            return;
        }
        if (a[0].equals("!finger")) {
            if (!"finger".equals(prompt)) { System.out.println("! no fingerprint prompt is open"); return; }
            prompt = null;
            if (arg.equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                    arg.startsWith("fail") ? arg.substring(4).trim() : arg);
        } else if (a[0].equals("!grant") || a[0].equals("!deny")) {
            boolean g = a[0].equals("!grant");
            if (prompt == null || prompt.equals("finger")) { System.out.println("! nothing asks for permission"); return; }
            if (prompt.equals("usb")) ShadowUsbPermission.answer(g);
            else if (prompt.equals("install")) shadowOf(d.act.getPackageManager()).setCanRequestPackageInstalls(g);
            else d.permissions(perms, g);
            prompt = null;
            System.out.println(g ? "granted" : "denied");
        } else if (shoot != null && (a[0].equals("!ok") || a[0].equals("!shoot") || a[0].equals("!cancel"))) {
            if (!shootAnswer(a[0], arg)) return;
            screen = null;
        } else if (!a[0].equals("!ok") && !a[0].equals("!cancel")) {
            System.out.println("! unknown line: " + line);
            return;
        } else if (screen == null) {
            System.out.println("! no screen is open");
            return;
        } else if (a[0].equals("!ok") && "com.google.mlkit.vision.documentscanner.SCAN".equals(screen.getAction())) {
            // the document scanner: the images given are the scan's pages, as GmsDocumentScanningResult reads them
            java.util.ArrayList<Uri> pages = new java.util.ArrayList<Uri>();
            for (String p : a[1].trim().split("\\s+")) pages.add(Uri.fromFile(new File(p).getAbsoluteFile()));
            shadowOf(d.act).receiveResult(screen, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("pages", pages));
            screen = null;
        } else if (a[0].equals("!cancel")) {
            shadowOf(d.act).receiveResult(screen, Activity.RESULT_CANCELED, null);
            screen = null;
        } else {
            File f = new File(arg);
            Intent data = null;
            Uri camOut = screen.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            if (camOut != null) Files.copy(f.toPath(), new File(camOut.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            else data = new Intent().setData(Uri.fromFile(f.getAbsoluteFile()));
            shadowOf(d.act).receiveResult(screen, Activity.RESULT_OK, data);
            screen = null;
        }
        if (waiting >= 0) { int id = waiting; waiting = -1; follow(id); }
        else { events(); screens(); }
    }

    /** Starts the app's camera screen as the system would; its camera is the back camera stand-in. */
    private void openShoot(Intent i) {
        shoot = org.robolectric.Robolectric.buildActivity(ShootActivity.class, i).setup();
        System.out.println("camera screen open: !ok PATH points its camera at the photo, !shoot [PATH] presses its shutter, !cancel its ✕");
    }

    /** Answers the camera screen, then lets time run until it closes; false if it stays open. */
    private boolean shootAnswer(String cmd, String arg) throws Exception {
        View root = shoot.get().findViewById(android.R.id.content);
        if (cmd.equals("!cancel")) CameraTest.find(root, android.widget.TextView.class, "✕").performClick();
        else {
            if (arg.length() > 0) com.velsaza.printer.host.BackCamera.pointAt(new File(arg));
            // a look at the preview, then the shutter
            if (cmd.equals("!shoot")) { runTime(300); CameraTest.find(root, android.widget.TextView.class, "صوّر").performClick(); }
        }
        if (!shootClosed(d, screen, shoot, 30000)) { System.out.println("! the camera screen is still open"); return false; }
        shoot = null;
        return true;
    }

    /**
     * Lets time run while camera screen c is open, ms at most; once it closes, the system hands its
     * result to the app, which asked for it with i. False if it is still open.
     */
    static boolean shootClosed(PageDriver d, Intent i, org.robolectric.android.controller.ActivityController<ShootActivity> c,
            long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !c.get().isFinishing() && System.currentTimeMillis() < end; ) runTime(20);
        if (!c.get().isFinishing()) return false;
        c.pause();
        shadowOf(d.act).receiveResult(i, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        c.stop().destroy();
        return true;
    }

    /** Lets ms pass on the main looper's clock, which the camera screen's thread also runs by, and on the wall clock. */
    static void runTime(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String describe(Intent i) {
        StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getComponent() != null) b.append(" ").append(i.getComponent().getShortClassName());
        if (i.getPackage() != null) b.append(" package=").append(i.getPackage());
        if (i.getType() != null) b.append(" type=").append(i.getType());
        if (i.getData() != null) b.append(" data=").append(i.getData());
        Bundle x = i.getExtras();
        if (x != null) for (String k : x.keySet()) {
            Object v = x.get(k);
            if (k.equals(Intent.EXTRA_INTENT) || k.equals(Intent.EXTRA_STREAM)) continue;    // printed on their own lines
            b.append(" ").append(k).append("=").append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
        }
        return b.toString();
    }
}
