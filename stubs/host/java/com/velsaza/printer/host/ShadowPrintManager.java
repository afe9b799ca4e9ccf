/*
 * Stand-in for the print spooler behind PrintManager.print (a host program; Robolectric's
 * PrintManager drops the job). Like the spooler it drives the app's PrintDocumentAdapter through
 * onStart, onLayout with the job's attributes and onWrite of all pages into a file, then onFinish;
 * the written file and the layout's document info are kept for whoever looks at the job.
 */
package com.velsaza.printer.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** The last job's written document, and what its layout declared. */
    public static File spooled;
    public static PrintDocumentInfo info;

    @Implementation
    protected PrintJob print(String name, final PrintDocumentAdapter adapter, PrintAttributes attrs) {
        spooled = null; info = null;
        final CancellationSignal cancel = new CancellationSignal();
        adapter.onStart();
        adapter.onLayout(null, attrs, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo in, boolean changed) {
                info = in;
                final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spool-" + System.nanoTime() + ".pdf");
                try {
                    final ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.parseMode("w"));
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, cancel, new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) { spooled = out; }
                    });
                    fd.close();
                } catch (Exception e) { throw new RuntimeException(e); }
            }
        }, new Bundle());
        adapter.onFinish();
        return null;
    }
}
