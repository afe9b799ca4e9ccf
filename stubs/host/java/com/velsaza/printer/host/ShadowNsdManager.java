/*
 * Stand-in for the phone's network service discovery behind NsdManager (Robolectric's only keeps
 * the listeners): discoverServices and resolveService ask real DNS-SD, through Debian's
 * avahi-browse and the avahi-daemon on the system D-Bus it is given (DBUS_SYSTEM_BUS_ADDRESS; see
 * sh/netprinter.sh), and answer onServiceFound / onServiceResolved with the names, hosts and ports
 * it finds. stopServiceDiscovery ends the browse.
 */
package com.velsaza.printer.host;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NsdManager.class)
public class ShadowNsdManager extends org.robolectric.shadows.ShadowNsdManager {
    private final Map<NsdManager.DiscoveryListener, Process> browses = new HashMap<NsdManager.DiscoveryListener, Process>();

    @Implementation
    @Override
    protected void discoverServices(final String type, int protocol, final NsdManager.DiscoveryListener listener) {
        final Process p;
        try { p = browse(type, false); }
        catch (Exception e) { listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR); return; }
        browses.put(listener, p);
        new Thread(new Runnable() { @Override public void run() {
            // "+;interface;protocol;name;type;domain" for each service that appears
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.split(";");
                    if (f.length < 6 || !f[0].equals("+")) continue;
                    NsdServiceInfo found = new NsdServiceInfo();
                    found.setServiceName(unescape(f[3])); found.setServiceType(type);
                    listener.onServiceFound(found);
                }
            } catch (Exception e) { }
        } }).start();
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        Process p = browses.remove(listener);
        if (p != null) p.destroy();
    }

    @Implementation
    @Override
    protected void resolveService(final NsdServiceInfo info, final NsdManager.ResolveListener listener) {
        new Thread(new Runnable() { @Override public void run() {
            // "=;interface;protocol;name;type;domain;host;address;port;txt" for each resolved service
            Process p = null;
            try {
                p = browse(info.getServiceType(), true);
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.split(";", 10);
                    if (f.length < 9 || !f[0].equals("=") || !unescape(f[3]).equals(info.getServiceName())) continue;
                    NsdServiceInfo res = new NsdServiceInfo();
                    res.setServiceName(info.getServiceName()); res.setServiceType(info.getServiceType());
                    res.setHost(InetAddress.getByName(f[7])); res.setPort(Integer.parseInt(f[8]));
                    listener.onServiceResolved(res);
                    return;
                }
            } catch (Exception e) {
            } finally { if (p != null) p.destroy(); }
            listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
        } }).start();
    }

    /** avahi-browse of one type ("_ipp._tcp." or without the dot); resolving, it ends once all are resolved. */
    private static Process browse(String type, boolean resolve) throws Exception {
        String t = type.endsWith(".") ? type.substring(0, type.length() - 1) : type;
        return new ProcessBuilder(resolve ? new String[] {"avahi-browse", "-p", "-k", "-r", "-t", t}
                : new String[] {"avahi-browse", "-p", "-k", t}).redirectErrorStream(true).start();
    }

    /** avahi-browse writes a name's bytes other than letters, digits, - and _ as \DDD (decimal), or \. and \\. */
    private static String unescape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 3 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 4)));
                i += 3;
            } else if (c == '\\' && i + 1 < s.length()) b.write(s.charAt(++i));
            else b.write(c);
        }
        return new String(b.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
