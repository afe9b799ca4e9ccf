/*
 * Stand-in for the device's Google Play services, a host program on the phone, as
 * GoogleApiAvailability.isGooglePlayServicesAvailable asks for it (through GoogleApiAvailabilityLight,
 * which holds the check; GoogleApiAvailability itself names androidx classes not served here). Its
 * part the app uses, the document scanner screen, is the ML Kit stand-in (stubs/lib) that the start
 * command shows, so the device reports Play services present.
 */
package com.velsaza.printer.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApiAvailabilityLight.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minVersion) { return ConnectionResult.SUCCESS; }
}
