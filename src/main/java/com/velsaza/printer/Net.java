/*
 * Handles the app's network work: it sends print jobs, checks what answers at a host, runs eSCL
 * scans and finds devices by mDNS or by sweeping the local /24. Results come back as JSONObjects
 * whose "ok" and "msg" are set by ok/err; extra fields are added by put only when their value is
 * non-null. Printing tries the IPP paths through IppClient and then falls back to raw port 9100.
 * printerInfo tries IPP, then eSCL on port 80, then a plain HTTP GET, and collects a note for each
 * stage that fails. Discovery runs one caller at a time under DISCOVER_LOCK, and merge and
 * withSaved then combine its lists with stored entries, keyed by host.
 */
package com.velsaza.printer;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Net {
    public static final int IPP_PORT = 631;
    /**
     * Candidate resource paths, handed in this order to both printWithFallback and
     * firstAttributes.
     */
    private static final String[] IPP_PATHS = {
        "/ipp/print", "/ipp/printer", "/ipp", "/"
    };

    private Net() {}

    // ---------- طباعة ----------
    public static JSONObject ippPrint(String host, File file, Ipp.JobOpts o) {
        JSONObject r = new JSONObject();
        byte[] doc;
        // If the file cannot be read, nothing is sent and the error result is returned at once.
        try { doc = IppClient.readFile(file); }
        catch (IOException e) { return err(r, "مش قادر أقرا ملف الطباعة"); }

        IppClient.PrintResult pr = IppClient.printWithFallback(host, IPP_PORT, IPP_PATHS, o, doc);
        if (pr.ok) {
            ok(r, "تم الإرسال للطابعة");
            // "path" records which IPP path accepted the job, and is omitted if pr.path is null.
            put(r, "path", pr.path);
            return r;
        }
        // احتياطي أخير: خام على المنفذ 9100 (لو الطابعة بتدعمه)
        Socket s = new Socket();
        try {
            // The connect timeout is 5 s. The whole file is written as-is with no IPP framing, so
            // the device must understand the file's own format.
            s.connect(new InetSocketAddress(host, 9100), 5000);
            OutputStream os = s.getOutputStream();
            os.write(doc);
            os.flush();
            // Half-closing tells the peer the data has ended; a failure here is ignored because
            // the bytes were already flushed.
            try { s.shutdownOutput(); } catch (Exception ignore) {}
            // The 400 ms pause holds the connection open after sending, before the finally block
            // closes it.
            Thread.sleep(400);
            ok(r, "تم الإرسال على المنفذ 9100");
            put(r, "path", "9100");
            return r;
        } catch (Exception ex) {
            // The 9100 failure is added to the IPP attempt's notes, so the final error lists every
            // attempt.
            pr.notes.add("9100: " + ex.getClass().getSimpleName());
        } finally { try { s.close(); } catch (Exception ignore) {} }
        JSONObject e = err(r, "الطابعة ما استقبلتش الملف");
        // Notes are joined with " | ", e.g. "ipp: no answer | 9100: ConnectException".
        put(e, "notes", join(pr.notes));
        return e;
    }

    // ---------- معلومات الطابعة ----------
    public static JSONObject printerInfo(String host) {
        JSONObject r = new JSONObject();
        List<String> notes = new ArrayList<String>();

        // A non-null map means some path answered. The "_path" entry is copied out as "path" next
        // to the IPP attribute values.
        Map<String, String> a = IppClient.firstAttributes(host, IPP_PORT, IPP_PATHS);
        if (a != null) {
            ok(r, "متصل");
            put(r, "model", a.get("printer-make-and-model"));
            put(r, "state", a.get("printer-state"));
            put(r, "reasons", a.get("printer-state-reasons"));
            put(r, "formats", a.get("document-format-supported"));
            put(r, "path", a.get("_path"));
            put(r, "ipp", "1");
            return r;
        }
        notes.add("ipp: no answer");

        // The eSCL probe runs only after IPP gave no answer. A found base counts as connected, and
        // it sets "escl" and the same state value "3" as the HTTP branch.
        if (Escl.findBase(host, 80) != null) {
            ok(r, "متصل — سكانر شغال");
            put(r, "escl", "1");
            put(r, "state", "3");
            return r;
        }
        notes.add("escl: no answer");

        // صفحة ويب على البورت 80
        try {
            IppClient.Resp h = IppClient.get("http://" + host + "/", 4000, 6000);
            // Any status from 1 to 499 counts as reachable, so 401 or 404 still means a web server
            // answered. A code of 0 or below, or 500 and up, falls through to the error.
            if (h.code > 0 && h.code < 500) {
                ok(r, "متصل (صفحة الطابعة)");
                put(r, "state", "3");
                return r;
            }
        } catch (Exception e) { notes.add("http: " + e.getClass().getSimpleName()); }

        JSONObject e = err(r, "مش لاقي الطابعة على العنوان ده");
        put(e, "notes", join(notes));
        return e;
    }

    // ---------- سكان ----------
    public static List<byte[]> esclScan(String host, int dpi, boolean color) throws IOException {
        // Unlike the other entry points, failures here throw IOException to the caller instead of
        // becoming an error JSON.
        return Escl.scan(host, 80, dpi, color);
    }

    // ---------- اكتشاف تلقائي (mDNS) ----------
    private static final Object DISCOVER_LOCK = new Object();

    /** يكتشف الأجهزة عبر mDNS/Bonjour نوع نوع (مش كل الأنواع مع بعض). */
    public static org.json.JSONArray discoverMdns(final Context ctx, final int timeoutMs) {
        // A second caller blocks until the running discovery ends. One run takes about 5 × (dwell
        // + 140) ms; for example, timeoutMs 5000 gives 5 × 1140 = 5700 ms.
        synchronized (DISCOVER_LOCK) { return discoverSerial(ctx, timeoutMs); }
    }

    private static org.json.JSONArray discoverSerial(final Context ctx, final int timeoutMs) {
        final org.json.JSONArray out = new org.json.JSONArray();
        // Resolve callbacks arrive on other threads, so the map is synchronized. LinkedHashMap
        // keeps the order in which hosts were first resolved.
        final Map<String, JSONObject> byHost = Collections.synchronizedMap(new java.util.LinkedHashMap<String, JSONObject>());
        final android.net.nsd.NsdManager nsd;
        try { nsd = (android.net.nsd.NsdManager) ctx.getSystemService(Context.NSD_SERVICE); }
        catch (Throwable t) { return out; }
        // Without an NSD service the result is an empty array, not an error.
        if (nsd == null) return out;

        android.net.wifi.WifiManager.MulticastLock mlock = null;
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The lock lets Wi-Fi deliver multicast mDNS traffic. Because it is not
            // reference-counted, the single release in finally frees it. If it can't be taken,
            // discovery still runs without it.
            if (wm != null) { mlock = wm.createMulticastLock("printa-discovery"); mlock.setReferenceCounted(false); mlock.acquire(); }
        } catch (Throwable ignore) {}

        // Types are browsed one after another in this order, and the first resolved type fixes a
        // host's name and port.
        final String[] types = new String[] {"_uscan._tcp.", "_ipp._tcp.", "_pdl-datastream._tcp.", "_ipps._tcp.", "_uscans._tcp."};
        // Each type is browsed for a fifth of the timeout but at least 700 ms: 2000 gives 700,
        // 10000 gives 2000.
        final int dwell = Math.max(700, timeoutMs / 5);

        try {
            for (final String type : types) {
                final android.net.nsd.NsdManager.DiscoveryListener dl = new android.net.nsd.NsdManager.DiscoveryListener() {
                    @Override public void onDiscoveryStarted(String s) {}
                    @Override public void onStartDiscoveryFailed(String s, int e) {}
                    @Override public void onStopDiscoveryFailed(String s, int e) {}
                    @Override public void onDiscoveryStopped(String s) {}
                    @Override public void onServiceLost(android.net.nsd.NsdServiceInfo info) {}
                    @Override public void onServiceFound(android.net.nsd.NsdServiceInfo info) {
                        try {
                            nsd.resolveService(info, new android.net.nsd.NsdManager.ResolveListener() {
                                @Override public void onResolveFailed(android.net.nsd.NsdServiceInfo failed, int e) {}
                                @Override public void onServiceResolved(android.net.nsd.NsdServiceInfo resolved) {
                                    try {
                                        if (resolved.getHost() == null) return;
                                        String h = resolved.getHost().getHostAddress();
                                        if (h == null) return;
                                        JSONObject existing = byHost.get(h);
                                        // For a host already recorded, only "service" changes, and
                                        // only if the type contains "uscan". A host first seen via
                                        // _ipp and later via _uscans gets the _uscans service but
                                        // keeps the _ipp record's name and port.
                                        if (existing != null) { if (type.indexOf("uscan") > -1) existing.put("service", type); return; }
                                        JSONObject j = new JSONObject();
                                        j.put("name", cleanName(resolved.getServiceName()));
                                        j.put("host", h);
                                        j.put("port", resolved.getPort());
                                        j.put("service", type);
                                        byHost.put(h, j);
                                    } catch (Exception ignore) {}
                                }
                            });
                        } catch (Throwable ignore2) {}
                    }
                };
                // If a type can't start browsing, the loop moves to the next type without waiting.
                try { nsd.discoverServices(type, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, dl); } catch (Throwable ignore) { continue; }
                // An interrupt during the dwell is swallowed, so the remaining types are still
                // browsed.
                try { Thread.sleep(dwell); } catch (InterruptedException e) { }
                try { nsd.stopServiceDiscovery(dl); } catch (Throwable ignore) { }
                // A 140 ms gap separates stopping one type from starting the next.
                try { Thread.sleep(140); } catch (InterruptedException e) { }
            }
        } finally {
            if (mlock != null) { try { mlock.release(); } catch (Throwable ignore2) {} }
        }
        // Iterating a synchronizedMap needs its lock held. Resolves that finish after this copy
        // still write to byHost but do not reach out.
        synchronized (byHost) { for (JSONObject j : byHost.values()) out.put(j); }
        return out;
    }

    /** يدمج نتايج mDNS مع نتايج مسح الشبكة (mDNS أولوية). يضيف اللي ظهرت في المسح بس لو ما ظهرتش في mDNS. */
    public static org.json.JSONArray merge(org.json.JSONArray mdns, org.json.JSONArray probed) {
        org.json.JSONArray out = new org.json.JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<String>();
        org.json.JSONArray[] lists = new org.json.JSONArray[] {mdns, probed};
        for (int a = 0; a < lists.length; a++) {
            org.json.JSONArray list = lists[a];
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject it = list.optJSONObject(i);
                if (it == null) continue;
                String h = it.optString("host", "");
                if (h.length() == 0) continue;
                if (seen.add(h)) out.put(it);
            }
        }
        return out;
    }

    /**
     * Appends the saved printer to found when no entry has its "ip" as host. found is changed in
     * place and returned; a null found, null saved or empty ip returns found unchanged.
     */
    public static org.json.JSONArray withSaved(org.json.JSONArray found, JSONObject saved) {
        if (found == null || saved == null) return found;
        String ip = saved.optString("ip", "");
        if (ip == null || ip.length() == 0) return found;
        for (int i = 0; i < found.length(); i++) {
            JSONObject it = found.optJSONObject(i);
            if (it != null && ip.equals(it.optString("host", ""))) return found;
        }
        try {
            JSONObject j = new JSONObject();
            String nm = saved.optString("name", "");
            // Without a saved name, the IP stands in the label.
            j.put("name", (nm.length() > 0 ? nm + " (المحفوظة)" : ip + " (المحفوظة)"));
            j.put("host", ip); j.put("port", IPP_PORT); j.put("service", "_saved");
            found.put(j);
        } catch (Exception ignore) {}
        return found;
    }

    /**
     * Cuts the name at the first "._" after position 0 and turns the DNS-SD escape "\032" into a
     * space, so "My\032Printer._ipp._tcp" becomes "My Printer".
     */
    private static String cleanName(String raw) {
        if (raw == null) return "";
        int idx = raw.indexOf("._");
        String s = idx > 0 ? raw.substring(0, idx) : raw;
        return s.replace("\\032", " ").trim();
    }

    // ---------- مسح الشبكة ----------
    /** يمسح /24 من الشبكة الحالية على المنفذين 631 و 80 بدون mDNS.
     *  يتخطى IP الجهاز نفسه. */
    public static org.json.JSONArray probeSubnet(int timeoutMs) {
        org.json.JSONArray out = new org.json.JSONArray();
        String ip = localIp();
        if (ip == null) return out;
        int dot = ip.lastIndexOf('.');
        if (dot < 0) return out;
        final String prefix = ip.substring(0, dot + 1);
        final Map<Integer, String> found = Collections.synchronizedMap(new java.util.LinkedHashMap<Integer, String>());
        // The latch counts down once for each index 1–254, including the skipped own IP, so await
        // returns only after every address was handled.
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(254);
        // Forty worker threads share this counter, so each index is taken exactly once.
        final java.util.concurrent.atomic.AtomicInteger idx = new java.util.concurrent.atomic.AtomicInteger(1);
        for (int t = 0; t < 40; t++) {
            new Thread(new Runnable() {
                @Override public void run() {
                    while (true) {
                        int i = idx.getAndIncrement();
                        if (i > 254) return;
                        String host = prefix + i;
                        if (host.equals(ip)) { done.countDown(); continue; }
                        // Port 80 is tried only if 631 is closed, so one host costs at most 480
                        // ms.
                        boolean open = portOpen(host, IPP_PORT, 260) || portOpen(host, 80, 220);
                        // Keys are the last octet, kept in the order the workers found them, not
                        // in numeric order.
                        if (open) found.put(i, host);
                        done.countDown();
                    }
                }
            }).start();
        }
        try { done.await(); } catch (InterruptedException ignore) {}
        for (Map.Entry<Integer,String> e : found.entrySet()) {
            try {
                JSONObject j = new JSONObject();
                j.put("host", e.getValue());
                j.put("name", e.getValue()); // الاسم هو الـ IP
                // The entry always carries IPP_PORT, even when only port 80 answered.
                j.put("port", IPP_PORT);
                j.put("service", "_probe._tcp.");
                out.put(j);
            } catch (Exception ignore) {}
        }
        return out;
    }

    /**
     * True only if a TCP connect finishes within the timeout; the socket is closed in every case.
     */
    private static boolean portOpen(String host, int port, int timeoutMs) {
        Socket s = new Socket();
        try { s.connect(new InetSocketAddress(host, port), timeoutMs); return true; }
        catch (Exception e) { return false; }
        finally { try { s.close(); } catch (Exception ignore) {} }
    }

    // ---------- أدوات ----------
    public static String localIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress() && !a.isLinkLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    private static JSONObject ok(JSONObject o, String msg) {
        try { o.put("ok", true); o.put("msg", msg); } catch (Exception ignore) {}
        return o;
    }
    private static JSONObject err(JSONObject o, String msg) {
        try { o.put("ok", false); o.put("msg", msg); } catch (Exception ignore) {}
        return o;
    }
    private static void put(JSONObject o, String k, String v) {
        if (v != null) { try { o.put(k, v); } catch (Exception ignore) {} }
    }
    /**
     * An empty list gives an empty string.
     */
    private static String join(List<String> a) {
        StringBuilder sb = new StringBuilder();
        for (String s : a) { if (sb.length() > 0) sb.append(" | "); sb.append(s); }
        return sb.toString();
    }
}
