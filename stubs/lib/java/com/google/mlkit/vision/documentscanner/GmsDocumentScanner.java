/*
 * Stand-in for ML Kit's document scanner client. The real scanner is a screen of Google Play
 * services, a host program that is not rebuilt here, so the intent task always fails, as it does
 * on a device whose Play services cannot run the scanner.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        return Tasks.forException(new IllegalStateException("the document scanner needs Google Play services"));
    }
}
