/*
 * Static pass-throughs, each forwarding a single framework call on a MainActivity or Context and
 * returning its result unchanged. None of them checks the API level, so whether these newer calls
 * may run is left to the caller.
 */
package com.velsaza.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricPrompt;
import android.window.OnBackInvokedDispatcher;

import java.util.concurrent.Executor;

/**
 * Thin wrappers around newer framework APIs.
 */
public final class ApiCompat {

    /** Registers a broadcast receiver with the given flags. */
    public static Intent registerReceiver(MainActivity a, BroadcastReceiver r, IntentFilter f, int flags) {
        // The flags are passed straight to Context.registerReceiver, and its returned Intent comes
        // back unchanged.
        return a.registerReceiver(r, f, flags);
    }

    /** Creates a BiometricPrompt.Builder. */
    public static BiometricPrompt.Builder createBiometricBuilder(Context ctx) {
        return new BiometricPrompt.Builder(ctx);
    }

    /** Returns the activity's OnBackInvokedDispatcher. */
    public static OnBackInvokedDispatcher backDispatcher(MainActivity a) {
        return a.getOnBackInvokedDispatcher();
    }

    /** Returns the activity's main-thread executor. */
    public static Executor mainExecutor(MainActivity a) {
        return a.getMainExecutor();
    }

    /** Does nothing. */
    public static void noop() {}
}
