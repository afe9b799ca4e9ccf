/*
 * Stand-in for ML Kit's GmsDocumentScanning (not served here): hands out the stand-in scanner.
 */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
