/*
 * Lays a drawing layer over a page bitmap after turning the layer by a multiple of a quarter turn.
 * apply normalises the angle, renders a turned copy of layer when one is needed, then draws it
 * filtered and stretched over an ARGB copy of page. The caller loses layer whenever a turn
 * happens, and the returned bitmap may be page itself.
 */
package com.velsaza.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Overlays a transparent drawing bitmap onto the page bitmap, turning it first so it stays
 *  aligned with the page. */
public final class Markup {
    private Markup() {}

    /** Returns a mutable ARGB copy of `page` (or `page` itself if no copy can be made) with `layer`,
     *  turned by `rot` degrees and stretched over the whole page, drawn on top. `layer` is recycled
     *  whenever a turned copy of it is made. */
    public static Bitmap apply(Bitmap page, Bitmap layer, int rot) {
        // Normalises any int to 0..359, e.g. −90 → 270 and 450 → 90. Angles other than 90, 180 and
        // 270 draw the layer unturned.
        int r = ((rot % 360) + 360) % 360;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        Bitmap turned;
        if (r == 90 || r == 270) {
            // A quarter turn swaps width and height. Translating to the canvas centre and drawing
            // the source centred on that origin keeps the turned image inside the new bounds.
            turned = Bitmap.createBitmap(layer.getHeight(), layer.getWidth(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(turned);
            c.translate(turned.getWidth() / 2f, turned.getHeight() / 2f);
            c.rotate(r);
            c.drawBitmap(layer, -layer.getWidth() / 2f, -layer.getHeight() / 2f, p);
            layer.recycle();
        } else if (r == 180) {
            turned = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(turned);
            c.translate(turned.getWidth() / 2f, turned.getHeight() / 2f);
            c.rotate(180);
            c.drawBitmap(layer, -layer.getWidth() / 2f, -layer.getHeight() / 2f, p);
            layer.recycle();
        } else {
            turned = layer;
        }
        // When copy returns null, drawing goes onto page directly, so page must then be mutable for
        // the Canvas to accept it.
        Bitmap out = page.copy(Bitmap.Config.ARGB_8888, true);
        if (out == null) out = page;
        Canvas co = new Canvas(out);
        // The destination rectangle covers the whole page, so the layer is scaled to page size
        // whatever its aspect ratio.
        co.drawBitmap(turned, null, new RectF(0, 0, out.getWidth(), out.getHeight()), p);
        // Recycles only the intermediate turned copy. When no turn was needed, the caller's bitmap
        // is left alive.
        if (turned != layer) turned.recycle();
        return out;
    }
}
