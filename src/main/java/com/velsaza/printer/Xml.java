/*
 * A small pull parser over an XML string: each next() call moves pos past one event (start tag,
 * end tag or text) and overwrites the shared fields type, local, prefix, text, emptyTag and attrs,
 * which the accessors then read. Comments, processing instructions and declarations are passed
 * over silently. CDATA comes back raw as TEXT, while other text and attribute values go through
 * decode for entity references. Callers must call next() before reading anything, and skip() calls
 * next() repeatedly to consume a whole element. Names are split at the first colon into prefix and
 * local part, with no namespace resolution.
 */
package com.velsaza.printer;

import java.util.HashMap;
import java.util.Map;

public final class Xml {

    public static final int START = 1;

    public static final int END = 2;

    public static final int TEXT = 3;

    public static final int EOF = 4;

    private final String source;

    private int pos = 0;

    /**
     * Starts at EOF, so accessors report no event until next() runs.
     */
    private int type = EOF;

    private String local = "";

    private String prefix = "";

    private String text = "";

    private boolean emptyTag;

    /**
     * Cleared and refilled for every start or end tag; TEXT events leave the previous tag's
     * attributes in place.
     */
    private HashMap<String, String> attrs = new HashMap<>();

    public Xml(String src) {
        this.source = src;
    }

    /**
     * Decodes as UTF-8 and falls back to the platform charset only if that encoding name is
     * rejected; a leading U+FEFF byte order mark is dropped so it never shows up as text.
     */
    public static Xml of(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        if (text.length() > 0 && text.charAt(0) == 0xFEFF) {
            text = text.substring(1);
        }
        return new Xml(text);
    }

    public int type() {
        return type;
    }

    public String name() {
        return local;
    }

    public String ns() {
        return prefix;
    }

    public String text() {
        return text;
    }

    public boolean selfClosed() {
        return emptyTag;
    }

