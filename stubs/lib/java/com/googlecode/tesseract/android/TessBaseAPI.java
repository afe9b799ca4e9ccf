/*
 * Stand-in for tesseract4android's TessBaseAPI (its native library does not run here). It hands
 * the work on to Debian's `tesseract` program: setImage writes the bitmap as a PNG, and the first
 * read after it runs `tesseract <png> stdout --tessdata-dir <dataPath>/tessdata -l <langs> --psm
 * <mode> -c tessedit_create_tsv=1`, keeping the words with their boxes; the text is those words joined by line.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {

    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;
        private PageSegMode() {}
    }

    public static final class PageIteratorLevel {
        public static final int RIL_WORD = 3;
        private PageIteratorLevel() {}
    }

    private String dataPath, langs;
    private int psm = PageSegMode.PSM_AUTO;
    private File image;
    private List<ResultIterator.Word> words;
    private String text;

    public boolean init(String dataPath, String language) {
        File dir = new File(dataPath, "tessdata");
        for (String l : language.split("\\+"))
            if (!new File(dir, l + ".traineddata").isFile()) return false;
        this.dataPath = dataPath;
        this.langs = language;
        return true;
    }

    public void setPageSegMode(int mode) { psm = mode; }

    public void setImage(Bitmap bmp) {
        clear();
        try {
            image = File.createTempFile("ocr", ".png");
            FileOutputStream os = new FileOutputStream(image);
            try { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); } finally { os.close(); }
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public String getUTF8Text() {
        recognize();
        return text;
    }

    public ResultIterator getResultIterator() {
        recognize();
        return new ResultIterator(words);
    }

    public void end() { clear(); }

    private void clear() {
        if (image != null) image.delete();
        image = null; words = null; text = null;
    }

    /** Runs the program once per image and parses its TSV rows (level 5 = one word). */
    private void recognize() {
        if (words != null || image == null) return;
        words = new ArrayList<ResultIterator.Word>();
        StringBuilder sb = new StringBuilder();
        try {
            Process p = new ProcessBuilder("tesseract", image.getAbsolutePath(), "stdout",
                    "--tessdata-dir", new File(dataPath, "tessdata").getAbsolutePath(),
                    // the tsv output is asked with -c: the "tsv" config file lives only in Debian's tessdata
                    "-l", langs, "--psm", String.valueOf(psm), "-c", "tessedit_create_tsv=1")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            p.waitFor();
            String line = null;
            for (String row : new String(bo.toByteArray(), "UTF-8").split("\n")) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !"5".equals(c[0])) continue;
                String w = c[11].trim();
                if (w.length() == 0) continue;
                int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]);
                words.add(new ResultIterator.Word(w, new Rect(x, y, x + Integer.parseInt(c[8]), y + Integer.parseInt(c[9]))));
                String key = c[2] + "." + c[3] + "." + c[4];
                if (line != null) sb.append(key.equals(line) ? " " : "\n");
                sb.append(w);
                line = key;
            }
        } catch (Exception e) {
            words.clear();
        }
        text = sb.toString();
    }
}
