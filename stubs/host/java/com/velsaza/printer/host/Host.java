/*
 * Joins the host stand-ins that are not shadows to the app under Robolectric. PageDriver (the
 * tests and the start command) calls install before it starts MainActivity.
 */
package com.velsaza.printer.host;

import android.app.Application;
import android.content.pm.Signature;

import java.io.File;
import java.security.KeyStore;

public final class Host {
    private Host() {}

    /** The test key the installed app is signed with (README: signing an update). */
    public static final File KEY = new File("stubs/host/keys/app.p12");

    public static void install(Application app) {
        // MediaStore.Downloads (Store saves there from SDK 29 on)
        org.robolectric.Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        // an installed app carries its signing certificate
        try {
            KeyStore ks = KeyStore.getInstance(KEY, "printa".toCharArray());
            org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(ks.getCertificate("app").getEncoded()) };
        } catch (Exception e) { throw new RuntimeException(e); }
        // the phone's back camera
        BackCamera.install(app);
    }
}
