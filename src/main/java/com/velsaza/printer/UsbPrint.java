/*
 * Drives a USB printer from Android. It picks the first attached device that is HP-made or has a
 * printer-class interface, gets the user's permission, claims the interface and finds its first
 * bulk OUT and bulk IN endpoints, storing them in a Link. Each public entry point (deviceId, send,
 * sendFile, query, status) opens a fresh Link, does its transfers and closes it in a finally
 * block, so no connection outlives a call. Results return as JSONObjects carrying "ok" and "msg",
 * and err fills in failures. Jobs are preceded by the UEL bytes, and commands are wrapped in them
 * on both sides.
 */
package com.velsaza.printer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * طباعة مباشرة عبر كابل الـ USB (USB Printer Class).
 *  - أول bulk-OUT ⇒ بتستقبل الشغل
 *  - أول bulk-IN (إن وُجد) ⇒ ردود الأوامر
 */
public final class UsbPrint {
    /**
     * Private constructor: every member is static.
     */
    private UsbPrint() {}

    /**
     * Sent alone before every job in sendStream, and on both sides of each command in ask.
     */
    private static final byte[] UEL = {0x1B,'%','-','1','2','3','4','5','X'};

    /**
     * One open connection: conn has the printer interface claimed, out is never null, in is null
     * when the interface has no bulk IN endpoint, and chunk is the buffer size sendStream reads
     * into.
     */
    private static final class Link {
        UsbDeviceConnection conn; UsbEndpoint out, in; int chunk; UsbDevice dev;
    }

    // 📌 Vendor ID بتاع HP
    public static final int VENDOR_HP = 0x03F0;

