/*
 * Stand-in for tesseract4android's ResultIterator: walks the words that the stand-in TessBaseAPI
 * read from the tesseract program's TSV output. Only word level exists here.
 */
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import java.util.List;

public class ResultIterator {

    static final class Word {
        final String text; final Rect box;
        Word(String text, Rect box) { this.text = text; this.box = box; }
    }

    private List<Word> words;
    private int at = 0;

    ResultIterator(List<Word> words) { this.words = words; }

    public void begin() { at = 0; }

    public boolean next(int level) { return ++at < words.size(); }

    public String getUTF8Text(int level) { return at < words.size() ? words.get(at).text : null; }

    public Rect getBoundingRect(int level) { return at < words.size() ? words.get(at).box : null; }

    /** Frees what the iterator holds; it walks nothing after this. */
    public void delete() { words = java.util.Collections.emptyList(); }
}
