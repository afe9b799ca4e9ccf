/*
 * Stand-in for the system's USB permission dialog behind UsbManager.requestPermission (Robolectric's
 * UsbManager keeps no request). The request waits as a prompt; answer() gives or refuses the
 * permission and sends the app's PendingIntent with the device and EXTRA_PERMISSION_GRANTED, as the
 * system does when the user picks.
 */
package com.velsaza.printer.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {
    /** The request the dialog shows, or null. */
    public static UsbDevice asked;
    private static PendingIntent reply;
    private static ShadowUsbPermission shown;

    @Implementation
    protected void requestPermission(UsbDevice d, PendingIntent pi) {
        asked = d; reply = pi; shown = this;
    }

    /** The user's pick on the dialog. */
    public static void answer(boolean grant) throws PendingIntent.CanceledException {
        UsbDevice d = asked;
        asked = null;
        if (grant) shown.grantPermission(d);
        reply.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
    }
}
