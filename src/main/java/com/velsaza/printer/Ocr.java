/*
 * Runs Tesseract OCR with Arabic and English data. prepare copies the trained-data files from
 * assets into filesDir/tessdata; text and words then lazily create a single engine in the static
 * api and reuse it across calls until stop ends it. Every entry point is synchronized on the
 * class, so the shared engine serves one call at a time. Failures give empty results, never
 * exceptions.
 */
package com.velsaza.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tesseract OCR for Arabic + English, using trained data copied from assets.
 */
final class Ocr {
    /**
     * Also stored in readyFor, so a change here forces the engine to be rebuilt.
     */
    static final String LANGS = "ara+eng";

    private Ocr() {}

    /**
     * Skips a file whose copy already has the asset stream's available() length. A failed length
     * check falls through to copying, and any copy failure makes the whole call return false.
     */
    static synchronized boolean prepare(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "tessdata");
        if (!dir.exists() && !dir.mkdirs()) return false;
        String[] files = new String[] {"ara.traineddata", "eng.traineddata"};
        for (String f : files) {
            File out = new File(dir, f);
            try {
                java.io.InputStream probe = ctx.getAssets().open("tessdata/" + f);
                long len = probe.available();
                probe.close();
                // A copy cut short earlier has a different length, so it is written again here.
                if (out.exists() && out.length() == len) continue;
            } catch (Throwable ignore) {}
            java.io.InputStream in = null;
            java.io.OutputStream os = null;
            try {
                in = ctx.getAssets().open("tessdata/" + f);
                os = new java.io.FileOutputStream(out);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } catch (Throwable t) {
                return false;
            } finally {
                try { if (in != null) in.close(); } catch (Throwable ignore) {}
                try { if (os != null) os.close(); } catch (Throwable ignore) {}
            }
        }
        return true;
    }

    /**
     * x and y are the box's top-left in bitmap pixels; w and h are both positive.
     */
    static final class Word {
        final String text; final int x, y, w, h;
        Word(String t, int x, int y, int w, int h) { this.text = t; this.x = x; this.y = y; this.w = w; this.h = h; }
    }

    private static TessBaseAPI api = null;
    /**
     * The language string the engine was built for; "" means no engine.
     */
    private static String readyFor = "";

    static synchronized String text(Context ctx, Bitmap in) {
        if (in == null) return "";
        if (!prepare(ctx)) return "";
        try {
            // The engine is rebuilt only when there is none or its languages differ, and any old
            // one is ended first.
            if (api == null || !readyFor.equals(LANGS)) {
                if (api != null) { try { api.end(); } catch (Throwable ignore) {} api = null; }
                TessBaseAPI t = new TessBaseAPI();
                // Tesseract's init takes the parent of the tessdata folder, so filesDir itself is
                // passed.
                String dataPath = new File(ctx.getFilesDir(), "").getAbsolutePath();
                // When init fails, api stays null, so the next call tries again.
                if (!t.init(dataPath, LANGS)) { try { t.end(); } catch (Throwable ignore) {} return ""; }
                t.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
                api = t;
                readyFor = LANGS;
            }
            api.setImage(in);
            String out = api.getUTF8Text();
            if (out == null) out = "";
            return out.trim();
        } catch (Throwable t) { return ""; }
    }

    /** OCR واحد وإرجاع الكلمات مع إحداثياتها */
    static synchronized List<Word> words(Context ctx, Bitmap in) {
        List<Word> out = new ArrayList<Word>();
        if (in == null || !prepare(ctx)) return out;
        try {
            if (api == null || !readyFor.equals(LANGS)) {
                if (api != null) { try { api.end(); } catch (Throwable ignore) {} api = null; }
                TessBaseAPI t = new TessBaseAPI();
                String dataPath = new File(ctx.getFilesDir(), "").getAbsolutePath();
                if (!t.init(dataPath, LANGS)) { try { t.end(); } catch (Throwable ignore) {} return out; }
                t.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
                api = t;
                readyFor = LANGS;
            }
            api.setImage(in);
            // يشغّل التعرّف قبل قراءة الكلمات
            api.getUTF8Text();
            ResultIterator it = api.getResultIterator();
            if (it == null) return out;
            it.begin();
            do {
                String wtext = it.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD);
                Rect r = it.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD);
                // Words with a blank text or an empty box are skipped.
                if (wtext != null && r != null && r.width() > 0 && r.height() > 0) {
                    String clean = wtext.trim();
                    if (clean.length() > 0) out.add(new Word(clean, r.left, r.top, r.width(), r.height()));
                }
            } while (it.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));
            it.delete();
        } catch (Throwable ignore) {
        }
        // If recognition throws partway, the words collected so far are still returned.
        return out;
    }

    static synchronized void stop() {
        if (api != null) { try { api.end(); } catch (Throwable ignore) {} }
        // Clearing readyFor makes the next text or words call build a fresh engine.
        api = null; readyFor = "";
    }
}
