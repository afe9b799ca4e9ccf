package com.velsaza.printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (README): boots MainActivity under Robolectric with the stand-ins, then does
 * the page's part. Each input line is `name {json}` (a Bridge call), or answers the screen the app
 * opened last: `!ok PATH` (the picked file, the photo to hand back, or where to save), `!cancel`,
 * `!grant` / `!deny` (a permission request); `!usb` plugs in the USB printer stand-in. Reads the
 * file in -Dstart.in, else standard input.
 * It also serves the eSCL scanner stand-in on 127.0.0.1:80.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    private PageDriver d;
    private Intent screen;       // the screen waiting for an answer
    private int waiting = -1;    // the async call waiting for that screen

    @Test public void run() throws Exception {
        // the network scanner stand-in (port 80 needs root)
        try { com.velsaza.printer.host.EsclScanner.start("127.0.0.1", 80); }
        catch (java.io.IOException e) { System.out.println("no scanner on 127.0.0.1:80: " + e); }
        d = PageDriver.start();
        String in = System.getProperty("start.in", "");
        BufferedReader r = new BufferedReader(new InputStreamReader(
                in.length() > 0 ? new FileInputStream(in) : System.in, "UTF-8"));
        System.out.println("ready");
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
                    else { System.out.println("< " + o); screens(); }
                }
            } catch (Throwable t) { System.out.println("! " + t); }
        }
    }

    /** Waits for the answer of call id, or stops at a screen that must be answered first. */
    private void follow(int id) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < end) {
            JSONObject o = d.poll(id);
            if (o != null) { System.out.println("< " + o); screens(); return; }
            if (screens()) { waiting = id; return; }
            Thread.sleep(20);
        }
        System.out.println("! no answer for call " + id);
    }

    /** Prints the screens and permission prompts the app opened; true if one waits for an answer. */
    private boolean screens() {
        ShadowActivity sa = shadowOf(d.act);
        boolean wait = false;
        for (ShadowActivity.IntentForResult f; (f = sa.getNextStartedActivityForResult()) != null; ) {
            if (f.requestCode < 0) { System.out.println("screen: " + describe(f.intent)); continue; }
            screen = f.intent; wait = true;
            System.out.println("screen (answer with !ok PATH or !cancel): " + describe(f.intent));
        }
        for (Intent i; (i = shadowOf(d.act.getApplication()).getNextStartedActivity()) != null; )
            if (screen == null || !wait || !i.filterEquals(screen)) System.out.println("screen: " + describe(i));
        ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
        if (p != null && p != asked) {
            asked = p; wait = true;
            System.out.println("permission (answer with !grant or !deny): " + String.join(",", p.requestedPermissions));
        }
        return wait;
    }
    private ShadowActivity.PermissionsRequest asked;

    private void answer(String line) throws Exception {
        String[] a = line.split(" ", 2);
        if (a[0].equals("!usb")) {
            // plugs in the stand-in USB printer, its permission granted
            shadowOf((android.hardware.usb.UsbManager) d.act.getSystemService(android.content.Context.USB_SERVICE))
                    .addOrUpdateUsbDevice(UsbTest.printer(), true);
            System.out.println("usb printer attached");
            return;
        }
        if (a[0].equals("!grant") || a[0].equals("!deny")) {
            boolean g = a[0].equals("!grant");
            if (g) shadowOf(d.act.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] res = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(res, g ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            d.act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, res);
        } else if (screen == null) {
            System.out.println("! no screen is open");
            return;
        } else if (a[0].equals("!cancel")) {
            shadowOf(d.act).receiveResult(screen, Activity.RESULT_CANCELED, null);
        } else {
            File f = new File(a.length > 1 ? a[1].trim() : "");
            Intent data = null;
            String out = screen.getStringExtra("out");
            Uri camOut = screen.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            if (out != null) Files.copy(f.toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
            else if (camOut != null) Files.copy(f.toPath(), new File(camOut.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            else data = new Intent().setData(Uri.fromFile(f.getAbsoluteFile()));
            shadowOf(d.act).receiveResult(screen, Activity.RESULT_OK, data);
        }
        screen = null;
        if (waiting >= 0) { int id = waiting; waiting = -1; follow(id); }
        else screens();
    }

    private static String describe(Intent i) {
        StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getComponent() != null) b.append(" ").append(i.getComponent().getShortClassName());
        if (i.getType() != null) b.append(" type=").append(i.getType());
        if (i.getData() != null) b.append(" data=").append(i.getData());
        Bundle x = i.getExtras();
        if (x != null) for (String k : x.keySet()) {
            Object v = x.get(k);
            b.append(" ").append(k).append("=").append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
        }
        return b.toString();
    }
}
