/*
 * Stand-in for android.graphics.pdf.PdfRenderer, whose native part does not exist under
 * Robolectric: it opens the document with Apache PDFBox and draws pages with PDFBox's Java2D
 * renderer through the page transform, so imports, previews and the 1200 dpi vector path run.
 */
package com.velsaza.printer.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument doc;
    PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // the descriptor stays open: its owner closes it
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        doc = Loader.loadPDF(bo.toByteArray());
        renderer = new PDFRenderer(doc);
    }

    @Implementation
    protected int getPageCount() { return doc.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try { doc.close(); } catch (IOException ignored) { }
    }
}
