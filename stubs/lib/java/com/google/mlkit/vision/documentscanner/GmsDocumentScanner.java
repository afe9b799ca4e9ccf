/*
 * Stand-in for ML Kit's document scanner client. The real scanner is a screen of Google Play
 * services, a host program; this one hands out an IntentSender for the scanner screen, with the
 * page limit and whether gallery import is allowed. The screen answers with the scanned pages as
 * GmsDocumentScanningResult reads them.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent screen = new Intent("com.google.mlkit.vision.documentscanner.SCAN")
                .putExtra("pageLimit", options.pageLimit).putExtra("galleryImport", options.galleryImport);
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, screen, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