    /**
     * Tries the exact key first, then compares the parts after the first colon on both sides, so
     * attr("android:id") also finds "id" or "x:id"; if several prefixed keys match, HashMap
     * iteration order decides which value is returned.
     */
    public String attr(String key) {
        String exact = attrs.get(key);
        if (exact != null) {
            return exact;
        }
        int colon = key.indexOf(':');
        String noNs = colon > 0 ? key.substring(colon + 1) : key;
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            String name = e.getKey();
            int c = name.indexOf(':');
            String localPart = c > 0 ? name.substring(c + 1) : name;
            if (localPart.equals(noNs)) {
                return e.getValue();
            }
        }
        return null;
    }

    public boolean is(String localName) {
        return type == START && local.equals(localName);
    }

    /**
     * Does nothing unless the current event is a non-empty START. Depth trace for
     * <a><b/><c></c></a> starting on a: b is self-closed and leaves depth at 1, c makes it 2, the
     * end tag of c makes it 1 again, and the end tag of a makes it 0, so the parser stops
     * positioned on that END.
     */
    public void skip() {
        if (type != START || emptyTag) {
            return;
        }
        int depth = 1;
        while (depth > 0 && next()) {
            if (type == START && !emptyTag) {
                depth++;
            } else if (type == END) {
                depth--;
            }
        }
    }

    /**
     * The loop repeats only for constructs that are skipped; every other branch returns one event.
     */
    public boolean next() {
        int len = source.length();
        while (pos < len) {
            int lt = source.indexOf('<', pos);
            if (lt < 0) {
                // No tag follows, so the rest of the input becomes one TEXT event. Whitespace is
                // not trimmed, and only an empty remainder yields EOF.
                String t = decode(source.substring(pos));
                text = t;
                pos = len;
                type = t.length() > 0 ? TEXT : EOF;
                return type != EOF;
            }
            // Text before the next '<' is returned on its own, and pos stays on '<' so the
            // following call reads the tag.
            if (lt > pos) {
                String t = decode(source.substring(pos, lt));
                pos = lt;
                type = TEXT;
                text = t;
                return true;
            }
            if (source.startsWith("<!--", pos)) {
                // An unterminated comment consumes the rest of the input.
                int end = source.indexOf("-->", pos + 4);
                pos = end < 0 ? len : end + 3;
                continue;
            }
            if (source.startsWith("<![CDATA[", pos)) {
                int end = source.indexOf("]]>", pos + 9);
                String content = source.substring(pos + 9, end < 0 ? len : end);
                pos = end < 0 ? len : end + 3;
                type = TEXT;
                text = content;
                return true;
            }
            // Covers <?...?> and <!...> forms, ending at the first '>'.
            if (source.startsWith("<?", pos) || source.startsWith("<!", pos)) {
                int end = source.indexOf('>', pos);
                pos = end < 0 ? len : end + 1;
                continue;
            }
            if (source.startsWith("</", pos)) {
                int end = source.indexOf('>', pos);
                String tag = source.substring(pos + 2, end < 0 ? len : end).trim();
                pos = end < 0 ? len : end + 1;
                split(tag);
                type = END;
                return true;
            }
            // Finds the closing '>' while ignoring any inside quoted values, so <a t="x>y"> stays
            // one tag.
            int i = pos + 1;
            char quote = 0;
            while (i < len) {
                char c = source.charAt(i);
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '>') {
                    break;
                }
                i++;
            }
            String tag = source.substring(pos + 1, Math.min(i, len));
            pos = Math.min(i + 1, len);
            // A self-closed tag produces no END event, so callers must check selfClosed().
            emptyTag = tag.endsWith("/");
            if (emptyTag) tag = tag.substring(0, tag.length() - 1);
            readAttrs(tag);
            type = START;
            return true;
        }
        type = EOF;
        return false;
    }

    private void split(String tag) {
        int sp = tag.indexOf(' ');
        setNames(sp >= 0 ? tag.substring(0, sp) : tag);
        attrs.clear();
    }

    /**
     * For `img src='a.png' alt=x` this sets the name to img, then stores src=a.png and alt=x; a
     * bare key at the end of the tag gets "".
     */
    private void readAttrs(String tag) {
        int i = 0;
        int len = tag.length();
        while (i < len && !isSpace(tag.charAt(i))) i++;
        setNames(tag.substring(0, i));
        attrs.clear();
        while (i < len) {
            while (i < len && isSpace(tag.charAt(i))) i++;
            int ks = i;
            while (i < len) {
                char c = tag.charAt(i);
                if (c == '=' || isSpace(c)) break;
                i++;
            }
            String key = tag.substring(ks, i);
            // Skips whitespace and '=' together, so `a = "b"` parses the same as `a="b"`.
            while (i < len) {
                char c = tag.charAt(i);
                if (isSpace(c) || c == '=') {
                    i++;
                } else {
                    break;
                }
            }
            char q = 0;
            if (i < len && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                q = tag.charAt(i);
                i++;
            }
            int vs = i;
            if (q != 0) {
                while (i < len && tag.charAt(i) != q) i++;
            } else {
                while (i < len) {
                    char c = tag.charAt(i);
                    if (isSpace(c)) break;
                    i++;
                }
            }
            // Empty keys are dropped, and a repeated key keeps its later value.
            if (key.length() > 0) attrs.put(key, decode(tag.substring(vs, Math.min(i, len))));
            // Steps past the closing quote.
            if (q != 0 && i < len) i++;
        }
    }

    private void setNames(String n) {
        int colon = n.indexOf(':');
        if (colon > 0) {
            prefix = n.substring(0, colon);
            local = n.substring(colon + 1);
        } else {
            prefix = "";
            local = n;
        }
    }

    /**
     * Returns the input unchanged when it has no '&'. An '&' with no ';' within 10 characters is
     * copied literally. Both "&#x41;" and "&#65;" become 'A', unparsable numbers become '?', and
     * unknown names are kept as written.
     */
    private static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != '&') {
                b.append(c);
                i++;
                continue;
            }
            int semi = s.indexOf(';', i);
            if (semi < 0 || semi - i > 10) {
                b.append(c);
                i++;
                continue;
            }
            String k = s.substring(i + 1, semi);
            if (k.equals("amp")) b.append('&');
            else if (k.equals("lt")) b.append('<');
            else if (k.equals("gt")) b.append('>');
            else if (k.equals("quot")) b.append('"');
            else if (k.equals("apos")) b.append('\'');
            else if (k.startsWith("#x") || k.startsWith("#X")) {
                try {
                    b.appendCodePoint(Integer.parseInt(k.substring(2), 16));
                } catch (Exception e) { b.append('?'); }
            } else if (k.startsWith("#")) {
                try {
                    b.appendCodePoint(Integer.parseInt(k.substring(1)));
                } catch (Exception e) { b.append('?'); }
            } else {
                b.append('&').append(k).append(';');
            }
            i = semi + 1;
        }
        return b.toString();
    }

    /**
     * Only these four characters count as whitespace between names and attributes.
     */
    private static boolean isSpace(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }
}