    // 📌 أول جهاز موصول يا إما من HP يا إما فيه واجهة طباعة.
    public static UsbDevice find(Context ctx) {
        // Returns the first match in HashMap iteration order, which has no fixed order. An HP
        // device matches on vendor alone, even without a printer interface. Any exception yields
        // null.
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (um == null) return null;
            HashMap<String, UsbDevice> map = um.getDeviceList();
            if (map == null) return null;
            for (UsbDevice d : map.values()) {
                if (d.getVendorId() == VENDOR_HP) return d;
                try {
                    // Exceptions from one device are swallowed here, so the scan still goes on to
                    // the remaining devices.
                    for (int i = 0; i < d.getInterfaceCount(); i++) if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return d;
                } catch (Throwable ignore) {}
            }
        } catch (Throwable ignore) {}
        return null;
    }
    /**
     * Checks permission for whichever device find picks right now. Returns false when the service
     * is missing, no device is found or anything throws.
     */
    public static boolean hasPermission(Context ctx) {
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            UsbDevice d = find(ctx);
            return um != null && d != null && um.hasPermission(d);
        } catch (Throwable t) { return false; }
    }

    // ===== فتح الاتصال =====
    private static Link open(Context ctx, JSONObject err) { return open(ctx, err, true); }
    /**
     * With askPermission false, a missing permission fails at once and adds "needPerm": true; with
     * it true, this call blocks in askPermission for up to 45 s. The device is opened only after
     * an OUT endpoint is known, so every earlier failure leaves nothing to close.
     */
    private static Link open(Context ctx, JSONObject err, boolean askPermission) {
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (um == null) { err(err, "التليفون مش بيدعم توصيل الطابعات بالكابل"); return null; }
            UsbDevice dev = find(ctx);
            if (dev == null) { err(err, "مفيش طابعة موصولة على الكابل"); return null; }
            if (!um.hasPermission(dev)) {
                if (!askPermission) {
                    JSONObject e = err(err, "محتاج إذن الطابعة على الكابل");
                    try { e.put("needPerm", true); } catch (Exception ignore) {}
                    return null;
                }
                // اطلب الإذن واستنى رد المستخدم
                if (!askPermission(ctx, um, dev)) { err(err, "مفيش إذن للطابعة على الكابل. لو رسالة الإذن مش ظاهرة: افصل الكابل ووصّله تاني، ولو لسه مش ظاهرة اقفل التطبيق وافتحه وجرّب."); return null; }
            }
            UsbInterface ui = printerInterface(dev);
            if (ui == null) { err(err, "الجهاز الموصول مش طابعة USB"); return null; }
            UsbEndpoint out = null, in = null;
            for (int i = 0; i < ui.getEndpointCount(); i++) {
                UsbEndpoint ep = ui.getEndpoint(i);
                // Only bulk endpoints count. The first OUT and the first IN in endpoint order win,
                // and later ones are ignored.
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT && out == null) out = ep;
                else if (ep.getDirection() == UsbConstants.USB_DIR_IN && in == null) in = ep;
            }
            if (out == null) { err(err, "الطابعة مش بتستقبل بيانات على الكابل"); return null; }
            UsbDeviceConnection conn = um.openDevice(dev);
            if (conn == null) { err(err, "مش قادر أفتح اتصال بالطابعة"); return null; }
            // Claims with force true. On failure the connection just opened is closed here,
            // because no Link exists yet to pass to close.
            if (!conn.claimInterface(ui, true)) { try{conn.close();}catch(Throwable ig){} err(err, "الطابعة مش سايبة الواجهة — افصل الكابل وجرب تاني"); return null; }
            // A failing setInterface is ignored, and the claimed interface is still used.
            try { conn.setInterface(ui); } catch (Throwable ig) {}
            Link l = new Link(); l.conn = conn; l.dev = dev; l.out = out; l.in = in;
            // Uses the larger of 32 packets and 16 KiB. A 512-byte max packet gives 16384; a
            // 64-byte one gives 2048, so the 16384 floor applies.
            l.chunk = Math.max(out.getMaxPacketSize() * 32, 16 * 1024);
            return l;
        } catch (Throwable t) { err(err, "USB: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())); return null; }
    }

    /**
     * Releases whatever printerInterface finds now, which is the interface open claimed as long as
     * the device's interfaces are unchanged. Every step swallows errors, so close never throws.
     */
    private static void close(Link l) {
        if (l == null) return;
        try { l.conn.releaseInterface(printerInterface(l.dev)); } catch (Throwable ignore) {}
        try { l.conn.close(); } catch (Throwable ignore) {}
    }

    // ===== قراءة IEEE-1284 Device ID =====
    public static String deviceId(Context ctx) {
        Link l = open(ctx, new JSONObject());
        if (l == null) return null;
        try {
            byte[] buf = new byte[1024];
            // Printer-class GET_DEVICE_ID request (request 0, interface recipient, value and index
            // 0). It reads up to 1024 bytes and waits at most 3 s.
            int n = l.conn.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01, 0x00, 0, 0, buf, buf.length, 3000);
            if (n < 2) return null;
            // buf[0] is taken as the low byte of the length prefix. The length is then cut to the
            // bytes actually received, e.g. a prefix of 300 with n = 120 gives 118.
            int len = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8;
            if (len > n - 2) len = n - 2; if (len <= 0) return null;
            // ISO-8859-1 maps each byte to exactly one char, so no byte is dropped or merged.
            return new String(buf, 2, len, "ISO-8859-1").trim();
        } catch (Throwable t) { return null; }
        finally { close(l); }
    }

    // ===== إرسال =====
    public static JSONObject send(Context ctx, byte[] data, String label, int readMs) {
        // Wrapping the array in a stream lets arrays and files share sendStream's chunked
        // transfer.
        return sendStream(ctx, new ByteArrayInputStream(data), label, readMs);
    }
    // 📌 ابعت ملف مباشرة من غير ما نحمّله كله في الذاكرة.
    public static JSONObject sendFile(Context ctx, File f, String label, int readMs, long maxBytes) {
        InputStream in = null;
        try {
            // A maxBytes of 0 or less turns the size check off. An oversize file reports its size
            // in whole KiB, e.g. 5,000,000 bytes shows 4882.
            if (f == null || !f.exists()) return err(new JSONObject(), "ملف الشغل مش موجود");
            if (maxBytes > 0 && f.length() > maxBytes) return err(new JSONObject(), "الشغل أكبر من الحد الآمن (" + (f.length()/1024) + " كيلو) — مبعتهوش");
            in = new BufferedInputStream(new FileInputStream(f), 65536);
            // The stream is closed by this method's finally block, not by sendStream.
            return sendStream(ctx, in, label, readMs);
        } catch (Throwable t) {
            return err(new JSONObject(), "مش قادر أقرا ملف الشغل: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ig) {}
        }
    }
    /**
     * Order of steps: open, write UEL, pause 150 ms, stream the data in chunks, optionally read
     * one reply, then close. If open fails, o already holds err's fields.
     */
    private static JSONObject sendStream(Context ctx, InputStream data, String label, int readMs) {
        JSONObject o = new JSONObject();
        long t0 = System.currentTimeMillis();
        Link l = open(ctx, o);
        if (l == null) return o;
        // The result is not checked, so a failed UEL write does not stop the job.
        try { l.conn.bulkTransfer(l.out, UEL, UEL.length, 4000); } catch (Throwable ig) {}
        try { Thread.sleep(150); } catch (InterruptedException ig) {}

        try {
            byte[] buf = new byte[l.chunk]; int sent = 0, n;
            // A read returning 0 ends the loop, the same as end of stream.
            while ((n = data.read(buf)) > 0) {
                int off = 0;
                // bulkTransfer may take fewer bytes than offered, so the inner loop resumes at off
                // until the whole chunk is written. Each attempt waits up to 20 s.
                while (off < n) {
                    int w = l.conn.bulkTransfer(l.out, buf, off, n - off, 20000);
                    // A zero or negative write aborts with ok false and the count of bytes
                    // accepted so far. The finally block still closes the link.
                    if (w <= 0) { o.put("ok", false); o.put("sent", sent); o.put("msg", "الطابعة وقفت في نص الشغل بعد " + sent + " بايت"); return o; }
                    off += w; sent += w;
                }
            }
            String replyHex = null;
            if (l.in != null && readMs > 0) {
                // A single read of at most 64 bytes, hex-encoded as two lowercase digits per byte.
                // It is skipped when there is no IN endpoint or readMs is 0 or less.
                byte[] r = new byte[64]; int rn = l.conn.bulkTransfer(l.in, r, r.length, readMs);
                if (rn > 0) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < rn; i++) sb.append(String.format("%02x", r[i])); replyHex = sb.toString(); }
            }
            o.put("ok", true); o.put("sent", sent); o.put("ms", System.currentTimeMillis() - t0);
            o.put("device", l.dev.getProductName() == null ? l.dev.getDeviceName() : l.dev.getProductName());
            o.put("label", label);
            if (replyHex != null) o.put("status", replyHex);
            // sent / 1024 rounds down, so a 900-byte job reports 0.
            o.put("msg", "اتبعتت للطابعة (" + (sent / 1024) + " كيلو)");
        } catch (Throwable t) { return err(o, "USB: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())); }
        finally { close(l); }
        return o;
    }

    // ===== أمر + رد =====
    public static JSONObject query(Context ctx, String cmd, int waitMs) {
        // Returns ask's object; when the command went out, msg tells whether any reply bytes
        // arrived, and a failed write keeps ask's ok false and its msg.
        JSONObject o = new JSONObject();
        Link l = open(ctx, o);
        if (l == null) return o;
        try {
            JSONObject r = ask(l, cmd, waitMs);
            if (r.optBoolean("ok")) r.put("msg", r.optInt("bytes", 0) > 0 ? "ردّت الطابعة" : "مفيش رد من الطابعة");
            return r;
        } catch (Throwable t) { return err(o, "USB: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())); }
        finally { close(l); }
    }

    // ابعت أمر ملفوف بـ UEL واقرأ الرد لحد المهلة
    private static JSONObject ask(Link l, String cmd, int waitMs) throws Exception {
        // The command is encoded in ISO-8859-1 and sent in one bulk write of UEL + cmd + UEL. The
        // reply is then gathered in 512-byte reads of up to 400 ms each. waitMs below 300 is
        // raised to 300.
        JSONObject o = new JSONObject();
        long t0 = System.currentTimeMillis();
        ByteArrayOutputStream tx = new ByteArrayOutputStream();
        tx.write(UEL); tx.write(cmd.getBytes("ISO-8859-1")); tx.write(UEL);
        byte[] out = tx.toByteArray();
        int w = l.conn.bulkTransfer(l.out, out, out.length, 20000);
        if (w <= 0) { o.put("ok", false); o.put("msg", "الطابعة مش بتستقبل على الكابل"); return o; }
        ByteArrayOutputStream rx = new ByteArrayOutputStream();
        if (l.in != null) {
            byte[] buf = new byte[512];
            long deadline = System.currentTimeMillis() + Math.max(300, waitMs);
            while (System.currentTimeMillis() < deadline && rx.size() < 8192) {
                int n = l.conn.bulkTransfer(l.in, buf, buf.length, 400);
                // Empty reads before any data keep waiting until the deadline, but once data has
                // arrived the first empty read ends the reply. The 8192 check runs before each
                // write, so rx can exceed it by up to 511 bytes.
                if (n > 0) rx.write(buf, 0, n); else if (rx.size() > 0) break;
            }
        }
        byte[] reply = rx.toByteArray();
        StringBuilder hex = new StringBuilder();
        // Hex covers at most the first 4096 bytes (8192 hex chars), while "reply" and "bytes"
        // cover the whole reply.
        for (int i = 0; i < reply.length && i < 4096; i++) hex.append(String.format("%02x", reply[i]));
        o.put("ok", true); o.put("sent", w); o.put("ms", System.currentTimeMillis() - t0);
        o.put("reply", text(reply)); o.put("replyHex", hex.toString()); o.put("bytes", reply.length);
        return o;
    }

    // ===== حالة الطابعة =====
    // 1) GET_PORT_STATUS من واجهة الطباعة
    // 2) لو مفيش نتيجة: PJL INFO STATUS ونطلع منه الحالة وجملة الشاشة
    public static JSONObject status(Context ctx, int waitMs, boolean allowPermission) {
        // allowPermission is passed as askPermission, so false returns needPerm instead of showing
        // the prompt.
        JSONObject o = new JSONObject();
        Link l = open(ctx, o, allowPermission); if (l == null) return o;
        try {
            UsbInterface ui = printerInterface(l.dev);
            int portStatus = -1; String state = null;

            if (ui != null) { byte[] b = new byte[1];
                // bmRequestType 0xA1 = IN | TYPE_CLASS | RECIPIENT_INTERFACE ; req 0x01 = GET_PORT_STATUS
                if (l.conn.controlTransfer(0xA1, 0x01, 0, ui.getId(), b, 1, 2000) == 1) {
                    // The single status byte is masked to 0..255. Only a null state from
                    // PrinterState falls through to the PJL query.
                    portStatus = b[0] & 0xFF; state = PrinterState.fromPortByte(portStatus);
                }
            }
            String said = null;
            // PJL runs only when the port byte gave no state and waitMs > 0. The display text is
            // kept as "said" only when it is 60 chars or shorter.
            if (state == null && waitMs > 0) {
                String reply = ask(l, "@PJL INFO STATUS\r\n", waitMs).optString("reply", "");
                String display = PrinterState.pjlDisplay(reply);
                state = PrinterState.fromPjl(reply, display);
                if (display != null && display.length() <= 60) said = display;
            }

            o.put("ok", true);
            o.put("port", portStatus);               // -1 = ما قدرناش نقراه
            // An empty string, not a missing key, when no state was found.
            o.put("state", state == null ? "" : state);
            if (said != null) o.put("said", said);
            return o;
        } catch (Throwable t) {
            return err(o, "USB: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
        } finally { close(l); }
    }

    // البايتات اللي مش حروف مقروءة بتتعرض كرموز ظاهرة
    private static String text(byte[] b) {
        // CR is dropped, LF kept, 0x20..0x7E kept, ESC shown as ␛ and every other byte as a middle
        // dot. For example, bytes 41 0D 0A 07 become "A\n·".
        StringBuilder sb = new StringBuilder();
        for (byte raw : b) {
            int c = raw & 0xFF;
            if (c == 0x0D) continue; else if (c == 0x0A) sb.append('\n');
            else if (c >= 0x20 && c < 0x7F) sb.append((char) c);
            else if (c == 0x1B) sb.append("␛"); else sb.append('·');
        }
        return sb.toString().trim();
    }

    /**
     * Falls back to interface 0 when no printer-class interface exists, which gives an HP device
     * without one an interface anyway. Returns null only when there are no interfaces or something
     * throws.
     */
    private static UsbInterface printerInterface(UsbDevice d) {
        try {
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface ui = d.getInterface(i);
                if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return ui;
            }
            if (d.getInterfaceCount() > 0) return d.getInterface(0);
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * The same action names the receiver filter and the PendingIntent, and setPackage pins that
     * intent to this app.
     */
    private static final String ACTION_USB_PERMISSION = "com.velsaza.printer.USB_PERMISSION";
    private static boolean askPermission(Context ctx, UsbManager um, UsbDevice dev) {
        // Single-element arrays give the anonymous receiver writable flags. All reads and writes
        // of them happen under lock.
        final Object lock = new Object(); final boolean[] granted = {false}; final boolean[] replied = {false};
        BroadcastReceiver r = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { if (ACTION_USB_PERMISSION.equals(i.getAction())) synchronized (lock) { granted[0] = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false); replied[0] = true; lock.notifyAll(); } }
        };
        try {
            IntentFilter f = new IntentFilter(ACTION_USB_PERMISSION);
            // على أندرويد 13+ لازم نحدد إن الريسيفر exported
            if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED); else ctx.registerReceiver(r, f);
            // FLAG_MUTABLE on API 31+ lets the system add EXTRA_PERMISSION_GRANTED to the
            // broadcast intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            final PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), flags);
            Runnable ask = new Runnable() { public void run() { try { um.requestPermission(dev, pi); } catch (Throwable ig) {} } };
            // Without an Activity, the request runs on the calling thread.
            if (ctx instanceof Activity) ((Activity) ctx).runOnUiThread(ask); else ask.run();   // طلب الإذن على الـ UI thread لو معانا Activity
            // Waits up to 45 s on the calling thread, waking every 250 ms to also poll
            // hasPermission, so a grant is seen even if no broadcast arrives. Interrupts are
            // swallowed and waiting continues.
            long deadline = System.currentTimeMillis() + 45000;
            synchronized (lock) {
                while (!replied[0] && System.currentTimeMillis() < deadline) {
                    if (um.hasPermission(dev)) { granted[0] = true; break; }
                    try { lock.wait(250); } catch (InterruptedException ig) {}
                }
            }
        } catch (Throwable ig) { }
        // Runs after both timeouts and exceptions, so the receiver is always unregistered.
        try { ctx.unregisterReceiver(r); } catch (Throwable ig) {}
        // A final hasPermission check catches a grant that arrived after the deadline.
        return granted[0] || um.hasPermission(dev);
    }

    /**
     * Sets ok false and msg on the given object and returns it, so callers can return err(...)
     * directly. open also adds needPerm to the returned object.
     */
    private static JSONObject err(JSONObject o, String m) { try { o.put("ok", false); o.put("msg", m); } catch (Exception ignore) {} return o; }
}
