/*
 * Draws a fixed 1240x1754 test-print bitmap: a header band, a confirmation line with the printer
 * name, app version and current date and time, eight color swatches, a 16-step gray ramp, eight
 * lines of growing stroke width, and a framed box. One Paint is reused throughout, so each block
 * sets its own color, size, typeface, alignment and style before drawing. Right-aligned text is
 * anchored at x = W-60, and the two bottom notes are centered.
 */
package com.velsaza.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * صفحة تجربة للطباعة — 1240×1754 بكسل: رأس، اسم الطابعة والإصدار والتاريخ، مربعات ألوان،
 * تدرّج رمادي، خطوط بسُمك متدرّج، وإطار.
 */
public final class TestPage {
    private TestPage() {}

    public static Bitmap draw(String printerName, String version) {
        final int W = 1240, H = 1754;
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int NAVY = 0xFF0E2233, ACCENT = 0xFF2FB6FF, SUB = 0xFF33475B;

        // رأس الصفحة
        p.setColor(NAVY); c.drawRect(0, 0, W, 172, p);
        p.setColor(ACCENT); c.drawRect(0, 172, W, 180, p);
        p.setColor(Color.WHITE); p.setTextAlign(Paint.Align.RIGHT);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(60); c.drawText("المطبعة", W - 60, 106, p);
        p.setTypeface(Typeface.DEFAULT); p.setTextSize(27);
        c.drawText("صفحة تجربة — تأكيد إن الطباعة شغالة", W - 60, 148, p);

        // رسالة التأكيد
        p.setColor(NAVY); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(44);
        c.drawText("لو الكلام ده طالع واضح، الطباعة تمام", W - 60, 262, p);
        p.setTypeface(Typeface.DEFAULT); p.setTextSize(29); p.setColor(SUB);
        c.drawText("الطابعة: " + printerName, W - 60, 322, p);
        c.drawText("إصدار التطبيق: " + version, W - 60, 366, p);
        // The date is taken from the clock at draw time and formatted with an Arabic locale.
        String date = new SimpleDateFormat("dd/MM/yyyy  HH:mm", new Locale("ar")).format(new Date());
        c.drawText("التاريخ: " + date, W - 60, 410, p);

        // مربعات ألوان
        final int[] swatches = {0xFF000000,0xFF3A3A3A,0xFF777777,0xFFAAAAAA,
                            0xFF2FB6FF,0xFF1FD1A5,0xFFFFB020,0xFFE23B3B};
        for (int i = 0; i < swatches.length; i++) {
            p.setColor(swatches[i]);
            // Each swatch is 132 wide with an 8-pixel gap; the last one ends at 1172, inside the
            // 60-pixel right margin.
            c.drawRect(60 + i * 140, 456, 52 + (i + 1) * 140, 576, p);
        }
        // تدرّج رمادي من الأبيض للأسود في 16 درجة
        for (int i = 0; i < 16; i++) {
            // The gray steps down by 17: i=0 gives 255 (white) and i=15 gives 0 (black).
            int gray = 255 - i * 17; if (gray < 0) gray = 0;
            p.setColor(0xFF000000 | gray << 16 | gray << 8 | gray);
            // Each step is 66 wide with a 4-pixel gap; the last one ends at 1176.
            c.drawRect(60 + i * 70, 600, 56 + (i + 1) * 70, 700, p);
        }

        // خطوط بسُمك من 1 لـ8
        p.setColor(0xFF000000);
        for (int i = 1; i <= 8; i++) {
            p.setStrokeWidth(i);
            // The lines sit 24 pixels apart, from y=760 to y=928.
            c.drawLine(60, 736 + i * 24, W - 60, 736 + i * 24, p);
        }
        // إطار بسُمك 3
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(NAVY);
        // The style goes back to FILL so the text drawn after it is filled.
        c.drawRect(60, 980, W - 60, 1200, p); p.setStyle(Paint.Style.FILL);

        // تعليقات تحت
        p.setTextAlign(Paint.Align.CENTER); p.setTextSize(26); p.setColor(0xFF6B7F92);
        // This text sits at y=1100, inside the frame that runs from 980 to 1200.
        c.drawText("الإطار ده لازم يطلع كامل من الأربع جهات", W / 2, 1100, p);
        p.setTextSize(24); p.setColor(0xFF8FA3B4);
        c.drawText("مفيش إنترنت ولا حساب — كل حاجة بتتم على شبكتك", W / 2, 1684, p);
        return bmp;
    }
}
