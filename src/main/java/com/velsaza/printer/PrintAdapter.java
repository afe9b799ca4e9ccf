/*
 * Hands an already-rendered PDF file to the Android print framework: onLayout reports the document
 * name, its type and, when known, its page count, and onWrite then copies the file's bytes
 * unchanged into the descriptor the framework supplies. Both callbacks read the three fields fixed
 * at construction, so one adapter serves exactly one file.
 */
package com.velsaza.printer;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streams a print-ready PDF file to the framework. When the page count is known
 * it is declared in onLayout.
 */
public class PrintAdapter extends PrintDocumentAdapter {

    private final File pdf;
    private final String name;
    private final int pageCount;

    public PrintAdapter(File pdf, String name, int pageCount) {
        this.pdf = pdf;
        this.name = name;
        this.pageCount = pageCount;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        // A layout that is cancelled before it starts is reported as cancelled, and no document
        // info is built.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo.Builder b =
                new PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
        // A count of zero or less leaves the page count unset rather than declaring zero pages.
        if (pageCount > 0) b.setPageCount(pageCount);
        // Every layout reports the content as changed.
        callback.onLayoutFinished(b.build(), true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        InputStream in = null;
        try {
            in = new FileInputStream(pdf);
            OutputStream out = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[65536];
            int n;
            // The whole file is copied in 64 KiB chunks whatever ranges were requested, which is
            // why completion reports ALL_PAGES. Cancellation is checked before each chunk, so a
            // cancelled write can leave the destination partly filled.
            while ((n = in.read(buf)) > 0) {
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buf, 0, n);
            }
            out.flush();
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            // A null exception message is replaced by a fixed text, so the failure callback always
            // gets a non-null string.
            callback.onWriteFailed(e.getMessage() == null ? "write failed" : e.getMessage());
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignore) {}
        }
    }
}
