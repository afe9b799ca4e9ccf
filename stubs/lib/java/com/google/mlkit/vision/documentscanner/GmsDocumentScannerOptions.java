/*
 * Stand-in for ML Kit's document scanner options (com.google.mlkit:play-services-mlkit-document-
 * scanner, not served here). Keeps what the builder is given; the scanner screen shows the page
 * limit and whether gallery import is allowed.
 */
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_FULL = 1;

    final boolean galleryImport;
    final int pageLimit, mode;
    final int[] formats;

    private GmsDocumentScannerOptions(Builder b) {
        galleryImport = b.galleryImport; pageLimit = b.pageLimit; mode = b.mode; formats = b.formats;
    }

    public static class Builder {
        private boolean galleryImport = true;
        private int pageLimit = 0, mode = SCANNER_MODE_FULL;
        private int[] formats = { RESULT_FORMAT_JPEG };

        public Builder setGalleryImportAllowed(boolean on) { galleryImport = on; return this; }
        public Builder setPageLimit(int n) { pageLimit = n; return this; }
        public Builder setResultFormats(int format, int... more) {
            formats = new int[more.length + 1];
            formats[0] = format;
            System.arraycopy(more, 0, formats, 1, more.length);
            return this;
        }
        public Builder setScannerMode(int m) { mode = m; return this; }
        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(this); }
    }
}
