/*
 * Turns three kinds of input into in-memory print models. A .docx becomes a Doc: a list of
 * paragraph, table, picture and page-break blocks, plus header and footer block lists and page
 * settings. An .xlsx becomes a Book of Sheets holding cell text, merges, column widths, row
 * heights, pictures and print settings. A plain text file becomes a Doc with one paragraph per
 * line. The word and excel paths open the file as a zip, copy named entries into byte arrays
 * through entry(), and walk them with the pull-style Xml reader; most sub-parsers consume events
 * up to their own closing tag, so the caller's loop resumes after that element.
 */
package com.velsaza.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DocParse {

  /**
   * One stretch of paragraph text with one set of formatting. size stays 0 when no sz was read. A
   * non-zero field marks the run as a PAGE or NUMPAGES field, and in that case paragraph() does
   * not append the field's cached result text.
   */
  public static final class Run {
    public String text = "";
    public boolean bold, italic, underline, mono;
    public float size;      // الحجم بالنقطة من sz
    public int color;       // 0 = لون عادي (أسود)
    /** 0 = نص ثابت، 1 = PAGE (رقم الصفحة)، 2 = NUMPAGES (عدد الصفحات) */
    public int field;
    /**
     * Copies every field into a fresh Run so the copy can be restyled on its own; the text String
     * can be shared because Java strings are immutable.
     */
    Run copy() { Run r = new Run(); r.text = text; r.bold = bold; r.italic = italic;
      r.underline = underline; r.mono = mono; r.size = size; r.color = color; r.field = field; return r; }
  }
  /**
   * before, after, indent and first are points converted from twips by paraProps; first goes
   * negative for a hanging indent. align stays 0, the start-side default, unless jc is center,
   * right/end or both/distribute.
   */
  public static final class Para {
    public final List<Run> runs = new ArrayList<>();
    public float before, after, indent, first;
    public int align = 0; // 1=وسط 2=يمين 3=ضبط
    public boolean heading, bullet;
  }
  /**
   * wPt and hPt come from the drawing's extent in EMU divided by 12700, and are 0 when no extent
   * element was found.
   */
  public static final class Pic {
    public byte[] data; public float wPt, hPt;
  }
  /**
   * wPt first takes the cell's own tcW width; row() then overwrites it with the summed grid widths
   * of the spanned columns whenever the table has a tblGrid.
   */
  public static final class Cell {
    public final List<Para> paras = new ArrayList<>();
    public float wPt;
    public int spanX = 1;   // كم عمود يمتد (دمج الأفقي)
    public int spanY = 1;   // كم صف يمتد (الدمج العمودي - يُحسب)
    public boolean cont;    // خلية متابعة دمج عمودي من الصف اللي فوقها
    public int col;         // العمود المنطقي (يُحسب)
  }
  /**
   * Each row holds its cells in document order, so a row with horizontal merges has fewer entries
   * than colW has columns. headerRows counts only tblHeader rows that form an unbroken run
   * starting at row 0.
   */
  public static final class Table {
    public final List<Cell[]> rows = new ArrayList<>();
    public float[] colW = new float[0];
    public int headerRows;   // عدد صفوف الهيدر المتكرّر (tblHeader)
  }
  /**
   * Only one of para, table or pic is set by each constructor; the no-argument constructor sets
   * pageBreak and leaves all three null.
   */
  public static final class Block {
    public Para para; public Table table; public Pic pic;
    public boolean pageBreak;
    Block(Para p) { para = p; }
    Block(Table t) { table = t; }
    Block(Pic p) { pic = p; }
    Block() { pageBreak = true; }
  }
  /**
   * A margin of -1 means no value was read. marginPt keeps 48 unless readSection finds an
   * acceptable value. The four ref strings hold relationship ids captured by readSection and
   * resolved by word() only after the body loop ends.
   */
  public static final class Doc {
    public final List<Block> blocks = new ArrayList<>();
    public float defaultPt = 11f;
    public float marginPt = 48f;
    public float paperWpt, paperHpt;   // 0 = مش محدد في الملف
    public boolean landscape;          // أفقي صريح من الملف
    public float mLpt = -1f, mRpt = -1f, mTpt = -1f, mBpt = -1f;  // هوامش نصية (pt)
    public boolean mono;               // ملف نص مافيهوش عربي → خط ثابت العرض
    public String note;                // ملاحظة
    // ترويسة/تذييل كقائمة Blocks
    public final List<Block> header = new ArrayList<>();
    public final List<Block> footer = new ArrayList<>();
    public final List<Block> firstHeader = new ArrayList<>(); // رأس الصفحة الأولى
    public final List<Block> firstFooter = new ArrayList<>(); // تذييل الصفحة الأولى
    public boolean titlePg;
    public float headerPt = 36f, footerPt = 36f;
    String hRefDefault = "", hRefFirst = "", fRefDefault = "", fRefFirst = "";
  }

  /**
   * sheet() applies these caps. MAX_CELLS limits rows times columns by shrinking the row count:
   * with the full 200 columns, at most 200 rows are kept.
   */
  private static final int MAX_ROWS = 4000;     // سقف أمان للأوراق الضخمة
  private static final int MAX_COLS = 200;
  private static final int MAX_CELLS = 40000;   // سقف الخلايا: لو الورقة أضخم بيتاخد الجزء الأول بس

  private DocParse() {}

  /**
   * Matches the .docx extension case-insensitively or the exact WordprocessingML MIME type. A null
   * name is treated as empty, so only the MIME type can match it.
   */
  public static boolean isWord(String n, String mime) {
    return (n == null ? "" : n.toLowerCase()).endsWith(".docx")
      || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mime);
  }
  public static boolean isExcel(String n, String mime) {
    return (n == null ? "" : n.toLowerCase()).endsWith(".xlsx")
      || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime);
  }
  /** ملف نص عادي (.txt / text/plain) */
  public static boolean isText(String n, String mime) {
    // A null name becomes empty, so a missing name can still match through the MIME type alone.
    String s = n == null ? "" : n.toLowerCase();
    return s.endsWith(".txt") || s.endsWith(".text") || "text/plain".equals(mime);
  }
  /**
   * True when any of the three parsers applies; the caller still has to choose word(), excel() or
   * text() itself.
   */
  public static boolean handles(String n, String mime) {
    return isWord(n, mime) || isExcel(n, mime) || isText(n, mime);
  }

  // ═════════════════════════════════════════════════════════════ word

  public static Doc word(File f) throws IOException {
    // The body loop sees every p and tbl start tag that no sub-parser has already consumed.
    // table() swallows its own paragraphs, so only paragraphs outside tables reach the p branch.
    ZipFile zip = new ZipFile(f);
    try {
      byte[] docXml = entry(zip, "word/document.xml");
      // A zip without word/document.xml fails with an IOException instead of returning an empty
      // Doc.
      if (docXml == null) throw new IOException("الملف مش مستند وورد");
      // Base "word/" makes relative targets such as media/image1.png resolve to
      // word/media/image1.png. rels() also loads the bytes of every non-http target up front.
      Rels rels = rels(zip, "word/_rels/document.xml.rels", "word/");
      Doc d = new Doc();
      Xml x = Xml.of(docXml);
      List<Block> body = d.blocks;
      // Xml.type(): 1 = وسم بداية، 2 = وسم نهاية، 3 = نص
      while (x.next()) {
        if (x.type() != Xml.START) continue;
        // When several sectPr elements appear, readSection overwrites the Doc fields each time, so
        // values from later sections replace earlier ones.
        if (x.name().equals("p")) body.addAll(paragraph(x, rels));
        else if (x.name().equals("tbl")) body.add(new Block(table(x, rels)));
        else if (x.name().equals("sectPr")) readSection(x, d);
      }
      // ترويسة/تذييل
      d.header.addAll(part(zip, rels, d.hRefDefault));
      // Headers and footers are read only after the body loop, because that loop is where
      // readSection fills the ids. An empty id gives an empty list through part().
      d.footer.addAll(part(zip, rels, d.fRefDefault));
      // First-page parts are loaded only when titlePg was seen; without it, a "first" reference id
      // is recorded but never used.
      if (d.titlePg) {
        d.firstHeader.addAll(part(zip, rels, d.hRefFirst));
        d.firstFooter.addAll(part(zip, rels, d.fRefFirst));
      }
      return d;
    } finally { try { zip.close(); } catch (Exception ig) {} }
  }

  /**
   * Resolves a header or footer relationship id to its part and parses it with that part's own
   * relationships, so its images resolve relative to its folder. Each missing link (blank id,
   * unknown id, absent entry) returns an empty list instead of failing.
   */
  private static List<Block> part(ZipFile zip, Rels docRels, String rid) throws IOException {
    List<Block> out = new ArrayList<>();
    if (rid == null || rid.length() == 0) return out;
    String rel = docRels.map.get(rid);
    if (rel == null) return out;
    // An absolute target drops its leading slash, and a relative one is placed under word/. For
    // example, header1.xml becomes word/header1.xml.
    String path = rel.startsWith("/") ? rel.substring(1) : ("word/" + rel);
    byte[] xml = entry(zip, path);
    if (xml == null) return out;
    int slash = path.lastIndexOf('/');
    String base = slash < 0 ? "" : path.substring(0, slash + 1);
    // Builds the part's rels path: word/header1.xml gives base word/ and
    // word/_rels/header1.xml.rels.
    String relsPath = base + "_rels/" + (slash < 0 ? path : path.substring(slash + 1)) + ".rels";
    Rels local = rels(zip, relsPath, base);
    Xml x = Xml.of(xml);
    while (x.next()) {
      if (x.type() != Xml.START) continue;
      if (x.name().equals("p")) out.addAll(paragraph(x, local));
      else if (x.name().equals("tbl")) out.add(new Block(table(x, local)));
    }
    return out;
  }

  private static void readSection(Xml x, Doc d) {
    // A self-closed sectPr has no children, and reading on would consume events that belong to the
    // enclosing loop.
    if (x.selfClosed()) return;
    float mTop = -1f, mLeft = -1f;
    while (x.next()) {
      if (x.type() == Xml.END && x.name().equals("sectPr")) break;
      if (x.type() != Xml.START) continue;
      if (x.name().equals("headerReference") || x.name().equals("footerReference")) {
        // The type attribute picks the slot: "first" goes to the first-page ids, "even" is
        // dropped, and any other value, including a missing one, is treated as the default
        // reference.
        String id = x.attr("id"), ty = x.attr("type");
        if (id != null) {
          boolean hdr = x.name().equals("headerReference");
          if ("first".equals(ty)) { if (hdr) d.hRefFirst = id; else d.fRefFirst = id; }
          else if (!"even".equals(ty)) { if (hdr) d.hRefDefault = id; else d.fRefDefault = id; }
        }
      }
      else if (x.name().equals("titlePg")) d.titlePg = true;
      else if (x.name().equals("pgSz")) {
        try {
          // pgSz is in twips, so w=11906 gives about 595 pt. Sizes of 100 pt or less are rejected,
          // and a missing attribute makes Float.parseFloat(null) throw, which the catch turns into
          // keeping the previous values.
          float w = Float.parseFloat(x.attr("w")) / 20f;
          float h = Float.parseFloat(x.attr("h")) / 20f;
          if (w > 100 && h > 100) {
            d.paperWpt = w; d.paperHpt = h;
            d.landscape = w > h;
          }
        } catch (Exception ig) {}
      }
      else if (x.name().equals("pgMar")) {
        try {
          // twips() returns 0 for a missing attribute, so any margin absent from pgMar is stored
          // as 0 rather than left at -1.
          d.mTpt = twips(x.attr("top"));
          d.mLpt = twips(x.attr("left"));
          d.mRpt = twips(x.attr("right"));
          d.mBpt = twips(x.attr("bottom"));
          // هوامش الرأس/التذييل (على pgMar)
          float hP = twips(x.attr("header")); if (hP > 0) d.headerPt = hP;
          float fP = twips(x.attr("footer")); if (fP > 0) d.footerPt = fP;
          // Only positive top and left margins feed the general margin; the others remain -1 and
          // lose in the max below.
          if (d.mTpt > 0) mTop = d.mTpt;
          if (d.mLpt > 0) mLeft = d.mLpt;
        } catch (Exception ig) {}
      }
    }
    // الهامش العام = الأكبر من العلوي والأيسر لو في المدى المقبول
    float m = Math.max(mTop, mLeft);
    // Example: top 1440 twips (72 pt) and left 1800 (90 pt) give 90, which is out of range, so
    // marginPt stays 48. Top and left both at 1440 give 72, which is accepted. No pgMar leaves -1
    // and keeps the default.
    if (m >= 18 && m <= 72) d.marginPt = m;
  }

  /**
   * Returns a list because one w:p can split into several blocks: a page break or a resolved image
   * ends the current Para, emits it, and starts a fresh one. cur is flushed into p.runs when a new
   * r starts, before breaks and images, and at the end, but only if it has text or a field, so
   * empty runs vanish. A paragraph with no kept runs produces no Para block.
   */
  private static List<Block> paragraph(Xml x, Rels rels) {
    List<Block> out = new ArrayList<>();
    Para p = new Para();
    // An empty <w:p/> yields an empty list, so blank paragraphs add no block to the body.
    if (x.selfClosed()) return out;   // <w:p/> فارغة
    Run cur = null;
    int field = 0;                    // حقل PAGE/NUMPAGES اللي احنا جواه
    while (x.next()) {
      int t = x.type();
      if (t == Xml.END && x.name().equals("p")) break;
      // Closing fldSimple ends the simple field; complex fields are closed by the fldChar "end"
      // branch instead.
      if (t == Xml.END && x.name().equals("fldSimple")) field = 0;
      // النص الصريح بيُضاف للرن الحالي وإلا بيكوّن رناً جديداً
      if (t == Xml.TEXT) {
        // Handles text events that no t branch consumed. Whitespace-only text, such as indentation
        // between tags, is ignored so it does not create runs.
        String txt = x.text();
        if (txt != null && txt.trim().length() > 0) {
          if (cur == null) cur = new Run();
          cur.text += txt;
        }
        continue;
      }
      if (t != Xml.START) continue;
      String n = x.name();
      // del and moveFrom are skipped whole, so text removed by tracked revisions is never added to
      // a run.
      if (n.equals("pPr")) paraProps(x, p);
      else if (n.equals("del") || n.equals("moveFrom")) x.skip();   // تعديل متتبّع محذوف أو منقول من هنا — مش بيتطبع
      else if (n.equals("r")) {
        // Each new r closes the previous run so formatting cannot leak between runs; the new run's
        // rPr then creates cur afresh.
        if (cur != null && (cur.text.length() > 0 || cur.field != 0)) { p.runs.add(cur); cur = null; }
        x.selfClosed();
      }
      else if (n.equals("rPr")) {
        if (cur == null) cur = new Run();
        runProps(x, cur);
      }
      // رقم الصفحة الديناميكي: <w:fldSimple w:instr=" PAGE "> + <w:instrText> PAGE
      else if (n.equals("fldSimple")) field = fieldOf(x.attr("instr"));
      else if (n.equals("instrText")) {
        // The instruction is read from the next event, which must be text. For example, " NUMPAGES
        // " gives 2 and keeps field set until fldChar end. A non-field instruction leaves the
        // current field value unchanged.
        int instrField = fieldOf(x.selfClosed() ? "" : (x.next() ? (x.type() == Xml.TEXT ? x.text() : "") : ""));
        if (instrField != 0) field = instrField;
      }
      else if (n.equals("fldChar")) {
        if ("end".equals(x.attr("fldCharType"))) field = 0;
      }
      else if (n.equals("t")) {
        if (cur == null) cur = new Run();
        // Inside a field, the t element holds the cached result (the number shown when the
        // document was last saved). That text is consumed and dropped, and the run only records
        // which field it is.
        if (field != 0) {
          cur.field = field;
          if (!x.selfClosed()) x.next();   // ابتلاع نص الكاش الثابت
        } else if (!x.selfClosed() && x.next() && x.type() == Xml.TEXT) cur.text += x.text();
      }
      else if (n.equals("tab")) {
        if (cur == null) cur = new Run();
        // A tab is approximated as four spaces in the run text.
        cur.text += "    ";
      }
      else if (n.equals("br") || n.equals("cr")) {
        // Only type="page" forces a page-break block. The text after it continues in a new Para
        // with default properties, because the pPr values already read stay on the emitted Para.
        if ("page".equals(x.attr("type"))) {
          // كسر صفحة يدوي — يقطع الكلام نفسه هنا
          if (cur != null && (cur.text.length() > 0 || cur.field != 0)) {
            p.runs.add(cur); cur = null;
          }
          if (!p.runs.isEmpty()) { out.add(new Block(p)); p = new Para(); }
          out.add(new Block());
        } else {
          if (cur == null) cur = new Run();
          // A line or carriage break stays inside the current run as a newline, so the paragraph
          // is not split.
          cur.text += "\n"; // كسر سطر جوّه الفقرة
        }
      }
      // صورة مدمجة: drawing / pict / object
      else if (n.equals("drawing") || n.equals("pict") || n.equals("object")) {
        // picture() consumes the whole drawing subtree. When it cannot resolve image bytes it
        // returns null, nothing is emitted, and the text continues in the same Para.
        Pic pic = picture(x, rels);
        if (pic != null) {
          if (cur != null && (cur.text.length() > 0 || cur.field != 0)) { p.runs.add(cur); cur = null; }
          if (!p.runs.isEmpty()) { out.add(new Block(p)); p = new Para(); }
          out.add(new Block(pic));
        }
      }
    }
    // Final flush for whatever run and paragraph were still open when the closing p arrived.
    if (cur != null && (cur.text.length() > 0 || cur.field != 0)) p.runs.add(cur);
    if (!p.runs.isEmpty()) out.add(new Block(p));
    return out;
  }

  /** بيطلع فئة الحقل الديناميكي من تعليمته: PAGE=1، NUMPAGES=2، غيره=0 */
  private static int fieldOf(String instr) {
    // Matching is by substring on the upper-cased instruction, so " page \* MERGEFORMAT " still
    // gives 1. Null gives 0.
    if (instr == null) return 0;
    String s = instr.toUpperCase(Locale.US);
    if (s.indexOf("NUMPAGES") >= 0) return 2;     // NUMPAGES فيه PAGE أصلاً، نشيكها أولاً
    if (s.indexOf("PAGE") >= 0) return 1;
    return 0;
  }

  /**
   * Reads pPr children into p until the closing pPr, so the caller's loop resumes after the
   * properties.
   */
  private static void paraProps(Xml x, Para p) {
    if (x.selfClosed()) return;
    while (x.next()) {
      if (x.type() == Xml.END && x.name().equals("pPr")) break;
      if (x.type() != Xml.START) continue;
      String n = x.name();
      if (n.equals("jc")) {
        String v = x.attr("val");
        if ("center".equals(v)) p.align = 1;
        else if ("right".equals(v) || "end".equals(v)) p.align = 2;
        else if ("both".equals(v) || "distribute".equals(v)) p.align = 3;
      } else if (n.equals("spacing")) {
        p.before = twips(x.attr("before"));
        p.after = twips(x.attr("after"));
      } else if (n.equals("ind")) {
        String l = x.attr("left"); if (l == null) l = x.attr("start");
        // indent uses left when present, otherwise start, and 0 when neither exists.
        p.indent = twips(x.attr(l != null ? (x.attr("left") != null ? "left" : "start") : "left"));
        p.first = twips(x.attr("firstLine"));
        // firstLine wins when non-zero; otherwise hanging is negated. For example, hanging=360
        // twips gives first = -18 pt.
        if (p.first == 0) p.first = -twips(x.attr("hanging"));
      } else if (n.equals("pStyle")) {
        String v = x.attr("val");
        // Headings are detected only by the style id prefix, so ids such as Heading1 or Subtitle
        // set the flag and any other id leaves it false.
        if (v != null && (v.startsWith("Heading") || v.startsWith("Title") || v.startsWith("Subtitle")))
          p.heading = true;
      } else if (n.equals("numPr")) {
        // The numPr children are skipped so that numId and ilvl elements do not reach this loop's
        // other branches.
        p.bullet = true; // تقديري — أي ترقيم بنطبع نقطة
        if (!x.selfClosed()) x.skip();
      }
    }
  }

  /**
   * Reads rPr children into r. Each property overwrites the previous value, so a repeated element
   * takes its last value.
   */
  private static void runProps(Xml x, Run r) {
    if (x.selfClosed()) return;
    while (x.next()) {
      if (x.type() == Xml.END && x.name().equals("rPr")) break;
      if (x.type() != Xml.START) continue;
      String n = x.name();
      String v = x.attr("val");
      // on() treats a bare <w:b/> as bold and only "1", "true" or "on" as true. An underline is on
      // for any value except "none", including a missing value.
      if (n.equals("b")) r.bold = on(v);
      else if (n.equals("i")) r.italic = on(v);
      else if (n.equals("u")) r.underline = v == null || !"none".equals(v);
      else if (n.equals("sz")) {
        // sz is in half-points, so 24 gives 12 pt. A missing or bad value leaves size at 0.
        try { r.size = Float.parseFloat(v) / 2f; } catch (Exception ig) {}
      } else if (n.equals("color")) {
        if (v != null && !"auto".equals(v)) {
          // The hex RRGGBB value is parsed, so "FF0000" gives 0xFF0000. "000000" gives 0, which is
          // the same value as the default color.
          try { r.color = (int) Long.parseLong(v, 16); } catch (Exception ig) {}
        }
      }
    }
  }

  /**
   * A null value means the element was written without val, which this treats as on.
   */
  private static boolean on(String v) {
    return v == null || "1".equals(v) || "true".equals(v) || "on".equals(v);
  }

  /**
   * Twentieths of a point to points: 1440 gives 72. A missing or non-numeric value gives 0, never
   * an exception.
   */
  private static float twips(String s) {
    if (s == null) return 0;
    try { return Float.parseFloat(s) / 20f; } catch (Exception e) { return 0; }
  }

  /**
   * Walks the drawing, pict or object subtree with a depth counter because its content nests to
   * any depth. The first image id found wins, then that id is resolved through rels to preloaded
   * bytes.
   */
  private static Pic picture(Xml x, Rels rels) {
    String rid = null;
    float cx = 0, cy = 0;
    // Depth starts at 1 for the open tag, rises for every non-self-closed start tag and falls on
    // each end tag, so the loop stops exactly at the element's own closing tag.
    int depth = x.selfClosed() ? 0 : 1;
    while (depth > 0 && x.next()) {
      if (x.type() == Xml.END) { if (--depth <= 0) break; continue; }
      if (x.type() != Xml.START) continue;
      if (!x.selfClosed()) depth++;
      String n = x.name();
      // The r:embed attribute name is tried first, then the bare embed name; imagedata in legacy
      // pict markup uses r:id.
      if (n.equals("blip")) { if (rid == null) rid = x.attr("r:embed"); if (rid == null) rid = x.attr("embed"); }
      else if (n.equals("imagedata")) { if (rid == null) rid = x.attr("r:id"); }
      else if (n.equals("extent")) {
        try { cx = Float.parseFloat(x.attr("cx")); cy = Float.parseFloat(x.attr("cy")); } catch (Exception ig) {}
      }
    }
    if (rid == null) return null;
    // The id maps to a target, and the bytes are keyed by that target. External http targets have
    // no bytes, so they return null like an unknown id.
    String target = rels.map.get(rid);
    if (target == null) return null;
    Pic pic = new Pic();
    pic.data = rels.bytes.get(target);
    if (pic.data == null) return null;
    // 12700 EMU make one point, so 914400 EMU (one inch) gives 72 pt.
    pic.wPt = cx / 12700f;   // EMU → نقطة
    pic.hPt = cy / 12700f;
    return pic;
  }

  // ── العلاقات (الصور جوّه المستند) ──
  private static final class Rels {
    /**
     * map holds Id to Target exactly as written. bytes is keyed by target rather than id, so two
     * ids pointing at one part share one array.
     */
    final HashMap<String, String> map = new HashMap<>();
    final HashMap<String, byte[]> bytes = new HashMap<>();
  }

  /**
   * Parses a relationships part, then loads the bytes of every non-http target, images and other
   * parts alike, resolving relative targets against base.
   */
  private static Rels rels(ZipFile zip, String relsPath, String base) throws IOException {
    Rels r = new Rels();
    byte[] rx = entry(zip, relsPath);
    if (rx == null) return r;
    Xml x = Xml.of(rx);
    while (x.next()) {
      if (x.type() == Xml.START && x.name().equals("Relationship")) {
        String id = x.attr("Id"), tgt = x.attr("Target");
        if (id != null && tgt != null) r.map.put(id, tgt);
      }
    }
    // An absolute target drops its leading slash; a relative one is joined to base without
    // normalizing "..".
    for (String target : r.map.values()) {
      if (target == null || target.startsWith("http")) continue;
      String path = target.startsWith("/") ? target.substring(1) : (base + target);
      byte[] b = entry(zip, path);
      if (b != null) r.bytes.put(target, b);
    }
    return r;
  }

  // ── الجداول ──
  private static Table table(Xml x, Rels rels) {
    // Collects tblGrid widths, reads rows through row(), then works out each cell's logical column
    // and its vertical span. When no grid was given, every column falls back to 90 pt.
    Table t = new Table();
    List<Float> grid = new ArrayList<>();
    if (x.selfClosed()) return t;
    while (x.next()) {
      if (x.type() == Xml.END && x.name().equals("tbl")) break;
      if (x.type() != Xml.START) continue;
      String n = x.name();
      if (n.equals("tblGrid")) {
        if (x.selfClosed()) continue;
        while (x.next()) {
          if (x.type() == Xml.END && x.name().equals("tblGrid")) break;
          if (x.type() == Xml.START && x.name().equals("gridCol"))
            grid.add(twips(x.attr("w")));
        }
      } else if (n.equals("tr")) {
        boolean[] hdr = new boolean[1];
        Cell[] row = row(x, rels, grid, hdr);
        // A header row counts only if every earlier row was also a header. With header rows 0, 1
        // and 3, headerRows is 2.
        if (hdr[0] && t.headerRows == t.rows.size()) t.headerRows++;   // هيدر متواصل من الأول
        t.rows.add(row);
      }
    }
    float[] cols = new float[grid.size()];
    for (int i = 0; i < cols.length; i++) cols[i] = grid.get(i);
    t.colW = cols;
    // حساب العمود المنطقي لكل خلية (دمج الأفقي)
    for (int r = 0; r < t.rows.size(); r++) {
      Cell[] row = t.rows.get(r);
      int c = 0;
      // col is the logical start column. A row with spanX values 2, 1, 1 gets columns 0, 2, 3.
      for (Cell cell : row) { cell.col = c; c += cell.spanX; }
    }
    // حساب السبان العمودي: خلية مش cont بتعدّ كم صف تحتها فيه cont في نفس العمود
    for (int r = 0; r < t.rows.size(); r++) {
      for (Cell cell : t.rows.get(r)) {
        if (cell.cont) continue;
        // Counts consecutive rows below that have a continuation cell starting at the same column.
        // A restart cell followed by two continue cells gets spanY 3. The chain stops at the first
        // row lacking one.
        int span = 1;
        for (int r2 = r + 1; r2 < t.rows.size(); r2++) {
          Cell below = at(t.rows.get(r2), cell.col);
          if (below != null && below.cont) span++;
          else break;
        }
        cell.spanY = span;
      }
    }
    if (t.colW.length == 0) {
      int maxC = 0;
      // With no grid, the column count is the largest number of cell entries in any row, not the
      // sum of their spans.
      for (Cell[] row : t.rows) maxC = Math.max(maxC, row.length);
      float[] w = new float[maxC];
      for (int i = 0; i < w.length; i++) w[i] = 90f;
      t.colW = w;
    }
    return t;
  }

  /**
   * Linear scan for the cell whose logical column equals col. It returns null when col falls
   * inside another cell's horizontal span.
   */
  private static Cell at(Cell[] row, int col) {
    for (Cell cell : row) if (cell.col == col) return cell;
    return null;
  }

  /**
   * hdrOut is a one-element array so the caller learns of tblHeader besides getting the cells. The
   * trPr subtree is read to its end so its children are not mistaken for cells.
   */
  private static Cell[] row(Xml x, Rels rels, List<Float> grid, boolean[] hdrOut) {
    List<Cell> cells = new ArrayList<>();
    boolean hdr = false;
    if (x.selfClosed()) return new Cell[0];
    int col = 0;
    while (x.next()) {
      if (x.type() == Xml.END && x.name().equals("tr")) break;
      if (x.type() == Xml.START && x.name().equals("trPr")) {
        if (!x.selfClosed()) while (x.next()) {   // بنفحص tblHeader جوّه trPr
          if (x.type() == Xml.END && x.name().equals("trPr")) break;
          if (x.type() == Xml.START && x.name().equals("tblHeader")) hdr = true;
        }
        continue;
      }
      if (x.type() != Xml.START || !x.name().equals("tc")) continue;
      Cell c = cell(x, rels);
      if (!grid.isEmpty()) {
        float w = 0;
        // Sums the grid widths under the cell's span. With grid 100, 50, 80, a cell at column 1
        // with span 2 gets 130; columns past the grid's end add nothing.
        for (int g = col; g < col + c.spanX && g < grid.size(); g++) w += grid.get(g);
        c.wPt = w;
      }
      col += c.spanX;
      cells.add(c);
    }
    if (hdr) hdrOut[0] = true;
    return cells.toArray(new Cell[0]);
  }

  /**
   * Builds one cell from tcPr and its content. Only paragraph blocks are kept, so images and page
   * breaks inside a cell are dropped. A nested table's paragraphs are flattened into this cell in
   * row order.
   */
  private static Cell cell(Xml x, Rels rels) {
    Cell c = new Cell();
    if (x.selfClosed()) return c;
    while (x.next()) {
      if (x.type() == Xml.END && x.name().equals("tc")) break;
      if (x.type() != Xml.START) continue;
      String n = x.name();
      if (n.equals("tcPr")) {
        if (x.selfClosed()) continue;
        while (x.next()) {
          if (x.type() == Xml.END && x.name().equals("tcPr")) break;
          if (x.type() != Xml.START) continue;
          String pn = x.name();
          if (pn.equals("gridSpan")) {
            try { c.spanX = Math.max(1, Integer.parseInt(x.attr("val"))); } catch (Exception ig) {}
          } else if (pn.equals("vMerge")) {
            // A vMerge value of "restart" leaves cont false, which marks the top of a merge.
            String v = x.attr("val");
            // <w:vMerge/> من غير val = متابعة الدمج (restart مكتوبة صراحة)
            if (v == null || "continue".equals(v)) c.cont = true;
          } else if (pn.equals("tcW")) {
            float w = twips(x.attr("w"));     // العرض المكتوب في Word
            if (w > 0) c.wPt = w;
          }
        }
      } else if (n.equals("p")) {
        // paragraph() may split at images or breaks, but only the Para parts are added to the
        // cell.
        for (Block b : paragraph(x, rels)) if (b.para != null) c.paras.add(b.para);
      } else if (!x.selfClosed() && n.equals("tbl")) {
        // The nested table is parsed fully so its events are consumed; only its text paragraphs
        // survive.
        Table nested = table(x, rels);
        for (Cell[] r : nested.rows)
          for (Cell nc : r) c.paras.addAll(nc.paras);
      }
    }
    return c;
  }

  // ═════════════════════════════════════════════════════════════ excel

  /** نتيجة قراءة الكتاب: الأوراق + ملاحظة الاقتطاع */
  public static final class Book {
    /**
     * note is set by excel() when at least one sheet was cut at a size cap.
     */
    public final List<Sheet> sheets = new ArrayList<>();
    public String note; // ملاحظة لو اتقطعت ورقة كبيرة
  }

  /**
   * Position is measured from the top-left corner of cell A1, using the sheet's computed column
   * widths and row heights.
   */
  public static final class SheetPic {
    public byte[] data;
    public float xPt, yPt, wPt, hPt;   // بالنقطة من ركن A1
  }

  /**
   * Cell arrays are indexed [row][col] from 0 and sized rows by cols. text is null for empty
   * cells. spanX and spanY are 1 except at merge origins, and cont marks every other cell a merge
   * covers.
   */
  public static final class Sheet {
    public String name = "";
    public int rows, cols;
    public float[] colWpt = new float[0];
    public float[] rowHpt = new float[0];
    public String[][] text = new String[0][];
    public boolean[][] bold = new boolean[0][];
    // دمج: كم خلية تمتد (يمين / تحت) + إشارة خلية مخفية بالدمج + التفاف النص
    public int[][] spanX = new int[0][];
    public int[][] spanY = new int[0][];
    public boolean[][] cont = new boolean[0][];
    public boolean[][] wrap = new boolean[0][];
    public boolean cut;
    // إعدادات الطباعة من Excel
    public float defColPt, defRowPt;  // الأساس الافتراضي من sheetFormatPr
    public float scalePct = 100f;     // تصغير الورقة للطباعة (pageSetup scale)
    public int fitToW, fitToH;        // ملائمة لعرض/ارتفاع × صفحة
    public float mLpt = -1f, mRpt = -1f, mTpt = -1f, mBpt = -1f; // هوامش pageMargins بالنقطة
    public int[] rowBreak = new int[0];  // فواصل صفحات يدوية أفقية (بعد أي صف، 0-based)
    public int[] colBreak = new int[0];  // فواصل صفحات يدوية رأسية (بعد أي عمود، 0-based)
    public float paperWpt, paperHpt;  // 0 = مش محدد
    public boolean landscape;
    public boolean gridLines;     // خطوط الشبكة بتتطبع
    public boolean headings;      // عناوين الصفوف والأعمدة (A/1) بتتطبع
    public boolean fitToPage;     // pageSetUpPr fitToPage — ملائمة للصفحة
    public boolean centerH, centerV; // توسيط الجدول في الورقة أفقياً/عمودياً
    public final List<SheetPic> pics = new ArrayList<>();
    // Print_Area: نطاق الطباعة بترقيم printRef — 0 لو مش مضبوط
    public int printFirstRow, printFirstCol;
    public int printLastRow, printLastCol;
    // Print_Titles: الصفوف/الأعمدة المتكررة بترقيم printRef — 0 لو مش مضبوطة
    public int titleRowFirst, titleRowLast, titleColFirst, titleColLast;
  }

  /** كتاب الإكسل: كل ورقة بأبعادها */
  public static Book excel(File f) throws IOException {
    // Sheets are listed in workbook.xml order, and that index i is also the localSheetId key used
    // for print areas and titles. rels map each sheet's rId to its part path.
    ZipFile zip = new ZipFile(f);
    try {
      byte[] wb = entry(zip, "xl/workbook.xml");
      if (wb == null) throw new IOException("الملف مش ملف إكسل");
      HashMap<String, String> wbRels = relsAny(zip, "xl/_rels/workbook.xml.rels");
      List<String> names = new ArrayList<>();
      List<String> paths = new ArrayList<>();
      Xml wx = Xml.of(wb);
      while (wx.next()) {
        if (wx.type() != Xml.START || !wx.name().equals("sheet")) continue;
        String nm = wx.attr("name");
        String rid = wx.attr("r:id");
        if (rid == null) rid = wx.attr("id");
        if (nm == null) nm = "ورقة " + (names.size() + 1);
        names.add(nm);
        String target = wbRels.get(rid);
        // "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml", and
        // "/xl/worksheets/sheet1.xml" loses its slash. A null target is still added so that names
        // and paths keep the same indices.
        if (target != null && !target.startsWith("/")) target = "xl/" + target;
        if (target != null && target.startsWith("/")) target = target.substring(1);
        paths.add(target);
      }
      Book book = new Book();
      // مناطق الطباعة المعرّفة بالأسماء (Print_Area / Print_Titles) لكل ورقة بالترتيب
      HashMap<Integer, String> areas = new HashMap<>();
      HashMap<Integer, String> titles = new HashMap<>();
      definedNames(wb, areas, titles);
      List<String> shared = sharedStrings(zip);
      Styles styles = styles(zip);
      int cutSheets = 0;
      for (int i = 0; i < paths.size(); i++) {
        String p = paths.get(i);
        // Missing sheet parts are skipped without shifting i, so i keeps matching the defined-name
        // indices.
        if (p == null) continue;
        byte[] sx = entry(zip, p);
        if (sx == null) continue;
        // صور الشيت (لو فيه) — قبل القراءة عشان نوسّع الأبعاد عليها
        List<RawPic> rawPics = drawingPics(zip, p);
        Sheet s = sheet(sx, shared, styles, names.get(i), rawPics);
        applyPrint(s, areas.get(i), titles.get(i));
        if (s.rows > MAX_ROWS || s.cols > MAX_COLS) cutSheets++;
        if (s.cut) cutSheets++;   // ورقة اتقطعت بسقف الصفوف أو الأعمدة أو الخلايا
        // Sheets with no rows, meaning no values, merges or pictures, are left out, so book.sheets
        // indices can differ from workbook indices.
        if (s.rows > 0) book.sheets.add(s);
      }
      // One note covers the whole book, however many sheets were cut.
      if (cutSheets > 0)
        book.note = "الورقة كبيرة — اترسم الجزء الأول منها بس";
      return book;
    } finally { try { zip.close(); } catch (Exception ig) {} }
  }

  /** صورة خام من الشيت قبل التحويل لأبعاد الخلايا */
  private static final class RawPic {
    /**
     * c0 and r0 are the from-cell and c1 and r1 the to-cell, all 0-based. The offsets cx0..cy1 are
     * EMU within those cells, cx and cy the one-cell extent, and ax and ay an absolute position.
     * twoCell selects which end calculation sheet() uses.
     */
    byte[] data;
    int c0, r0, c1, r1;
    long cx0, cy0, cx1, cy1, cx, cy, ax, ay;
    boolean twoCell;
  }

  /**
   * A first pass collects values, widths, heights, merges and print settings into lists, because
   * the grid size is known only after all refs, merges and pictures are seen. The arrays are then
   * allocated and filled, merges applied, column widths and row heights derived, and pictures
   * placed on them.
   */
  private static Sheet sheet(byte[] xml, List<String> shared, Styles styles,
                             String name, List<RawPic> rawPics) {
    Sheet out = new Sheet();
    out.name = name;
    List<float[]> colSpecs = new ArrayList<>();   // [first,last,widthPt]
    List<String> refs = new ArrayList<>();
    List<String> vals = new ArrayList<>();
    List<Integer> styleIds = new ArrayList<>();   // مؤشر الخلية في جدول التنسيقات
    List<float[]> rowHeights = new ArrayList<>(); // [row(1-based), height pt]
    List<int[]> merges = new ArrayList<>();       // [r0,c0,r1,c1]
    Xml x = Xml.of(xml);
    int maxRow = -1, maxCol = -1, curRow = 0;
    while (x.next()) {
      if (x.type() != Xml.START) continue;
      String n = x.name();
      if (n.equals("col")) {
        try {
          // min and max are 1-based inclusive column numbers. A col missing any of the three
          // attributes is dropped by the catch.
          colSpecs.add(new float[]{
            Integer.parseInt(x.attr("min")), Integer.parseInt(x.attr("max")),
            charsToPt(Float.parseFloat(x.attr("width")))});
        } catch (Exception ig) {}
      } else if (n.equals("row")) {
        String r = x.attr("r");
        if (r != null) {
          // A row without r takes the previous row number plus one.
          try { curRow = Integer.parseInt(r); } catch (Exception ig) {}
        } else curRow++;
        float ht = 0f;
        try {   // صف بارتفاع مخصص: ht بالنقطة
          ht = Float.parseFloat(x.attr("ht"));
        } catch (Exception ig) {}
        // ht stays 0 when absent, and zero heights are ignored when row heights are applied.
        rowHeights.add(new float[]{curRow, ht});
        if (x.selfClosed()) continue;
        while (x.next()) {
          if (x.type() == Xml.END && x.name().equals("row")) break;
          if (x.type() != Xml.START || !x.name().equals("c")) continue;
          String ref = x.attr("r");
          String ty = x.attr("t");
          int sty = 0;
          try { sty = Integer.parseInt(x.attr("s")); } catch (Exception ig) {}
          String val = cellValue(x, ty, shared);
          // Cells with an empty value or no r are not stored, so style-only cells never enlarge
          // the sheet.
          if (ref != null && val != null && val.length() > 0) {
            refs.add(ref);
            vals.add(val);
            styleIds.add(sty);
          }
        }
      } else if (n.equals("sheetFormatPr")) {
        try { out.defColPt = charsToPt(Float.parseFloat(x.attr("defaultColWidth"))); } catch (Exception ig) {}
        try { float dh = Float.parseFloat(x.attr("defaultRowHeight")); if (dh > 0) out.defRowPt = dh; } catch (Exception ig) {}
      } else if (n.equals("pageSetup")) {
        out.landscape = "landscape".equalsIgnoreCase(x.attr("orientation"));
        try {
          // Only the paper codes known to paperPt set a size; others leave it at 0.
          float[] ps = paperPt(Integer.parseInt(x.attr("paperSize")));
          if (ps != null) { out.paperWpt = ps[0]; out.paperHpt = ps[1]; }
        } catch (Exception ig) {}
        try { float sc = Float.parseFloat(x.attr("scale")); if (sc > 0) out.scalePct = sc; } catch (Exception ig) {}
        try { out.fitToW = Integer.parseInt(x.attr("fitToWidth")); } catch (Exception ig) {}
        try { out.fitToH = Integer.parseInt(x.attr("fitToHeight")); } catch (Exception ig) {}
      } else if (n.equals("pageMargins")) {
        // Inches to points: 0.7 gives 50.4. A missing or non-positive value gives -1.
        out.mLpt = inches(x.attr("left"));
        out.mRpt = inches(x.attr("right"));
        out.mTpt = inches(x.attr("top"));
        out.mBpt = inches(x.attr("bottom"));
      } else if (n.equals("pageSetUpPr")) {
        String fp = x.attr("fitToPage");
        out.fitToPage = "1".equals(fp) || "true".equalsIgnoreCase(fp);
      } else if (n.equals("printOptions")) {
        out.gridLines = flag(x.attr("gridLines"));
        out.headings = flag(x.attr("headings"));
        out.centerH = flag(x.attr("horizontalCentered"));
        out.centerV = flag(x.attr("verticalCentered"));
      } else if (n.equals("rowBreaks")) {
        out.rowBreak = breaks(x, true);
      } else if (n.equals("colBreaks")) {
        out.colBreak = breaks(x, false);
      } else if (n.equals("mergeCell")) {
        String ref = x.attr("ref");
        if (ref != null) {
          int[] rg = parseRange(ref);
          if (rg != null) merges.add(rg);
        }
      }
    }
    // Each ref becomes a 0-based [row, col] pair; refs that fail to parse stay null and are
    // skipped in both loops.
    int[][] pos = new int[refs.size()][];
    for (int i = 0; i < refs.size(); i++) {
      pos[i] = parseRef(refs.get(i));
      if (pos[i] != null) {
        maxRow = Math.max(maxRow, pos[i][0]);
        maxCol = Math.max(maxCol, pos[i][1]);
      }
    }
    for (int[] m : merges) { maxRow = Math.max(maxRow, m[2]); maxCol = Math.max(maxCol, m[3]); }
    // أبعاد الصور كمان بتدخل في حجم الشيت
    for (RawPic rp : rawPics) {
      maxRow = Math.max(maxRow, Math.max(rp.r0, rp.r1));
      maxCol = Math.max(maxCol, Math.max(rp.c0, rp.c1));
    }
    // Nothing was found, so rows and cols stay 0 and the caller drops the sheet.
    if (maxRow < 0 || maxCol < 0) return out;   // ورقة فاضية
    // Example: maxCol 49 gives 50 columns, so 40000 / 50 allows 800 rows; a maxRow of 2000 is then
    // cut to 800 and cut is set.
    int rows = Math.min(MAX_ROWS, maxRow + 1);
    int cols = Math.min(MAX_COLS, maxCol + 1);
    out.cut = maxRow >= MAX_ROWS || maxCol >= MAX_COLS;   // اتقطعت بسقف الصفوف/الأعمدة
    // سقف الخلايا الكلي
    int maxRowsByCells = MAX_CELLS / Math.max(1, cols);
    if (rows > maxRowsByCells) { rows = Math.max(1, maxRowsByCells); out.cut = true; }
    out.rows = rows;
    out.cols = cols;
    out.text = new String[rows][cols];
    out.bold = new boolean[rows][cols];
    out.spanX = new int[rows][cols];
    out.spanY = new int[rows][cols];
    out.cont = new boolean[rows][cols];
    out.wrap = new boolean[rows][cols];
    for (int r = 0; r < rows; r++)
      for (int c = 0; c < cols; c++) { out.spanX[r][c] = 1; out.spanY[r][c] = 1; }
    for (int i = 0; i < refs.size(); i++) {
      int[] p = pos[i];
      // Values beyond the capped grid are dropped.
      if (p == null || p[0] >= rows || p[1] >= cols) continue;
      out.text[p[0]][p[1]] = format(vals.get(i), styleIds.get(i), styles);
      out.bold[p[0]][p[1]] = styles.bold(styleIds.get(i));
      out.wrap[p[0]][p[1]] = styles.wrap(styleIds.get(i));
    }
    // الدمج: الأصل يمتد + الخلايا التانية تتأشر "مخفية"
    for (int[] m : merges) {
      // Corners are clamped to the last kept row and column, so a merge crossing the cut still
      // covers the part that remains.
      int r0 = Math.min(m[0], rows - 1), c0 = Math.min(m[1], cols - 1);
      int r1 = Math.min(m[2], rows - 1), c1 = Math.min(m[3], cols - 1);
      if (r0 == r1 && c0 == c1) continue;   // دمج خلية واحدة مالوش لازمة
      // For example, B2:D3 gives the origin [1][1] spanX 3 and spanY 2, and the other five covered
      // cells get cont.
      out.spanX[r0][c0] = c1 - c0 + 1;
      out.spanY[r0][c0] = r1 - r0 + 1;
      for (int r = r0; r <= r1; r++)
        for (int c = c0; c <= c1; c++)
          if (r != r0 || c != c0) out.cont[r][c] = true;
    }
    float[] cw = new float[cols];
    // -1 marks a column with no explicit width, so that a width of 0 can still be told apart.
    for (int c = 0; c < cols; c++) cw[c] = -1f;   // -1 = لسه مافيش عرض مضبوط
    for (float[] cs : colSpecs) {
      int a = (int) cs[0], b = (int) cs[1];
      // 1-based col ranges become 0-based indices, clamped to the grid. When ranges overlap, the
      // later spec wins.
      for (int c = Math.max(0, a - 1); c <= Math.min(cols - 1, b - 1); c++) cw[c] = cs[2];
    }
    for (int c = 0; c < cols; c++) {
      if (cw[c] >= 0f) continue;
      // مفيش col مبيّن: نلاقي طول أطول خلية في العمود (الدمج الأفقي والملفوف ما يتعدّوش)
      int longest = 0;
      for (int r = 0; r < rows; r++) {
        String t = out.text[r][c];
        if (t != null && out.spanX[r][c] == 1 && !out.wrap[r][c])
          longest = Math.max(longest, t.length());
      }
      float def = out.defColPt > 0 ? out.defColPt : 48f;
      // Width from the longest unwrapped, unmerged text. With def 48: 10 chars gives 10*5.2+6 =
      // 58; 40 chars gives 214, capped at 130; an empty column gives 6, raised to 48.
      cw[c] = Math.max(def, Math.min(Math.max(130f, def * 2.2f), longest * 5.2f + 6f));
    }
    out.colWpt = cw;
    float[] rw = new float[rows];
    float defRow = out.defRowPt > 0 ? out.defRowPt : 15f;
    for (int r = 0; r < rows; r++) rw[r] = defRow;
    for (float[] rh : rowHeights) {
      int r = (int) rh[0] - 1;
      // Custom heights under 6 pt are raised to 6; rows without a custom height keep the default.
      if (r >= 0 && r < rows && rh[1] > 0) rw[r] = Math.max(6f, rh[1]);
    }
    // التفاف النص: الصف اللي فيه خلايا ملفوفة بيكبر بقدر السطور
    for (int r = 0; r < out.rows; r++) {
      // A wrapped cell of 100 pt fits floor(100/5.4) = 18 chars per line. 50 chars then need
      // 50/18+1 = 3 lines, so the row becomes at least 40.5 pt. The inner cap of 4 lines keeps
      // this at 54 pt or less.
      int needLines = 1;
      for (int c = 0; c < out.cols; c++) {
        String t = out.text[r][c];
        if (t == null || out.cont[r][c]) continue;
        if (!out.wrap[r][c]) continue;
        float w = 0;
        for (int cc = c; cc < c + out.spanX[r][c] && cc < cols; cc++) w += cw[cc];
        int charsPerLine = Math.max(1, (int) Math.floor(w / 5.4f));
        if (t.length() > charsPerLine) needLines = Math.max(needLines, Math.min(4, t.length() / charsPerLine + 1));
      }
      if (needLines > 1) rw[r] = Math.max(rw[r], Math.min(6, needLines) * 13.5f);
    }
    out.rowHpt = rw;
    // الصور: إحداثيات بالنقطة من الأنكور
    for (RawPic rp : rawPics) {
      // The left edge is the sum of the widths of the columns before the anchor column, plus the
      // cell offset and any absolute x, all in points. For example, widths 60 and 80 with c0=2 and
      // colOff 127000 EMU give 150. rowPt counts each row as at least 8 pt.
      float px0 = colPt(cw, Math.max(0, Math.min(rp.c0, cols))) + emuPt(rp.cx0) + emuPt(rp.ax);
      float py0 = rowPt(rw, Math.max(0, Math.min(rp.r0, rows))) + emuPt(rp.cy0) + emuPt(rp.ay);
      float px1, py1;
      if (rp.twoCell) {
        px1 = colPt(cw, Math.max(0, Math.min(rp.c1, cols))) + emuPt(rp.cx1);
        py1 = rowPt(rw, Math.max(0, Math.min(rp.r1, rows))) + emuPt(rp.cy1);
      } else if (rp.cx > 0 && rp.cy > 0) {
        px1 = px0 + emuPt(rp.cx);
        py1 = py0 + emuPt(rp.cy);
      } else continue;
      // Pictures with a width or height of half a point or less are skipped.
      if (px1 <= px0 + 0.5f || py1 <= py0 + 0.5f) continue;   // أبعاد وهمية
      SheetPic sp = new SheetPic();
      sp.data = rp.data;
      sp.xPt = px0; sp.yPt = py0; sp.wPt = px1 - px0; sp.hPt = py1 - py0;
      out.pics.add(sp);
    }
    return out;
  }

  /**
   * Gathers the raw v text and any inline text from is or t, then picks by type. "s" indexes the
   * shared strings, "inlineStr" or inline-only content returns the inline text, and "b" maps to
   * one of two fixed words. Everything else, numbers included, returns raw.
   */
  private static String cellValue(Xml x, String type, List<String> shared) {
    String inline = null, raw = null;
    if (!x.selfClosed()) {
    while (x.next()) {
      if (x.type() == Xml.END && x.name().equals("c")) break;
      if (x.type() != Xml.START) continue;
      String n = x.name();
      if (n.equals("v")) {
        if (!x.selfClosed() && x.next() && x.type() == Xml.TEXT) raw = x.text();
      } else if (n.equals("is") || n.equals("t")) {
        if (n.equals("t")) {
          if (!x.selfClosed() && x.next() && x.type() == Xml.TEXT)
            inline = (inline == null ? "" : inline) + x.text();
        } else if (!x.selfClosed()) {
          StringBuilder sb = new StringBuilder();
          while (x.next()) {
            if (x.type() == Xml.END && x.name().equals("is")) break;
            if (x.type() == Xml.START && x.name().equals("t") && !x.selfClosed() && x.next()
                && x.type() == Xml.TEXT) sb.append(x.text());
          }
          inline = sb.toString();
        }
      }
    }
    }
    // A bad or out-of-range shared index gives an empty string instead of an exception.
    if ("s".equals(type)) {
      try { return shared.get(Integer.parseInt(raw)); } catch (Exception e) { return ""; }
    }
    if ("inlineStr".equals(type) || (inline != null && raw == null)) return inline != null ? inline : "";
    if ("b".equals(type)) return "1".equals(raw) ? "صح" : "غلط";
    return raw != null ? raw : "";
  }

  // ── تنسيق القيم: نسبة مئوية + تواريخ ──

  private static String format(String raw, int styleId, Styles st) {
    // Non-numeric text is returned unchanged. Numbers become dates, percentages or plain numbers:
    // 0.125 with format 10 gives "12.5%", 3.0 gives "3", and 2.5 gives "2.5".
    if (raw == null || raw.length() == 0) return "";
    double v;
    try { v = Double.parseDouble(raw); } catch (Exception e) { return raw; }
    int num = st.numFmt(styleId);
    String code = st.fmtCode(num);
    if (isDate(num, code)) {
      String d = dateText(v, num, code);
      if (d != null) return d;
    }
    if (isPercent(num, code)) return trim(v * 100) + "%";
    if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
    return trim(v);
  }

  private static String trim(double v) {
    // Rounds to four decimals, then strips trailing zeros and a bare point: 2.5 gives "2.5000",
    // then "2.5"; 1/3 gives "0.3333".
    String s = String.format(Locale.US, "%.4f", v);
    while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
    return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
  }

  private static boolean isPercent(int num, String code) {
    // Built-in ids 9 and 10 are the standard percent formats; any custom code containing % also
    // counts.
    return num == 9 || num == 10 || (code != null && code.indexOf('%') >= 0);
  }

  private static boolean isDate(int num, String code) {
    // Built-in ids 14–22 and 45–47 are the standard date and time formats. A custom code counts if
    // it has y, d or h and contains no # or 0.
    if ((num >= 14 && num <= 22) || (num >= 45 && num <= 47)) return true;
    if (code == null) return false;
    String c = code.toLowerCase();
    return (c.indexOf('y') >= 0 || c.indexOf('d') >= 0 || c.indexOf('h') >= 0) && c.indexOf('#') < 0 && c.indexOf('0') < 0;
  }

  /**
   * The whole part of the serial counts days from the base date, and the fraction is the time of
   * day. With code "h:mm", serial 0.75 is clock-only and gives 1080 minutes, printed "18:00".
   * Dates print as day/month/year without zero padding.
   */
  private static String dateText(double serial, int num, String code) {
    try {
      long days = (long) Math.floor(serial);
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(0);
      c.set(1899, Calendar.DECEMBER, 30, 0, 0, 0); // أصل أنظمة التواريخ بتاعة إكسل
      c.add(Calendar.DATE, (int) days);
      // الأكواد المدمجة 18-22 مالهاش كود مكتوب: 18-21 وقت بس و22 تاريخ + وقت؛
      // والكود المكتوب من غير يوم ولا سنة (زي h:mm) وقت بس
      String lc = code == null ? "" : code.toLowerCase();
      // Built-in codes have no text in customFmt, so ids 18–21 mean time only, and 22 shows the
      // time when the fraction is non-zero.
      boolean clockOnly = code == null ? num >= 18 && num <= 21 : lc.indexOf('y') < 0 && lc.indexOf('d') < 0;
      boolean time = clockOnly || ((serial - days) > 0.0001
        && (code == null ? num == 22 : lc.indexOf('h') >= 0 || lc.indexOf(':') >= 0));
      String s = clockOnly ? "" : c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
      if (time) {
        // Minutes are rounded from the day fraction, then split into hours and two-digit minutes:
        // 545 minutes gives 9:05.
        int mins = (int) Math.round((serial - days) * 24 * 60);
        s += (clockOnly ? "" : " ") + (mins / 60) + ":" + (mins % 60 < 10 ? "0" : "") + (mins % 60);
      }
      return s;
    } catch (Exception e) { return null; }
  }

  /**
   * One entry per si in document order, so a cell's "s" index lines up with this list. Rich-text
   * runs are joined into one string.
   */
  private static List<String> sharedStrings(ZipFile zip) throws IOException {
    List<String> out = new ArrayList<>();
    byte[] sx = entry(zip, "xl/sharedStrings.xml");
    if (sx == null) return out;
    Xml x = Xml.of(sx);
    while (x.next()) {
      if (x.type() != Xml.START || !x.name().equals("si")) continue;
      StringBuilder sb = new StringBuilder();
      // A self-closed si still adds an empty entry to keep later indices aligned.
      if (x.selfClosed()) { out.add(""); continue; }
      while (x.next()) {
        if (x.type() == Xml.END && x.name().equals("si")) break;
        if (x.type() != Xml.START) continue;
        String n = x.name();
        if (n.equals("rPh")) {           // نص فونتيك — مش بيتطبع
          if (!x.selfClosed()) x.skip();
        } else if (n.equals("t") && !x.selfClosed() && x.next() && x.type() == Xml.TEXT) {
          sb.append(x.text());
        }
      }
      out.add(sb.toString());
    }
    return out;
  }

  /**
   * The inFonts and inXfs flags make font and xf count only inside fonts and cellXfs, so each list
   * index equals a fontId or a cell's s value. numFmt is read wherever it appears.
   */
  private static Styles styles(ZipFile zip) throws IOException {
    Styles st = new Styles();
    byte[] sx = entry(zip, "xl/styles.xml");
    if (sx == null) return st;
    Xml x = Xml.of(sx);
    boolean inFonts = false, inXfs = false;
    while (x.next()) {
      if (x.type() == Xml.END) {
        if (x.name().equals("fonts")) inFonts = false;
        else if (x.name().equals("cellXfs")) inXfs = false;
        continue;
      }
      if (x.type() != Xml.START) continue;
      String n = x.name();
      if (n.equals("fonts")) inFonts = true;
      else if (n.equals("cellXfs")) inXfs = true;
      else if (!inFonts && !inXfs && !n.equals("numFmt")) continue;
      if (n.equals("numFmt")) {
        try { st.customFmt.put(Integer.parseInt(x.attr("numFmtId")), x.attr("formatCode")); } catch (Exception e) {}
      } else if (n.equals("font") && inFonts) {
        boolean bold = false;
        if (!x.selfClosed()) {
          while (x.next()) {
            if (x.type() == Xml.END && x.name().equals("font")) break;
            // Only the presence of b is checked; its val attribute is not read.
            if (x.type() == Xml.START && x.name().equals("b")) bold = true;
          }
        }
        st.fontBold.add(bold);
      } else if (n.equals("xf") && inXfs) {
        int fontId = 0, fmt = 0;
        try { fontId = Integer.parseInt(x.attr("fontId")); } catch (Exception e) {}
        try { fmt = Integer.parseInt(x.attr("numFmtId")); } catch (Exception e) {}
        st.xfFont.add(fontId);
        st.xfFmt.add(fmt);
        boolean wrap = false;
        if (!x.selfClosed()) {
          while (x.next()) {
            if (x.type() == Xml.END && x.name().equals("xf")) break;
            if (x.type() == Xml.START && x.name().equals("alignment")) {
              String w = x.attr("wrapText");
              if ("1".equals(w) || "true".equalsIgnoreCase(w)) wrap = true;
            }
          }
        }
        st.xfWrap.add(wrap);
      }
    }
    return st;
  }

  /** تنسيقات الإكسل: أي نمرة تنسيق + هل الفونت عريض + التفاف لكل cellXfs */
  private static final class Styles {
    /**
     * Every lookup returns 0 or false for ids out of range, so a cell whose style index points
     * past the lists formats as General and not bold.
     */
    final List<Integer> xfFont = new ArrayList<>();
    final List<Integer> xfFmt = new ArrayList<>();
    final List<Boolean> fontBold = new ArrayList<>();
    final List<Boolean> xfWrap = new ArrayList<>();
    final HashMap<Integer, String> customFmt = new HashMap<>();
    int numFmt(int s) { return s >= 0 && s < xfFmt.size() ? xfFmt.get(s) : 0; }
    boolean wrap(int s) { return s >= 0 && s < xfWrap.size() && Boolean.TRUE.equals(xfWrap.get(s)); }
    boolean bold(int s) {
      if (s < 0 || s >= xfFont.size()) return false;
      int fi = xfFont.get(s);
      return fi >= 0 && fi < fontBold.size() && Boolean.TRUE.equals(fontBold.get(fi));
    }
    String fmtCode(int n) { return customFmt.get(n); }
  }

  /** علاقات ملف: Id → Target */
  private static HashMap<String, String> relsAny(ZipFile zip, String relsPath) throws IOException {
    // Same Relationship parsing as rels(), but returns only Id to Target without loading any
    // bytes.
    HashMap<String, String> map = new HashMap<>();
    byte[] rx = entry(zip, relsPath);
    if (rx == null) return map;
    Xml x = Xml.of(rx);
    while (x.next()) {
      if (x.type() == Xml.START && x.name().equals("Relationship")) {
        String id = x.attr("Id"), tgt = x.attr("Target");
        if (id != null && tgt != null) map.put(id, tgt);
      }
    }
    return map;
  }

  /**
   * Accepts "1" or "true", ignoring case and surrounding spaces; null is false.
   */
  private static boolean flag(String v) {
    return v != null && ("1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()));
  }

  /** عرض العمود بوحدة "حرف" → نقاط تقريبية */
  private static float charsToPt(float chars) {
    // Converts character-width units: the usual 8.43 chars gives about 51.5 pt, and the result is
    // never below 12.
    return Math.max(12f, chars * 5.4f + 6f);
  }

  /** فواصل صفحات يدوية: عناصر <brk id=".."> جوّه <rowBreaks>/<colBreaks> (id=الخلية اللي بعدها) */
  private static int[] breaks(Xml x, boolean row) {
    // Collects brk ids until the closing rowBreaks or colBreaks. depth tracks other nested
    // elements so an inner end tag does not stop the loop. A brk id of 10 is stored as 9; ids of 0
    // or less are dropped.
    List<Integer> out = new ArrayList<>();
    if (x.selfClosed()) return new int[0];
    String end = row ? "rowBreaks" : "colBreaks";
    int depth = 0;
    while (x.next()) {
      if (x.type() == Xml.END) {
        if (depth <= 1 && x.name().equals(end)) break;
        depth--;
      } else if (x.type() == Xml.START) {
        if (x.name().equals("brk")) {
          try {
            int id = Integer.parseInt(x.attr("id"));
            if (id > 0) out.add(id - 1);   // 1-based الخلية اللي بعد الفاصل → 0-based آخر عمود/صف قبل الفاصل
          } catch (Exception ig) {}
        } else if (!x.selfClosed()) depth++;
      }
    }
    int[] r = new int[out.size()];
    for (int i = 0; i < r.length; i++) r[i] = out.get(i);
    return r;
  }

  /**
   * Page margins are in inches: 0.75 gives 54 pt.
   */
  private static float inches(String s) {
    try { float v = Float.parseFloat(s); return v > 0 ? v * 72f : -1f; }
    catch (Exception e) { return -1f; }
  }

  /** مقاس الورق بالنقطة من كود paperSize، null لو الكود مش معروف */
  private static float[] paperPt(int code) {
    // Unknown codes return null, so the sheet keeps paper size 0.
    switch (code) {
      case 1:  return new float[]{612, 792};    // Letter
      case 3:  return new float[]{792, 1224};   // Tabloid
      case 5:  return new float[]{612, 1008};   // Legal
      case 7:  return new float[]{522, 756};    // Executive
      case 8:  return new float[]{842, 1191};   // A3
      case 9:  return new float[]{595, 842};    // A4
      case 10: return new float[]{595, 842};    // A4 Small
      case 11: return new float[]{420, 595};    // A5
      default: return null;
    }
  }

  /** أسماء المناطق المعرّفة: Print_Area / Print_Titles المحلية لورقة بعينها */
  private static void definedNames(byte[] wb, HashMap<Integer, String> areas,
                                   HashMap<Integer, String> titles) {
    // Keeps only sheet-local Print_Area and Print_Titles names, keyed by localSheetId. Their text
    // content is concatenated, and blank values are ignored.
    Xml x = Xml.of(wb);
    while (x.next()) {
      if (x.type() != Xml.START || !x.name().equals("definedName")) continue;
      String nm = x.attr("name");
      String local = x.attr("localSheetId");
      if (nm == null || local == null) continue;   // مفيش محلية = معرّفة للكتاب كله
      if (!"_xlnm.Print_Area".equals(nm) && !"_xlnm.Print_Titles".equals(nm)) continue;
      StringBuilder val = new StringBuilder();
      if (!x.selfClosed()) {
        while (x.next()) {
          if (x.type() == Xml.END && x.name().equals("definedName")) break;
          if (x.type() == Xml.TEXT) val.append(x.text());
        }
      }
      int idx;
      try { idx = Integer.parseInt(local.trim()); } catch (Exception e) { continue; }
      String ref = val.toString().trim();
      if (ref.length() == 0) continue;
      if ("_xlnm.Print_Area".equals(nm)) areas.put(idx, ref);
      else titles.put(idx, ref);
    }
  }

  /** بيطبّق مرجع الطباعة على الشيت: Print_Area يبقى نطاق الرسم، وPrint_Titles عناوين متكررة */
  private static void applyPrint(Sheet s, String area, String titles) {
    // For example, area "'Sheet1'!$A$1:$N$40" gives rows 1 to 40 and columns 1 to 14.
    if (area != null) {
      int[] rng = printRange(area);
      if (rng != null) {
        s.printFirstRow = rng[0];
        s.printFirstCol = rng[1];
        s.printLastRow = rng[2];
        s.printLastCol = rng[3];
      }
    }
    if (titles != null) {
      // قيمة الاسم ممكن تكون نطاقين مقسومين بفاصلة: صفوف و/أو أعمدة
      for (String part : titles.split(",")) {
        int[] rng = printRange(part);
        if (rng == null) continue;
        // "$1:$2" parses to {1,0,2,0}, so its columns are 0 and it sets title rows 1–2. "$A:$B"
        // gives {0,1,0,2} and sets title columns 1–2.
        if (rng[1] == 0 && rng[3] == 0) {        // صفوف من غير أعمدة: صفوف متكررة
          s.titleRowFirst = rng[0];
          s.titleRowLast = rng[2];
        } else if (rng[0] == 0 && rng[2] == 0) { // أعمدة من غير صفوف: أعمدة متكررة
          s.titleColFirst = rng[1];
          s.titleColLast = rng[3];
        }
      }
    }
  }

  /** "'Sheet1'!$A$1:$N$40" أو مرجع خانة واحدة → [r0,c0,r1,c1] بترقيم printRef */
  private static int[] printRange(String ref) {
    // The sheet prefix is dropped at the last "!", and $ signs are removed. A single reference
    // serves as both ends, and min/max puts reversed corners in order.
    if (ref == null) return null;
    int bang = ref.lastIndexOf('!');
    String a = bang >= 0 ? ref.substring(bang + 1) : ref;
    a = a.replace("$", "").trim();
    int colon = a.indexOf(':');
    String p1 = colon < 0 ? a : a.substring(0, colon);
    String p2 = colon < 0 ? a : a.substring(colon + 1);
    int[] s = printRef(p1);
    int[] e = printRef(p2);
    if (s == null || e == null) return null;
    return new int[]{Math.min(s[0], e[0]), Math.min(s[1], e[1]),
                     Math.max(s[0], e[0]), Math.max(s[1], e[1])};
  }

  /** مرجع خانة طباعة: "A1" أو عمود مجرّد ("A") أو صف مجرّد ("5") → [صف، عمود] (صف من 1، A=1، 0 للغائب) */
  private static int[] printRef(String ref) {
    // Letters fold in base 26, so "AB" gives 28. A column-only reference returns row 0, and a
    // row-only reference returns column 0.
    if (ref == null) return null;
    ref = ref.trim();
    if (ref.length() == 0) return null;
    int i = 0, col = 0;
    while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
      col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
      i++;
    }
    if (i == ref.length()) return new int[]{0, col};   // عمود مجرّد
    try { return new int[]{Integer.parseInt(ref.substring(i)), col}; }
    catch (Exception e) { return null; }
  }

  /**
   * Gives a 0-based [row, col]: "C5" gives [4,2] and "AA10" gives [9,26]. A reference without both
   * letters and digits gives null.
   */
  private static int[] parseRef(String ref) {
    if (ref == null) return null;
    int i = 0, col = 0;
    while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
      col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
      i++;
    }
    if (i == 0 || i >= ref.length()) return null;
    try {
      int row = Integer.parseInt(ref.substring(i).replace("$", "").trim());
      return new int[]{row - 1, col - 1};
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * "B2:D3" gives [1,1,2,3]. Either corner may come first; text without a colon gives null.
   */
  private static int[] parseRange(String ref) {
    int colon = ref.indexOf(':');
    if (colon < 0) return null;
    int[] a = parseRef(ref.substring(0, colon));
    int[] b = parseRef(ref.substring(colon + 1));
    if (a == null || b == null) return null;
    return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])};
  }

  /** ملف نص عادي → مستند: كل سطر فقرة، والنص اللي مافيهوش عربي بخط ثابت العرض */
  public static Doc text(File f) throws IOException {
    // One Para per line, all using mono when the text contains no Arabic. Empty lines are kept as
    // empty runs, and only trailing ones are removed at the end.
    String txt = decodeText(readAll(f));
    Doc d = new Doc();
    d.defaultPt = 11.5f;
    d.mono = !hasArabic(txt);   // مافيش عربي ➜ خط ثابت
    String[] lines = txt.split("\n", -1);   // مش بنشيل سطور فاضية — المسافات جزء من الأصل
    for (String ln : lines) {
      // Strips the carriage return left by CRLF line endings after splitting on \n.
      if (ln.endsWith("\r")) ln = ln.substring(0, ln.length() - 1);
      Para p = new Para();
      Run r = new Run();
      r.text = ln;
      r.mono = d.mono;
      p.runs.add(r);
      p.after = 0f;
      d.blocks.add(new Block(p));
    }
    // شيل الأسطر الفاضية في النهاية بس
    while (!d.blocks.isEmpty()) {
      // Removes only single empty runs at the end; empty lines in the middle are kept.
      Block b = d.blocks.get(d.blocks.size() - 1);
      if (b.para != null && b.para.runs.size() == 1 && b.para.runs.get(0).text.isEmpty())
        d.blocks.remove(d.blocks.size() - 1);
      else break;
    }
    return d;
  }

  /**
   * Checks only the basic Arabic block U+0600–U+06FF; Arabic presentation-form characters do not
   * count.
   */
  private static boolean hasArabic(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= 0x600 && c <= 0x6FF) return true;
    }
    return false;
  }

  /** BOM → UTF-8 صارم → windows-1256 → ISO-8859-1 كملاذ أخير */
  private static String decodeText(byte[] b) {
    // A UTF-8 byte-order mark is stripped before decoding; the next two checks handle UTF-16
    // little- and big-endian marks the same way.
    if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
      return new String(b, 3, b.length - 3, java.nio.charset.Charset.forName("UTF-8"));
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
      return new String(b, 2, b.length - 2, java.nio.charset.Charset.forName("UTF-16LE"));
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
      return new String(b, 2, b.length - 2, java.nio.charset.Charset.forName("UTF-16BE"));
    try {
      // The strict decoder throws on invalid UTF-8 instead of inserting replacement characters,
      // which is how non-UTF-8 input falls through to windows-1256. ISO-8859-1 is used only when
      // that charset is unavailable.
      return java.nio.charset.Charset.forName("UTF-8").newDecoder()
        .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
        .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
        .decode(java.nio.ByteBuffer.wrap(b)).toString();
    } catch (java.nio.charset.CharacterCodingException e) {
      try { return new String(b, "windows-1256"); }
      catch (java.io.UnsupportedEncodingException ex) { return new String(b, java.nio.charset.Charset.forName("ISO-8859-1")); }
    }
  }

  /**
   * EMU to points at 12700 per point.
   */
  private static float emuPt(long v) { return v / 12700f; }
  /**
   * Sum of the first n column widths, so n = 0 gives 0 and an n past the array stops at its end.
   */
  private static float colPt(float[] cw, int n) {
    float s = 0; for (int i = 0; i < n && i < cw.length; i++) s += cw[i]; return s;
  }
  /**
   * Like colPt, but each row counts as at least 8 pt, so picture positions never use a row thinner
   * than that.
   */
  private static float rowPt(float[] rw, int n) {
    float s = 0; for (int i = 0; i < n && i < rw.length; i++) s += Math.max(8f, rw[i]); return s;
  }
  /**
   * Parses as a double, then truncates: "12.7" gives 12, and bad or null input gives 0.
   */
  private static long num(String s) {
    if (s == null) return 0L;
    try { return (long) Double.parseDouble(s.trim()); } catch (Exception e) { return 0L; }
  }

  /**
   * "xl/worksheets/sheet1.xml" gives "xl/worksheets/_rels/sheet1.xml.rels".
   */
  private static String relsPathOf(String sheetPath) {
    int s = sheetPath.lastIndexOf('/');
    String base = s >= 0 ? sheetPath.substring(0, s) : "";
    String file = s >= 0 ? sheetPath.substring(s + 1) : sheetPath;
    return (base.length() == 0 ? "" : base + "/") + "_rels/" + file + ".rels";
  }

  /** يحلّ Target نسبي (..) بالنسبة لملف الشيت: xl/worksheets/../drawings/x.xml → xl/drawings/x.xml */
  private static String resolvePath(String from, String target) {
    // The target is joined to the folder of from and then normalized segment by segment. A ".." at
    // the top has nothing to remove and is dropped.
    if (target == null) return null;
    if (target.startsWith("/")) return target.substring(1);
    int s = from.lastIndexOf('/');
    String base = s >= 0 ? from.substring(0, s) : "";
    String joined = base.length() == 0 ? target : (base + "/" + target);
    List<String> parts = new ArrayList<>();
    for (String p : joined.split("/")) {
      if (p.length() == 0 || p.equals(".")) continue;
      if (p.equals("..")) { if (!parts.isEmpty()) parts.remove(parts.size() - 1); }
      else parts.add(p);
    }
    StringBuilder out = new StringBuilder();
    for (String p : parts) {
      if (out.length() > 0) out.append('/');
      out.append(p);
    }
    return out.toString();
  }

  /**
   * Uses only the first sheet relationship whose target contains "drawings/". Each anchor resets
   * the per-picture state, child elements fill it, and the closing anchor commits it only if its
   * blip resolves to non-empty image bytes.
   */
  private static List<RawPic> drawingPics(ZipFile zip, String sheetPath) throws IOException {
    List<RawPic> out = new ArrayList<>();
    HashMap<String, String> rels = relsAny(zip, relsPathOf(sheetPath));
    String drawing = null;
    for (String t : rels.values())
      if (t != null && t.indexOf("drawings/") >= 0) { drawing = resolvePath(sheetPath, t); break; }
    if (drawing == null) return out;
    byte[] dx = entry(zip, drawing);
    if (dx == null) return out;
    HashMap<String, String> drels = relsAny(zip, relsPathOf(drawing));
    Xml x = Xml.of(dx);
    RawPic cur = null;
    String embed = null;
    // c1 and r1 start at -1 so a missing to-cell can be detected when the anchor closes.
    int c0 = 0, r0 = 0, c1 = -1, r1 = -1;
    long cx0 = 0, cy0 = 0, cx1 = 0, cy1 = 0, cx = 0, cy = 0, ax = 0, ay = 0;
    boolean inFrom = false, inTo = false;
    while (x.next()) {
      int t = x.type();
      if (t == Xml.START) {
        String n = x.name();
        if (n.equals("twoCellAnchor") || n.equals("oneCellAnchor") || n.equals("absoluteAnchor")) {
          cur = new RawPic();
          cur.twoCell = n.equals("twoCellAnchor");
          embed = null;
          c0 = 0; r0 = 0; c1 = -1; r1 = -1;
          cx0 = cy0 = cx1 = cy1 = cx = cy = ax = ay = 0;
          inFrom = inTo = false;
        } else if (cur == null) {
          // مفيش anchor مفتوح — نتجاهل العنصر
        } else if (n.equals("from")) { inFrom = true; }
        else if (n.equals("to")) { inTo = true; }
        else if (n.equals("col") || n.equals("row") || n.equals("colOff") || n.equals("rowOff")) {
          // The from and to flags decide whether a col, row, colOff or rowOff value belongs to the
          // start or the end corner.
          long v = 0;
          if (!x.selfClosed() && x.next() && x.type() == Xml.TEXT) v = num(x.text());
          if (n.equals("col")) { if (inFrom) c0 = (int) v; else if (inTo) c1 = (int) v; }
          else if (n.equals("row")) { if (inFrom) r0 = (int) v; else if (inTo) r1 = (int) v; }
          else if (n.equals("colOff")) { if (inFrom) cx0 = v; else if (inTo) cx1 = v; }
          else { if (inFrom) cy0 = v; else if (inTo) cy1 = v; }
        } else if (n.equals("ext") && "xdr".equals(x.ns())) {
          // ext and pos are taken only with the xdr prefix, so an a:ext inside the picture's shape
          // properties does not overwrite the anchor extent.
          cx = num(x.attr("cx")); cy = num(x.attr("cy"));
        } else if (n.equals("pos") && "xdr".equals(x.ns())) {
          ax = num(x.attr("x")); ay = num(x.attr("y"));
        } else if (n.equals("blip")) {
          embed = x.attr("embed");
        }
      } else if (t == Xml.END) {
        String n = x.name();
        if (n.equals("from")) inFrom = false;
        else if (n.equals("to")) inTo = false;
        else if (n.equals("twoCellAnchor") || n.equals("oneCellAnchor") || n.equals("absoluteAnchor")) {
          // The blip id is resolved through the drawing's own rels, relative to the drawing part's
          // folder.
          if (cur != null && embed != null) {
            String target = drels.get(embed);
            String img = target == null ? null : resolvePath(drawing, target);
            byte[] data = img == null ? null : entry(zip, img);
            if (data != null && data.length > 0) {
              cur.data = data;
              cur.c0 = c0; cur.r0 = r0;
              // Without a to-cell, the end equals the start; an end before the start is raised to
              // the start.
              cur.c1 = c1 < 0 ? c0 : Math.max(c0, c1);
              cur.r1 = r1 < 0 ? r0 : Math.max(r0, r1);
              cur.cx0 = cx0; cur.cy0 = cy0; cur.cx1 = cx1; cur.cy1 = cy1;
              cur.cx = cx; cur.cy = cy; cur.ax = ax; cur.ay = ay;
              out.add(cur);
            }
          }
          cur = null; embed = null;
        }
      }
    }
    return out;
  }

  // ── أدوات zip ──

  private static byte[] entry(ZipFile zip, String name) throws IOException {
    // Returns null for a missing entry, otherwise the whole uncompressed content.
    ZipEntry ze = zip.getEntry(name);
    if (ze == null) return null;
    InputStream in = zip.getInputStream(ze);
    try {
      // The declared size only sets the initial buffer, kept between 1 KiB and 4 MiB; an unknown
      // size (-1) gives 1 KiB.
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(1024, Math.min(ze.getSize(), 4 * 1024 * 1024)));
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    } finally { try { in.close(); } catch (Exception ig) {} }
  }

  /**
   * Reads the whole file into memory; the initial capacity is the file length capped at 4 MiB.
   */
  private static byte[] readAll(File f) throws IOException {
    InputStream in = new FileInputStream(f);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(f.length(), 4 * 1024 * 1024));
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    } finally { try { in.close(); } catch (Exception ig) {} }
  }
}
