/*
 * Stand-in for the system package manager reading an APK file (getPackageArchiveInfo), which
 * Robolectric cannot do with GET_SIGNATURES: the package name comes from Debian's aapt (the
 * package attribute of the archive's binary AndroidManifest.xml), and the v1 (JAR) signing
 * certificates from the archive with java.util.jar. Every entry must verify and carry the same
 * certificates, or the archive is refused (null), as on a device.
 */
package com.velsaza.printer.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkArchive extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            Process p = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
            Matcher m = Pattern.compile("(?m)^package: name='([^']+)'").matcher(out);
            if (p.waitFor() != 0 || !m.find()) return null;
            PackageInfo pi = new PackageInfo();
            pi.packageName = m.group(1);
            if ((flags & PackageManager.GET_SIGNATURES) == 0) return pi;
            Certificate[] certs = null;
            try (JarFile jar = new JarFile(path, true)) {
                byte[] buf = new byte[65536];
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                    JarEntry e = en.nextElement();
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    // reading to the end checks the entry's digest; a changed entry throws
                    try (InputStream in = jar.getInputStream(e)) { while (in.read(buf) >= 0) { } }
                    Certificate[] c = e.getCertificates();
                    if (c == null || (certs != null && !Arrays.equals(c, certs))) return null;
                    certs = c;
                }
            }
            if (certs == null) return null;
            pi.signatures = new Signature[certs.length];
            for (int i = 0; i < certs.length; i++) pi.signatures[i] = new Signature(certs[i].getEncoded());
            return pi;
        } catch (Exception e) { return null; }
    }
}
