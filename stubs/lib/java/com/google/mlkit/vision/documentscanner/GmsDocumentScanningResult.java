/*
 * Stand-in for ML Kit's scanning result. The scanner screen (Play services) answers with an
 * Intent; this stand-in reads its pages from the extra "pages", an ArrayList of image Uris.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    private final List<Page> pages = new ArrayList<Page>();

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null) return null;
        ArrayList<Uri> uris = data.getParcelableArrayListExtra("pages");
        if (uris == null) return null;
        GmsDocumentScanningResult r = new GmsDocumentScanningResult();
        for (Uri u : uris) r.pages.add(new Page(u));
        return r;
    }

    public List<Page> getPages() { return pages; }

    public static class Page {
        private final Uri uri;
        Page(Uri uri) { this.uri = uri; }
        public Uri getImageUri() { return uri; }
    }
}
