/*
 * Joins the host stand-ins that are not shadows to the app under Robolectric. PageDriver (the
 * tests and the start command) calls install before it starts MainActivity.
 */
package com.velsaza.printer.host;

import android.app.Application;

public final class Host {
    private Host() {}

    public static void install(Application app) {
        // MediaStore.Downloads (Store saves there from SDK 29 on)
        org.robolectric.Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
    }
}
