/*
 * Lays a drawing layer over a page bitmap after turning the layer by a multiple of a quarter turn.
 * apply normalises the angle, renders a turned copy of rotated when one is needed, then draws it
 * filtered and stretched over an ARGB copy of app. The caller loses rotated whenever a turn
 * happens, and the returned bitmap may be app itself.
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

    /** Returns a mutable ARGB copy of `app` (or `app` itself if no copy can be made) with `rotated`,
     *  turned by `rot` degrees and stretched over the whole page, drawn on top. `rotated` is recycled
     *  whenever a turned copy of it is made. */
    public static Bitmap apply(Bitmap app, Bitmap rotated, int rot) {
        // Normalises any int to 0..359, e.g. −90 → 270 and 450 → 90. Angles other than 90, 180 and
        // 270 draw the layer unturned.
        int r = ((rot % 360) + 360) % 360;
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG
                | android.graphics.Paint.FILTER_BITMAP_FLAG);
        android.graphics.Bitmap rot2;
        if (r == 90 || r == 270) {
            // A quarter turn swaps width and height. Translating to the canvas centre and drawing
            // the source centred on that origin keeps the turned image inside the new bounds.
            rot2 = android.graphics.Bitmap.createBitmap(rotated.getHeight(), rotated.getWidth(), android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(rot2);
            c.translate(rot2.getWidth() / 2f, rot2.getHeight() / 2f);
            c.rotate(r);
            c.drawBitmap(rotated, -rotated.getWidth() / 2f, -rotated.getHeight() / 2f, p);
            rotated.recycle();
        } else if (r == 180) {
            rot2 = android.graphics.Bitmap.createBitmap(rotated.getWidth(), rotated.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(rot2);
            c.translate(rot2.getWidth() / 2f, rot2.getHeight() / 2f);
            c.rotate(180);
            c.drawBitmap(rotated, -rotated.getWidth() / 2f, -rotated.getHeight() / 2f, p);
            rotated.recycle();
        } else {
            rot2 = rotated;
        }
        // When copy returns null, drawing goes onto app directly, so app must then be mutable for
        // the Canvas to accept it.
        android.graphics.Bitmap out = app.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        if (out == null) out = app;
        android.graphics.Canvas co = new android.graphics.Canvas(out);
        // The destination rectangle covers the whole page, so the layer is scaled to page size
        // whatever its aspect ratio.
        co.drawBitmap(rot2, null, new android.graphics.RectF(0, 0, out.getWidth(), out.getHeight()), p);
        // Recycles only the intermediate turned copy. When no turn was needed, the caller's bitmap
        // is left alive.
        if (rot2 != rotated) rot2.recycle();
        return out;
    }
}
