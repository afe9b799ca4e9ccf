/*
 * Stand-in for PdfRenderer.Page (see ShadowPdfRenderer): sizes in points from PDFBox, and render
 * draws the page with PDFBox's Java2D renderer through the given (or the fitting) transform, clip
 * and all, over what the bitmap already holds.
 */
package com.velsaza.printer.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer doc;
    private int index, width, height;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
        this.doc = Shadow.extract(owner);
        this.index = index;
        PDPage p = doc.doc.getPage(index);
        PDRectangle box = p.getCropBox();
        boolean turned = p.getRotation() % 180 != 0;
        width = Math.round(turned ? box.getHeight() : box.getWidth());
        height = Math.round(turned ? box.getWidth() : box.getHeight());
    }

    @Implementation protected int getIndex() { return index; }
    @Implementation protected int getWidth() { return width; }
    @Implementation protected int getHeight() { return height; }
    /**
     * Does nothing here; Android's close frees the page and throws IllegalStateException when the
     * page is closed a second time.
     */
    @Implementation protected void close() { }

    /**
     * The mode is ignored and nothing is checked, unlike Android, which throws
     * IllegalArgumentException for a bitmap that is not ARGB_8888 or a mode other than
     * RENDER_MODE_FOR_DISPLAY and RENDER_MODE_FOR_PRINT.
     */
    @Implementation
    protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) throws IOException {
        int w = dest.getWidth(), h = dest.getHeight();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setBackground(Color.WHITE);
        if (clip != null) g.clipRect(clip.left, clip.top, clip.width(), clip.height());
        if (transform == null) {
            g.scale(w / (double) width, h / (double) height);
        } else {
            float[] v = new float[9];
            transform.getValues(v);
            g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        }
        doc.renderer.renderPageToGraphics(index, g, 1f);
        g.dispose();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        Bitmap layer = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(layer, 0, 0, null);
        layer.recycle();
    }
}
