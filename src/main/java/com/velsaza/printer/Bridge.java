/*
 * Routes every named request from the web page to native code and answers with a JSON string that
 * always carries an "ok" flag, or an "async" id for slow work. Quick commands are answered inline
 * inside call(). Other commands get a numbered id from async() and run in one of two ways: through
 * an activity method on the UI thread, or on a new worker thread through execute(), which posts
 * its result with act.done(id, ...). The shared Pages list is read and changed both inline and
 * from worker threads. The static update fields carry a download from upddl through updstate
 * polling to updinstall, and updinstall refuses to run until that download has reached state "ok".
 */
package com.velsaza.printer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * جسر الجافاسكريبت: كل نداء من الصفحة بيعدّي من call() وبيرجع JSON.
 * الأوامر التقيلة بتشتغل في خيط خلفي وبترجع نتيجتها بـ act.done().
 */
public class Bridge {

    /**
     * Every UI action, stored preference and async reply goes through this activity. Calls that
     * touch windows or start screens are posted with runOnUiThread, because WebView runs
     * JavascriptInterface methods on its own background thread, not the main thread.
     */
    private final MainActivity act;
    /**
     * The page list is shared between inline handlers and worker threads, so an index the page
     * sent may no longer match by the time a background command runs. The looks, ocr, scan-crop,
     * stamp and markup branches re-check the index against the current size before they use it.
     */
    private final Pages pages;
    private final Store store;                // مجلد التنزيلات (Download/Printa)
    /**
     * Numbers async requests from 1 upward, because incrementAndGet runs before first use. The
     * page matches each reply to its request by this number.
     */
    private final AtomicInteger ids = new AtomicInteger();

    /**
     * The Pages instance is fetched from Pages.get rather than created here. A new Store is built
     * for each bridge.
     */
    public Bridge(MainActivity act) {
        this.act = act;
        this.pages = Pages.get(act);
        this.store = new Store(act);
    }

    /** نقطة الدخول الوحيدة من الجافاسكريبت. */
    @JavascriptInterface
    public String call(String name, String payload) {
        JSONObject a;
        try {
            // A null or empty payload becomes an empty object, so every handler can fall back on
            // its optX defaults. Malformed JSON throws here and the outer catch turns it into an
            // error reply that starts with "JSONException: ".
            a = (payload == null || payload.length() == 0) ? new JSONObject() : new JSONObject(payload);
            // Names are compared exactly and case-sensitively, in this order, and the first match
            // returns. Names routed to async() return only {"async":id} now; their real result
            // arrives later under that id.
            if ("init".equals(name)) return init();
            if ("sysDark".equals(name)) return sysDark();
            if ("setBars".equals(name)) return setBars(a);
            if ("saveTheme".equals(name)) { act.saveThemePref(a.optString("pref", "auto")); return "{\"ok\":true}"; }
            if ("kvget".equals(name)) return kvGet(a);
            if ("kvset".equals(name)) return kvSet(a);
            if ("kvall".equals(name)) return kvAll();
            if ("saveTab".equals(name)) { act.saveTab(a.optString("tab", "print")); return "{\"ok\":true}"; }
            if ("backState".equals(name)) return act.setBackState(a);
            if ("thumb".equals(name)) return thumb(a);
            if ("looks".equals(name)) return looks(a);
            // These four pass the raw index, or -1 when it is missing, straight to Pages. They
            // then return the whole page array again, so the page can redraw its list from this
            // reply alone.
            if ("remove".equals(name)) { pages.remove(a.optInt("i", -1)); return pagesJson(); }
            if ("rotate".equals(name)) { pages.rotate(a.optInt("i", -1)); return pagesJson(); }
            if ("move".equals(name)) { pages.move(a.optInt("i", -1), a.optInt("to", -1)); return pagesJson(); }
            if ("dup".equals(name)) { pages.duplicate(a.optInt("i", -1)); return pagesJson(); }
            // Stamping, markup and text recognition decode full-size images, so they run off the
            // bridge thread.
            if ("stamp".equals(name)) return async("stamp", a);
            if ("markup".equals(name)) return async("markup", a);
            if ("ocr".equals(name)) return async("ocr", a);
            if ("setPrinter".equals(name)) return setPrinter(a);
            // The reply embeds printerJson() read after the save, so the page sees the stored
            // printer as it is once the new connection mode is in place.
            if ("setConn".equals(name)) { act.saveConn(a.optString("mode", "wifi")); JSONObject o = new JSONObject(); o.put("ok", true); o.put("printer", act.printerJson()); return o.toString(); }
            if ("usb".equals(name)) return usbJson();
            // Empties the shared list directly rather than through a Pages method. No page files
            // are deleted on this path.
            if ("clearPages".equals(name)) { pages.pages.clear(); return pagesJson(); }
            if ("lockInfo".equals(name)) return lockInfo();
            if ("lockSet".equals(name)) return lockSet(a);
            if ("lockOff".equals(name)) return lockOff(a);
            if ("lockCheck".equals(name)) return lockCheck(a);
            if ("lockRecoverySet".equals(name)) return lockRecoverySet(a);
            if ("lockRecoveryCheck".equals(name)) return lockRecoveryCheck(a);
            if ("sharetext".equals(name)) return shareText(a);
            // The update check does network I/O, so it goes through async. upddl, by contrast,
            // starts its own thread and returns straight away.
            if ("updcheck".equals(name)) return async("updcheck", a);
            if ("upddl".equals(name)) return updDownload(a);
            if ("updstate".equals(name)) return updState();
            if ("updinstall".equals(name)) return updInstall();
            if ("openurl".equals(name)) return openUrl(a);
            if ("lockBio".equals(name)) return async("lockBio", a);
            if ("setMode".equals(name)) return async("setMode", a);
            if ("pick".equals(name)) return async("pick", a);
            if ("openShared".equals(name)) return async("openShared", a);
            if ("camera".equals(name)) return async("camera", a);
            if ("scan".equals(name)) return async("scan", a);
            if ("smartscan".equals(name)) return async("smartscan", a);
            if ("scanprobe".equals(name)) return async("scanprobe", a);
            if ("scandetect".equals(name)) return async("scandetect", a);
            if ("scanrect".equals(name)) return async("scanrect", a);
            if ("discover".equals(name)) return async("discover", a);
            if ("test".equals(name)) return async("test", a);
            if ("print".equals(name)) return async("print", a);
            if ("usbprint".equals(name)) return async("usbprint", a);
            if ("usbprobe".equals(name)) return async("usbprobe", a);
            if ("status".equals(name)) return async("status", a);
            if ("usbdiag".equals(name)) return async("usbdiag", a);
            if ("calibrate".equals(name)) return async("calibrate", a);
            if ("testpage".equals(name)) return async("testpage", a);
            if ("savepdf".equals(name)) return async("savepdf", a);
            if ("libsave".equals(name)) return async("libsave", a);
            if ("liblist".equals(name)) return libList();
            if ("shareapps".equals(name)) return act.shareApps(a.optString("kind", "pdf"));
            if ("appsettings".equals(name)) {
                // Replies ok as soon as the settings screen is queued, not when it actually opens.
                act.runOnUiThread(new Runnable() { @Override public void run() { act.openAppSettings(); } });
                JSONObject o = new JSONObject(); o.put("ok", true); return o.toString();
            }
            if ("libstar".equals(name)) return libStar(a);
            if ("libopen".equals(name)) return async("libopen", a);
            if ("libdel".equals(name)) return async("libdel", a);
            if ("libdelmany".equals(name)) return async("libdelmany", a);
            if ("libsaveimg".equals(name)) return async("libsaveimg", a);
            if ("libshare".equals(name)) return async("libshare", a);
            if ("shareimg".equals(name)) return async("shareimg", a);
            if ("pdfpage".equals(name)) return async("pdfpage", a);
            if ("logsave".equals(name)) return async("logsave", a);
            if ("share".equals(name)) return async("share", a);
            if ("sharedo".equals(name)) return async("sharedo", a);
            // An unrecognised name gets an error reply rather than an exception, so the page
            // always receives parseable JSON.
            return err("unknown method " + name);
        } catch (Throwable t) {
            // Catches Throwable, including Errors such as OutOfMemoryError, so nothing escapes
            // back into the WebView. The reply prefixes the exception's simple class name to its
            // message.
            return err(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /* ---------- متزامن ---------- */

    private String init() throws Exception {
        // Builds the one start-up snapshot the page reads: versions, current tone mode, all pages,
        // saved printer, attached USB printers and restore hints.
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("version", act.versionName());
        o.put("vc", act.versionCode());
        o.put("mode", pages.mode);
        o.put("pages", pageArray());
        // سبب فشل اكتشاف المستند لو حصل
        o.put("detectErr", ShootActivity.detectErr == null ? "" : ShootActivity.detectErr);
        // wordsReduced is a static flag on Pages, read as it stands at the moment of this call.
        o.put("wordsReduced", Pages.wordsReduced);
        o.put("printer", act.printerJson());
        o.put("hasShared", act.hasShared());
        o.put("usb", usbArray());
        o.put("recreated", act.wasRecreated());
        // tab returns what saveTab stored, so the page can reopen the tab that was last shown.
        o.put("tab", act.savedTab());
        o.put("creates", act.createCount());
        // توقيتات الإقلاع للتشخيص
        o.put("bootMs", act.bootMs());
        o.put("webMs", act.webMs());
        o.put("openMs", act.openMs());
        o.put("firstMs", act.firstMs());
        return o.toString();
    }

    private String thumb(JSONObject a) {
        try {
            int i = a.optInt("i", -1);
            // Clamps the requested width to 80..1400, so size 5000 becomes 1400 and 20 becomes 80.
            // A missing size means 220.
            int w = a.optInt("size", 220);
            w = Math.max(80, Math.min(1400, w));
            Bitmap b = pages.thumb(i, w);
            // pages.thumb returning null covers indexes that are out of range or pages it cannot
            // render, since the index is not checked here.
            if (b == null) return err("no page");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
            // The size is read before recycle, so the bitmap's memory is freed right after
            // compression and before the JSON and base64 text are built.
            int bw = b.getWidth(), bh = b.getHeight();
            b.recycle();
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("w", bw);
            r.put("h", bh);
            r.put("data", "data:image/jpeg;base64,"
                    + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP));
            return r.toString();
        } catch (Throwable t) {
            return err("thumb: " + t.getMessage());
        }
    }

    /**
     * All kv commands share this one private preferences file.
     */
    private static final String KV_PREFS = "store";
    /**
     * The key length limit is counted in chars, so a 97-char key is rejected.
     */
    private static final int KV_MAX_KEY = 96;
    /**
     * The value limit is 524288 chars of the Java string, not bytes of its UTF-8 form.
     */
    private static final int KV_MAX_VALUE = 512 * 1024;

    private SharedPreferences kv() {
        return act.getSharedPreferences(KV_PREFS, Context.MODE_PRIVATE);
    }

    private String kvSet(JSONObject a) {
        try {
            String k = a.optString("k", "");
            // Empty keys are refused, which makes a missing "k" an error rather than a write under
            // "".
            if (k.length() == 0 || k.length() > KV_MAX_KEY) return err("bad key");
            // A missing "v" stores an empty string, so a missing value is kept as "" and is never
            // removed.
            String v = a.optString("v", "");
            if (v.length() > KV_MAX_VALUE) return err("too large");
            // commit() writes synchronously and reports whether the write reached storage, so the
            // page learns of a failed write at once; apply() would hide that failure.
            boolean ok = kv().edit().putString(k, v).commit();
            JSONObject r = new JSONObject();
            r.put("ok", ok);
            if (!ok) r.put("msg", "الذاكرة الداخلية مش بتقبل الكتابة");
            return r.toString();
        } catch (Throwable t) {
            return err("kvset: " + t.getMessage());
        }
    }

    private String kvGet(JSONObject a) {
        try {
            String k = a.optString("k", "");
            JSONObject r = new JSONObject();
            r.put("ok", true);
            // An absent key gives null, and org.json's put with a null value removes the mapping.
            // The reply is then {"ok":true} with no "v", so the page must treat a missing "v" as
            // "not stored".
            r.put("v", kv().getString(k, null));
            return r.toString();
        } catch (Throwable t) {
            return err("kvget: " + t.getMessage());
        }
    }

    private String kvAll() {
        try {
            JSONObject all = new JSONObject();
            for (Map.Entry<String, ?> e : kv().getAll().entrySet()) {
                Object v = e.getValue();
                // Only String entries are copied, so the page only ever sees values of the type
                // kvset can write. Values of any other type in the same file are skipped silently.
                if (v instanceof String) all.put(e.getKey(), v);
            }
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("kv", all);
            return r.toString();
        } catch (Throwable t) {
            return err("kvall: " + t.getMessage());
        }
    }

    /** 5 معاينات صغيرة للصفحة دي بأوضاع التحسين المختلفة. */
    private String looks(JSONObject a) {
        try {
            int i = a.optInt("i", -1);
            // The index is checked here, unlike in thumb, because all five variants need the same
            // valid source.
            if (i < 0 || i >= pages.pages.size()) return err("مفيش صفحة");
            int w = a.optInt("size", 180);
            // The width is clamped to 80..400, a narrower ceiling than thumb's 1400, because five
            // images travel in one reply.
            w = Math.max(80, Math.min(400, w));
            Bitmap src = pages.thumb(i, w);
            if (src == null) return err("no page");
            JSONArray arr = new JSONArray();
            // Modes 0 to 4 are applied to copies of the same source pixels. The source is recycled
            // only after all five, because each lookUri call reads from it.
            for (int m = 0; m < 5; m++) arr.put(lookUri(src, m));
            src.recycle();
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("looks", arr);
            return r.toString();
        } catch (Throwable t) {
            return err("looks: " + t.getMessage());
        }
    }

    /** صورة واحدة بالـ mode المطلوب كـ data URI. */
    private String lookUri(Bitmap src, int mode) {
        // Copies the pixels into an int array of w*h entries, so a 180x254 thumbnail needs 45720
        // ints. Pages.tone changes that array in place and the source bitmap stays untouched,
        // which lets the caller reuse it for the next mode.
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        Pages.tone(px, w, h, mode);
        Bitmap bb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bb.setPixels(px, 0, w, 0, 0, w, h);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The variants are JPEG quality 82, lower than the 90 used for the main thumbnail, since
        // they are small previews.
        bb.compress(Bitmap.CompressFormat.JPEG, 82, o);
        bb.recycle();
        return "data:image/jpeg;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
    }

    private String lockInfo() {
        try {
            JSONObject o = new JSONObject();
            // Reports whether the lock is on, whether biometrics were chosen, whether the device
            // can use them, the minimum length and whether a recovery code exists.
            o.put("ok", true); o.put("on", Lock.on(act)); o.put("bio", Lock.bio(act));
            o.put("can", act.canBio()); o.put("min", Lock.minLen()); o.put("rec", Lock.hasRecovery(act));
            return o.toString();
        } catch (Exception e) { return err("lockInfo"); }
    }

    /** هل التليفون على الوضع الليلي. */
    private String sysDark() throws Exception {
        boolean dark;
        try {
            int m = act.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            // Everything other than NIGHT_NO counts as dark, including an undefined night mode.
            dark = (m != android.content.res.Configuration.UI_MODE_NIGHT_NO);
        } catch (Throwable t) { dark = true; } // الافتراضي: ليل
        JSONObject o = new JSONObject();
        o.put("ok", true); o.put("dark", dark);
        return o.toString();
    }

    /** ألوان بارات النظام حسب الثيم اللي في الصفحة. */
    private String setBars(JSONObject a) throws Exception {
        // A missing "light" means dark bars. The reply echoes the value before the UI thread has
        // applied it.
        final boolean light = a.optBoolean("light", false);
        act.runOnUiThread(new Runnable() { @Override public void run() { act.applyBars(light); } });
        JSONObject o = new JSONObject();
        o.put("ok", true); o.put("light", light);
        return o.toString();
    }

    private String lockSet(JSONObject a) throws Exception {
        String pass = a.optString("pass", "");
        // Biometric unlock is stored only when requested and also supported on this device. flag()
        // accepts true, 1 or "true" for the request.
        boolean bio = flag(a, "bio", false) && act.canBio();
        JSONObject o = new JSONObject();
        // تغيير القفل القديم يحتاج تأكيد الباسورد الحالي أولاً
        if (Lock.on(act) && !Lock.check(act, a.optString("old", ""))) {
            o.put("ok", false); o.put("msg", "old password wrong"); return o.toString();
        }
        // A false return from Lock.set is reported as too short, and the minimum is sent along so
        // the page can say how many characters are needed.
        if (Lock.set(act, pass, bio)) { o.put("ok", true); o.put("on", true); o.put("bio", Lock.bio(act)); }
        else { o.put("ok", false); o.put("msg", "too short"); o.put("min", Lock.minLen()); } // قصيرة
        return o.toString();
    }

    private String lockOff(JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        // The lock is removed only after the password matches. A wrong password leaves the lock
        // state unchanged.
        if (Lock.check(act, a.optString("pass", ""))) { Lock.off(act); o.put("ok", true); o.put("on", false); }
        else { o.put("ok", false); o.put("msg", "wrong password"); }
        return o.toString();
    }

    private String lockCheck(JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        // Only reports whether the password matches and changes no state.
        o.put("ok", Lock.check(act, a.optString("pass", "")));
        return o.toString();
    }

    /** يثبّت/يغيّر كود استرداد القفل — لازم الباسورد الحالي يتأكد الأول. */
    private String lockRecoverySet(JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        // Three ordered gates: a lock must exist, the current password must match, and only then
        // is the code handed to Lock.setRecovery, whose false result becomes "bad code".
        if (!Lock.on(act)) { o.put("ok", false); o.put("msg", "no lock"); return o.toString(); }
        if (!Lock.check(act, a.optString("pass", ""))) { o.put("ok", false); o.put("msg", "wrong password"); return o.toString(); }
        if (Lock.setRecovery(act, a.optString("code", ""))) { o.put("ok", true); o.put("rec", true); }
        else { o.put("ok", false); o.put("msg", "bad code"); }
        return o.toString();
    }

    /** لما ينسى الباسورد: كود الاسترداد الصح بيشيل القفل. */
    private String lockRecoveryCheck(JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        // A matching recovery code turns the whole lock off, not just the password. "off" always
        // equals "ok".
        boolean ok = Lock.checkRecovery(act, a.optString("code", ""));
        if (ok) Lock.off(act);
        o.put("ok", ok); o.put("off", ok);
        return o.toString();
    }

    /** بيبدأ تحميل التحديث في خيط خلفي؛ الجافاسكريبت بيسأل عن الحالة بـ updstate. */
    private String updDownload(JSONObject a) throws Exception {
        final String src = a.optString("url", "https://updates.example/AlMatbaa.apk");
        JSONObject o = new JSONObject();
        // The check and set happen under one lock, so two quick taps start only one download
        // thread. The progress, message and file path are reset before the thread starts, so
        // updstate never shows values left from an earlier run.
        synchronized (UPD_LOCK) {
            if ("run".equals(UPD_STATE)) { // شغال فعلاً — متفتحش تاني
                o.put("ok", true); o.put("state", UPD_STATE);
                o.put("msg", "التحميل شغال"); return o.toString();
            }
            UPD_STATE = "run"; UPD_PCT = 0; UPD_MSG = ""; UPD_FILE = "";
        }
        Thread t = new Thread(new Runnable() { public void run() {
            // A fixed name in the app cache directory, so each download overwrites the previous
            // one.
            File out = new File(act.getCacheDir(), "Printa-update.apk");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
                // Waits 10 s to connect and 20 s between reads. Any status other than 200 aborts,
                // with the status code in the message.
                c.setConnectTimeout(10000); c.setReadTimeout(20000);
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                int code = c.getResponseCode();
                if (code != 200) throw new IOException("السيرفر رد " + code);
                // getContentLength returns -1 when the length is unknown. Progress then stays at 0
                // until the end sets it to 100.
                int total = c.getContentLength();
                InputStream in = c.getInputStream();
                FileOutputStream fo = new FileOutputStream(out);
                byte[] buf = new byte[16384];
                long got = 0; int n;
                while ((n = in.read(buf)) > 0) {
                    fo.write(buf, 0, n); got += n;
                    // got is a long, so got*100 cannot overflow. With total 2,000,000 and got
                    // 500,000 the percentage is 25, and min keeps it at or below 100.
                    if (total > 0) UPD_PCT = (int) Math.min(100, got * 100 / total);
                }
                fo.flush(); fo.close(); in.close();
                // Files under 1 KiB are rejected before the package check, since they cannot be a
                // usable package.
                if (got < 1024) throw new IOException("الملف اللي نزل صغير أوي");
                // The package check runs on the finished file. A file that fails it is deleted by
                // the catch below.
                if (!isOwnUpdate(out)) throw new IOException("الملف اللي نزل مش نسخة من التطبيق ده");
                // The path is published before state flips to "ok". Both fields are volatile, so
                // any thread that reads "ok" also finds the path set.
                UPD_FILE = out.getAbsolutePath();
                UPD_PCT = 100; UPD_STATE = "ok";
                return;
            } catch (Throwable th) {
                try { if (out.exists()) out.delete(); } catch (Throwable ig) {} // ملف ناقص
                // The message is the exception's class name, plus ": message" when one exists,
                // which updstate passes on to the page.
                UPD_MSG = th.getClass().getSimpleName() + (th.getMessage() == null ? "" : ": " + th.getMessage());
                UPD_STATE = "err";
            }
        } });
        // A daemon thread does not keep the JVM alive on its own. The reply says "run" without
        // waiting for the first byte.
        t.setDaemon(true); t.start();
        o.put("ok", true); o.put("state", "run"); return o.toString();
    }

    /** حالة التحميل — الجافاسكريبت يسأل لحد ما يخلص ويرسم النسبة. */
    private String updState() throws Exception {
        JSONObject o = new JSONObject();
        // Reads the volatile fields one by one without UPD_LOCK, so a poll taken just as the
        // download ends may pair the final state with the previous percentage.
        o.put("ok", true); o.put("state", UPD_STATE); o.put("pct", UPD_PCT); o.put("msg", UPD_MSG);
        return o.toString();
    }

    /** يفتح شاشة المثبّت للملف اللي نزل. */
    private String updInstall() throws Exception {
        JSONObject o = new JSONObject();
        // Both conditions are required: a finished download and a recorded path.
        if (!"ok".equals(UPD_STATE) || UPD_FILE.length() == 0)
            return err("مفيش ملف نزل — نزّل النسخة الأول");
        File out = new File(UPD_FILE);
        if (!out.exists()) return err("الملف اللي نزل مش موجود");
        // From API 26 the app needs the user's permission to install packages. Without it the
        // settings page for this package is opened, and needAllow tells the page to ask the user
        // to press install again.
        if (Build.VERSION.SDK_INT >= 26
                && !act.getPackageManager().canRequestPackageInstalls()) {
            // لازم اليوزر يسمح بالتثبيت الأول — بنفتحله شاشة الإعداد
            JSONObject no = new JSONObject();
            no.put("ok", false); no.put("needAllow", true);
            no.put("msg", "لازم تسمح للتطبيق إنه يثبّت من نفسه، وبعدها اضغط ثبّت تاني");
            try {
                Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(settings);
            } catch (Throwable ig) {}
            return no.toString();
        }
        // The read-permission flag lets the installer open the URI that Files.uriFor builds for
        // the cache file.
        Uri apk = Files.uriFor(out);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(apk, "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(i);
        o.put("ok", true); o.put("msg", "افتح المثبّت ووافق"); return o.toString();
    }

    /** يتأكد إن الـ APK اللي نزل لنفس الباكدج وبنفس توقيع النسخة المتثبتة. */
    private boolean isOwnUpdate(File apk) {
        try {
            android.content.pm.PackageManager pm = act.getPackageManager();
            android.content.pm.PackageInfo got = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    android.content.pm.PackageManager.GET_SIGNATURES);
            // A null archive info, meaning the file could not be parsed as a package, or a
            // different package name both reject the file.
            if (got == null || !act.getPackageName().equals(got.packageName)) return false;
            if (got.signatures == null || got.signatures.length == 0) return true; // المثبّت بيطابق التوقيع بنفسه
            android.content.pm.PackageInfo own = pm.getPackageInfo(act.getPackageName(),
                    android.content.pm.PackageManager.GET_SIGNATURES);
            if (own.signatures == null) return false;
            // Comparing as sets ignores order and duplicates, so the same signers listed in a
            // different order still match. Any exception, including a missing installed package,
            // returns false.
            return new java.util.HashSet<android.content.pm.Signature>(java.util.Arrays.asList(own.signatures))
                    .equals(new java.util.HashSet<android.content.pm.Signature>(java.util.Arrays.asList(got.signatures)));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Static, so every Bridge instance sees the same download. A bridge built for a recreated
     * activity can still poll and install a download started before it. The state goes idle, then
     * run, then ok or err.
     */
    private static volatile String UPD_FILE = "", UPD_MSG = "", UPD_STATE = "idle";
    private static volatile int UPD_PCT = 0;
    /**
     * Guards only the check-and-set in updDownload. The worker thread and updstate rely on
     * volatile instead.
     */
    private static final Object UPD_LOCK = new Object();

    /** يفحص لو فيه نسخة أحدث على موقع التحديث. */
    private String updCheck(JSONObject a) throws Exception {
        String base = a.optString("site", "https://updates.example/");
        // Normalises the base so file names can be appended: "x" becomes "x/".
        if (!base.endsWith("/")) base += "/";
        JSONObject o = new JSONObject();
        o.put("ok", true);
        int cur = act.versionCode();
        // الأول version.json — لو فيه رقم نسخة بنقارنه بالنسخة الحالية
        try {
            // The changing timestamp query, together with no-cache, keeps proxies and caches from
            // serving an old version file.
            HttpURLConnection m = (HttpURLConnection) new URL(base + "version.json?t=" + System.currentTimeMillis()).openConnection();
            try {
                m.setConnectTimeout(7000); m.setReadTimeout(7000);
                m.setUseCaches(false); m.setRequestProperty("Cache-Control", "no-cache");
                // String.valueOf turns a null content type into the text "null", so toLowerCase
                // cannot fail. Anything not labelled JSON skips to the fallback.
                String ct = String.valueOf(m.getContentType());
                if (m.getResponseCode() == 200 && ct.toLowerCase().indexOf("json") >= 0) {
                    InputStream in = m.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) > 0 && bo.size() < 65536) bo.write(buf, 0, n);
                    in.close();
                    JSONObject vj = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
                    int vc = vj.optInt("vc", 0);
                    // Only a positive vc is trusted. With cur 41 and vc 42 the reply is update
                    // true, while vc 0 or a missing vc falls through to the header check.
                    if (vc > 0) {
                        o.put("update", vc > cur);
                        o.put("vc", vc);
                        o.put("name", vj.optString("name", ""));
                        return o.toString();
                    }
                }
            } finally { try { m.disconnect(); } catch (Throwable ig) {} }
        } catch (Throwable t) {
            // The first failure is recorded as "err" but does not stop the fallback. A later
            // success still returns ok true with this "err" attached.
            o.put("err", t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage()));
        }
        // وإلا بنقارن ETag ملف الـ APK باللي اتحفظ للنسخة دي
        try {
            String apk = base + "AlMatbaa.apk";
            HttpURLConnection c = (HttpURLConnection) new URL(apk).openConnection();
            try {
                c.setConnectTimeout(7000); c.setReadTimeout(7000);
                // HEAD fetches only headers, so no package bytes are downloaded.
                c.setUseCaches(false); c.setRequestMethod("HEAD");
                c.setRequestProperty("Cache-Control", "no-cache");
                if (c.getResponseCode() == 200) {
                    String etag = c.getHeaderField("ETag");
                    // Takes ETag, then Last-Modified, then the length prefixed with "len:". If all
                    // three headers are missing the tag is "len:null".
                    if (etag == null) etag = c.getHeaderField("Last-Modified");
                    if (etag == null) etag = "len:" + c.getHeaderField("Content-Length");
                    SharedPreferences p = act.getSharedPreferences("upd", Context.MODE_PRIVATE);
                    int savedVc = p.getInt("vc", -1);
                    String savedTag = p.getString("tag", "");
                    // The first check after each new installed versionCode only stores a baseline
                    // and never reports an update, so installing a new version resets the
                    // comparison.
                    if (savedVc != cur || savedTag.length() == 0) {
                        // أول فحص للنسخة دي: بنحفظ المرجع ومفيش تنبيه
                        p.edit().putInt("vc", cur).putString("tag", etag).apply();
                        o.put("update", false); o.put("first", true); return o.toString();
                    }
                    // Any change in the stored tag counts as an update. The tag is not updated
                    // here, so the answer stays true until the next versionCode resets the
                    // baseline.
                    o.put("update", !etag.equals(savedTag));
                    return o.toString();
                }
            } finally { try { c.disconnect(); } catch (Throwable ig2) {} }
        } catch (Throwable ignore) {}
        // Reached when neither source gave a usable answer because of a non-200 status or an
        // exception. Any earlier "err" stays in the reply.
        o.put("ok", false);
        return o.toString();
    }

    /** يفتح رابط برا التطبيق — http/https و mailto بس. */
    private String openUrl(JSONObject a) throws Exception {
        final String url = a.optString("url", "").trim();
        JSONObject o = new JSONObject();
        boolean ok = url.startsWith("https://") || url.startsWith("http://") || (url.startsWith("mailto:") && url.length() > 7);
        if (!ok) { o.put("ok", false); o.put("msg", "الرابط ده مش مدعوم"); return o.toString(); }
        act.runOnUiThread(new Runnable() { @Override public void run() { act.openUrl(url); } });
        o.put("ok", true); return o.toString();
    }

    /** يشارك نص من خلال الـ Activity. */
    private String shareText(JSONObject a) throws Exception {
        final String text = a.optString("text", "");
        final String name = a.optString("name", "Printa.txt");
        JSONObject o = new JSONObject();
        // Empty text gives ok false with no message, and no share sheet opens.
        if (text.length() == 0) { o.put("ok", false); return o.toString(); }
        act.runOnUiThread(new Runnable() { @Override public void run() { act.shareText(name, text); } });
        o.put("ok", true); return o.toString();
    }

    private String setPrinter(JSONObject a) throws Exception {
        // Both fields are trimmed but not checked, so an empty ip is saved as given.
        String ip = a.optString("ip", "").trim();
        String name = a.optString("name", "").trim();
        act.savePrinter(ip, name);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("printer", act.printerJson());
        return o.toString();
    }

    /**
     * فشل حفظ ملف من ملفات الـ PDF/الصور. بنحط المرحلة اللي وقف عندها عشان
     * التقرير يقول بوضوح فين الفشل بدل "الحفظ فشل".
     */
    private String saveFailed(String what, Throwable t) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", false);
            // Sends the failing step, the raw exception, the Android name and the folder
            // separately, so a report can show each one. "msg" joins the step with a shortened
            // reason for display.
            r.put("step", what);
            r.put("reason", t.getClass().getSimpleName() + ": " + t.getMessage());
            r.put("sdk", Store.androidName());
            r.put("where", "Download/Printa");
            r.put("msg", "الحفظ وقف عند: " + what + " — " + friendlyReason(t));
            return r.toString();
        } catch (Throwable x) { return err("الحفظ فشل"); }
    }

    /** سبب الفشل باختصار — رسالة الاستثناء مقصوصة على 220 حرف. */
    private static String friendlyReason(Throwable t) {
        // Out-of-memory gets a fixed message. Otherwise the message is used, or the class name
        // when the message is null or empty, cut to 220 chars.
        if (t instanceof OutOfMemoryError) return "الذاكرة مش كفت لبناء الملف";
        String m = t.getMessage();
        if (m == null || m.length() == 0) return t.getClass().getSimpleName();
        if (m.length() > 220) m = m.substring(0, 220);
        return m;
    }

    /** ينسخ بايتات ملف لملف تاني، ويرمي لو الناتج فاضي. */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            // Copies in 64 KiB chunks. Both streams are closed in finally even if a write throws,
            // and a zero-length result throws even when the source was empty too.
            byte[] buf = new byte[64 * 1024]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } finally {
            try { in.close(); } catch (Throwable ig) {}
            try { out.close(); } catch (Throwable ig) {}
        }
        if (dst.length() == 0) throw new IOException("الملف اتنقل فاضي");
    }

    /** اسم آمن للملف — بيشيل الرموز الممنوعة وبيضمن امتداد .pdf. */
    private static String safeName(String s, String fallback) {
        s = s == null ? "" : s.trim();
        // Each run of forbidden characters or line breaks becomes one space, so "a/b:c" becomes "a
        // b c". The trim runs first, so a leading "/" leaves a leading space.
        s = s.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]+", " ");
        // The cut to 80 comes before the fallback and the ".pdf" suffix, so a result is at most 84
        // chars. "report.PDF" keeps its suffix because the test ignores case.
        if (s.length() > 80) s = s.substring(0, 80);
        if (s.length() == 0) s = fallback;
        return s.toLowerCase().endsWith(".pdf") ? s : (s + ".pdf");
    }

    /** قايمة الملفات المحفوظة في Download/Printa. */
    private String libList() {
        try {
            // A one-element array used as an out-parameter that store.list fills with a count,
            // returned to the page as "cleaned".
            int[] cleaned = new int[] { 0 };
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("files", store.list(cleaned));
            o.put("cleaned", cleaned[0]);
            o.put("where", "Download/Printa");
            o.put("sdk", Store.androidName());
            return o.toString();
        }
        catch (Throwable t) { return err("مش قادر أقرا مجلد التنزيلات"); }
    }

    /** يعلّم الملف مفضّل أو يشيل العلامة. */
    private String libStar(JSONObject a) {
        try {
            // A missing "star" means false, which removes the mark.
            store.star(a.optString("id", ""), a.optBoolean("star", false));
            JSONObject o = new JSONObject(); o.put("ok", true);
            return o.toString();
        } catch (Throwable t) { return err("مش قادر أعدّل الملف"); }
    }

    /** اسم افتراضي للمستندات الجديدة: "مسح" + التاريخ + الوقت. */
    private static String defaultBase(int pageCount) {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. The default Calendar uses the device's time
        // zone and a 24-hour clock.
        String date = c.get(Calendar.YEAR) + "-" + pad2(c.get(Calendar.MONTH) + 1)
                + "-" + pad2(c.get(Calendar.DAY_OF_MONTH));
        String time = pad2(c.get(Calendar.HOUR_OF_DAY)) + "." + pad2(c.get(Calendar.MINUTE));
        return "مسح " + date + " " + time;
    }

    /**
     * Left-pads to two digits: 7 gives "07", 12 gives "12".
     */
    private static String pad2(int v) { return (v < 10 ? "0" : "") + v; }

    /* ---------- بيانات الصفحات ---------- */

    private String pagesJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("pages", pageArray());
            // "fit" is added only while Pages holds a note, so its absence means there is nothing
            // to report.
            if (pages.lastNote != null) o.put("fit", pages.lastNote);
            return o.toString();
        } catch (Exception e) { return err("pages"); }
    }

    private JSONArray pageArray() throws Exception {
        JSONArray arr = new JSONArray();
        for (Pages.Page p : pages.pages) {
            JSONObject po = new JSONObject();
            po.put("w", p.w);
            po.put("h", p.h);
            po.put("rot", p.rot);
            // Paper size is rounded to whole points, so 595.28 becomes 595.
            po.put("pw", Math.round(p.pwPt));   // حجم الورقة بالنقطة
            po.put("ph", Math.round(p.phPt));
            po.put("n", p.name == null ? "" : p.name);
            // "cut" is true when the page still keeps an uncropped source in raw, which the crop
            // editor and scandetect prefer.
            po.put("cut", p.raw != null); // للصفحة أصل قبل القص
            arr.put(po);
        }
        return arr;
    }

    /* ---------- لا متزامن ---------- */

    private String async(final String name, final JSONObject a) {
        // Each request gets its id before dispatch, so the reply below can return it whether the
        // work runs on the UI thread or on a worker.
        final int id = ids.incrementAndGet();
        if ("lockBio".equals(name)) {
            // The prompt title and cancel label come from the page, with fixed defaults.
            final String title = a.optString("title", "Printa");
            final String cancel = a.optString("cancel", "Use password");
            act.runOnUiThread(new Runnable() { @Override public void run() { act.bioPrompt(id, title, cancel); } });
        } else if ("pick".equals(name)) {
            // replace and media are read inside the Runnable, from the same JSONObject the bridge
            // parsed.
            act.runOnUiThread(new Runnable() { @Override public void run() { act.pickFile(id, a.optBoolean("replace", false), a.optString("media", "A4")); } });
        } else if ("camera".equals(name)) {
            act.runOnUiThread(new Runnable() { @Override public void run() { act.takePhoto(id); } });
        } else if ("smartscan".equals(name)) {
            act.runOnUiThread(new Runnable() { @Override public void run() { act.smartScan(id); } });
        } else if ("libsave".equals(name) || "libsaveimg".equals(name)) {
            // الحفظ بيعدّي على الـ Activity الأول عشان صلاحيات التخزين
            act.runOnUiThread(new Runnable() { @Override public void run() { act.saveWithStorage(id, name, a); } });
        } else if ("savepdf".equals(name)) {
            // Each UI-thread branch passes the id on to the activity, so the result can be matched
            // to this request.
            act.runOnUiThread(new Runnable() { @Override public void run() { act.startSave(id, a); } });
        } else {
            // Starts a new thread for every request, with no pool or limit. Exceptions that escape
            // execute become a friendly message, and act.done is called from this worker thread.
            new Thread(new Runnable() { @Override public void run() {
                String out;
                try { out = execute(name, a); }
                catch (Throwable t) { out = err(friendly(name, t)); }
                act.done(id, out);
            }}).start();
        }
        JSONObject r = new JSONObject();
        // If adding the id fails the reply is "{}", which carries neither async nor ok.
        try { r.put("async", id); } catch (Exception e) {}
        return r.toString();
    }

    /** ينفّذ الأوامر اللي بتشتغل في خيط خلفي؛ أي استثناء بيرجع رسالة لليوزر. */
    public String execute(String name, JSONObject a) {
        try {
        if ("setMode".equals(name)) {
            // A missing mode means 1. The reply is the refreshed page list.
            pages.setMode(a.optInt("mode", 1));
            return pagesJson();
        }
        // pick and camera only return the current page list and do no other work.
        if ("pick".equals(name)) return pagesJson();
        if ("libsave".equals(name)) {
            List<Integer> idx = pageIndexes(a);
            if (idx.isEmpty()) return err("مفيش صفحات مختارة");
            // The snapshot is taken once, and every later step works from that list rather than
            // from pages.pages.
            List<Pages.Shot> shots = pages.snapshot(idx);
            String media = a.optString("media", "A4");
            boolean fill = a.optBoolean("fill", false);
            // الاسم من شيت الحفظ، ولو فاضي بنعمل اسم افتراضي
            String base = a.optString("n", "");
            if (base.trim().length() == 0) base = defaultBase(idx.size());
            File tmp = null;
            // "where" is moved forward before each risky step, so saveFailed names the stage that
            // threw, such as the PDF build or the write.
            String where = "بناء ملف الـ PDF";
            try {
                tmp = pages.buildShots(shots, media, fill, 1, false, 0, true, true);
                // An empty or missing result counts as a failure of the build step.
                if (tmp == null || !tmp.exists() || tmp.length() == 0) throw new IOException("الملف اللي اتبنى فاضي");
                where = "الكتابة في مجلد التنزيلات";
                Store.Saved saved = store.put(tmp, base + ".pdf", "application/pdf");
                // الاسم اللي الأندرويد سمّاه فعلاً هو مفتاح الملف
                String key = Store.docKey(saved.name);
                // Records the saved document under its key with the page count and kind "pdf".
                store.remember(key, key, idx.size(), "pdf");
                JSONObject r = new JSONObject();
                r.put("ok", true);
                r.put("id", key);
                r.put("name", key);
                r.put("pages", idx.size());
                r.put("size", saved.size);
                r.put("uri", saved.uri);
                r.put("where", "Download/Printa");
                r.put("sdk", Store.androidName());
                return r.toString();
            } catch (Throwable st) {
                return saveFailed(where, st);
            } finally {
                // The temporary PDF is removed in finally, whether or not the save succeeded.
                if (tmp != null) { try { tmp.delete(); } catch (Throwable ig) {} }
            }
        }
        if ("libsaveimg".equals(name)) {
            // حفظ الصور: كل صفحة JPG مستقل في Download/Printa
            List<Integer> idx = pageIndexes(a);
            if (idx.isEmpty()) return err("مفيش صفحات مختارة");
            List<Pages.Shot> shots = pages.snapshot(idx);
            String rawBase = a.optString("n", "");
            if (rawBase.trim().length() == 0) rawBase = defaultBase(idx.size());
            String where = "تجهيز الصفحة";
            try {
                JSONArray files = new JSONArray();
                int saved = 0; long bytes = 0;
                // Pages are exported one by one at JPEG quality 92. If the third page fails, the
                // message names page 3 and pages already written stay in the folder.
                for (int k = 0; k < shots.size(); k++) {
                    where = "تجهيز الصفحة " + (k + 1);
                    File tmp = pages.exportPage(shots.get(k), 92);
                    try {
                        where = "الكتابة في مجلد التنزيلات (صفحة " + (k + 1) + ")";
                        Store.Saved s = store.put(tmp, rawBase + " - صفحة " + (k + 1) + ".jpg", "image/jpeg");
                        bytes += s.size; saved++; files.put(s.name);
                    } finally { try { tmp.delete(); } catch (Throwable ig) {} }
                }
                // الاسم اللي الأندرويد سمّاه فعلاً هو مفتاح الملف
                String key = Store.docKey(files.getString(0));
                store.remember(key, key, saved, "img");
                JSONObject r = new JSONObject();
                // Both "count" and "pages" carry the number saved, and "size" is the sum of all
                // image sizes.
                r.put("ok", true); r.put("id", key); r.put("name", key); r.put("count", saved); r.put("pages", saved); r.put("size", bytes); r.put("files", files);
                r.put("where", "Download/Printa"); r.put("sdk", Store.androidName());
                return r.toString();
            } catch (Throwable st) { return saveFailed(where, st); }
        }
        if ("shareimg".equals(name)) {
            // مشاركة صور الصفحات المختارة
            List<Integer> idx = pageIndexes(a);
            if (idx.isEmpty()) return err("مفيش صفحات مختارة");
            List<Pages.Shot> shots = pages.snapshot(idx);
            List<File> files = new ArrayList<File>();
            // All pages are exported before the share sheet is requested, so the UI thread only
            // receives finished files.
            for (Pages.Shot s : shots) files.add(pages.exportPage(s, 92));
            final String shareName = a.optString("n", "");
            act.runOnUiThread(new Runnable() { @Override public void run() { act.shareFiles(files, "image/jpeg", shareName); } });
            JSONObject r = new JSONObject(); r.put("ok", true); r.put("count", files.size()); return r.toString();
        }
        if ("libshare".equals(name)) {
            // مشاركة ملف محفوظ تاني، كـ PDF أو كصور
            final String id = a.optString("id", "");
            // Only "img" shares images. Any other value, including a missing one, shares the PDF.
            final boolean asImg = "img".equals(a.optString("as", "pdf"));
            try {
                if (asImg) {
                    final List<File> imgs = store.localImages(id);
                    act.runOnUiThread(new Runnable() { @Override public void run() { act.shareFiles(imgs, "image/jpeg", id); } });
                } else {
                    final File pdf = store.local(id);
                    act.runOnUiThread(new Runnable() { @Override public void run() { act.sharePdf(pdf); } });
                }
                JSONObject r = new JSONObject(); r.put("ok", true); return r.toString();
            } catch (Throwable st) { return err(friendly("share", st)); }
        }
        if ("logsave".equals(name)) {
            List<Integer> idx = pageIndexes(a);
            if (idx.isEmpty()) return err("مفيش صفحات مختارة");
            List<Pages.Shot> shots = pages.snapshot(idx);
            String base = a.optString("n", "");
            if (base.trim().length() == 0) base = defaultBase(idx.size());
            File pdf = null;
            try {
                // Builds like libsave but passes the landscape choice and different build flags.
                // There is no step tracking here, so failures fall to the outer catch.
                pdf = pages.buildShots(shots, a.optString("media", "A4"),
                    a.optBoolean("fill", false), 1, a.optInt("landscape", 0) == 1,
                    0, false, true);
                Store.Saved saved = store.put(pdf, base + ".pdf", "application/pdf");
                String key = Store.docKey(saved.name);
                store.remember(key, key, idx.size(), "pdf");
                JSONObject r = new JSONObject();
                r.put("ok", true); r.put("id", key); r.put("name", key); r.put("pages", idx.size()); r.put("size", saved.size);
                return r.toString();
            } finally { if (pdf != null) try { pdf.delete(); } catch (Throwable ig) {} }
        }
        if ("pdfpage".equals(name)) {
            // صفحة واحدة من PDF محفوظ كصورة للمعاينة
            File f = null;
            // A lookup that throws and a missing file give two different messages.
            try { f = store.local(a.optString("id", "")); } catch (Throwable ig) { return err("الملف مش موجود في التنزيلات"); }
            if (f == null || !f.exists()) return err("الملف مش موجود");
            int i = a.optInt("i", 0);
            ParcelFileDescriptor pfd = null;
            PdfRenderer ren = null;
            try {
                pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                ren = new PdfRenderer(pfd);
                int n = ren.getPageCount();
                if (n < 1) return err("الملف فاضي");
                // Clamps the index into 0..n-1, so -3 opens page 0 and 10 in a 4-page file opens
                // page 3.
                if (i < 0) i = 0;
                if (i > n - 1) i = n - 1;
                PdfRenderer.Page pg = ren.openPage(i);
                int pw = pg.getWidth(), ph = pg.getHeight();
                // Caps width at 1100 and keeps the aspect ratio. A 1224x1584 page becomes
                // 1100x1424, while a 612x792 page keeps its size.
                int ow = Math.min(1100, Math.max(1, pw));
                int oh = Math.max(1, Math.round(ph * ((float) ow / pw)));
                Bitmap bmp = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(0xffffffff); // الـ PDF شفاف — نملاه أبيض قبل الرسم
                pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pg.close();
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 88, o);
                bmp.recycle();
                JSONObject r = new JSONObject();
                r.put("ok", true); r.put("n", n); r.put("i", i); r.put("w", ow); r.put("h", oh);
                r.put("img", "data:image/jpeg;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP));
                return r.toString();
            } catch (Throwable t) { return err("مش قادر أفتح الملف"); }
            finally {
                try { if (ren != null) ren.close(); } catch (Throwable ig) {}
                try { if (pfd != null) pfd.close(); } catch (Throwable ig) {}
            }
        }
        if ("ocr".equals(name)) {
            int i = a.optInt("i", -1);
            if (i < 0 || i >= pages.pages.size()) return err("مفيش صفحة");
            Pages.Page p = pages.pages.get(i);
            // Text is read from the edited image when there is one, and falls back to the
            // uncropped source.
            File src = (p.file != null) ? p.file : p.raw;
            if (src == null || !src.exists()) return err("الصورة مش موجودة");
            // نقرأ الصورة كاملة من الملف المحفوظ
            Bitmap bmp = BitmapFactory.decodeFile(src.getAbsolutePath());
            if (bmp == null) return err("مش قادر أقرا الصورة");
            // Runs on this worker thread on the full-size bitmap. The bitmap is recycled only
            // after recognition returns.
            String txt = Ocr.text(act, bmp);
            bmp.recycle();
            JSONObject r0 = new JSONObject();
            // ok is true only when some text came back. Empty text is still sent.
            r0.put("ok", txt.length() > 0); r0.put("text", txt);
            return r0.toString();
        }
        if ("libopen".equals(name)) {
            // يفتح ملف محفوظ من التنزيلات كصفحات
            File f;
            try { f = store.local(a.optString("id", "")); } catch (Throwable t) { return err("الملف مش موجود في التنزيلات"); }
            if (f == null || !f.exists()) return err("الملف مش موجود");
            // After importing, every page now in the list gets the document's name, not only the
            // newly imported ones.
            pages.importUriFresh(Uri.fromFile(f));
            String docName = a.optString("name", "");
            if (docName.length() > 0)
                for (Pages.Page pp : pages.pages) pp.name = docName + ".pdf";
            return pagesJson();
        }
        if ("libdel".equals(name)) {
            try { store.delete(a.optString("id", "")); JSONObject r = new JSONObject(); r.put("ok", true); return r.toString(); }
            catch (Throwable t) { return err(t.getMessage() == null ? "مش قادر أحذف الملف" : t.getMessage()); }
        }
        if ("libdelmany".equals(name)) {
            // حذف جماعي بطلب واحد
            JSONArray ids = a.optJSONArray("ids");
            List<String> list = new ArrayList<String>();
            // A missing "ids" array gives an empty list. Entries that are not strings become "".
            if (ids != null) for (int i = 0; i < ids.length(); i++) list.add(ids.optString(i, ""));
            int[] skipped = new int[]{ 0 };
            // skipped is an out-parameter that deleteMany fills in. The reply reports both counts
            // with ok true.
            int deleted = store.deleteMany(list, skipped);
            JSONObject r = new JSONObject(); r.put("ok", true); r.put("deleted", deleted); r.put("skipped", skipped[0]); return r.toString();
        }
        if ("camera".equals(name)) return pagesJson();
        if ("scandetect".equals(name)) {
            // صورة مصغّرة + زوايا القص المقترحة للمحرر اليدوي
            int i = a.optInt("i", -1);
            if (i < 0 || i >= pages.pages.size()) return err("مفيش صفحة");
            Pages.Page p = pages.pages.get(i);
            // Prefers raw, the opposite of ocr, so corners are detected on the uncropped image
            // even after an earlier crop.
            File src = (p.raw != null) ? p.raw : p.file;
            if (src == null || !src.exists()) return err("الصورة مش موجودة");
            Bitmap low = ScanCrop.load(src, 1000);
            if (low == null) return err("مش قادر أقرا الصورة");
            float[] q = ScanCrop.detect(low);
            int tw = Math.min(900, low.getWidth());
            // The preview width is capped at 900 and the ratio kept, so a 1000x750 load becomes
            // 900x675. "w" and "h" report the loaded image, not the preview.
            int th = Math.max(1, Math.round(low.getHeight() * ((float) tw / low.getWidth())));
            Bitmap tb = Bitmap.createScaledBitmap(low, tw, th, true);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            tb.compress(Bitmap.CompressFormat.JPEG, 82, o);
            // createScaledBitmap may return the same bitmap when the size is unchanged, so the
            // preview is recycled only if it is a separate object. The loaded bitmap is recycled
            // last.
            if (tb != low) tb.recycle();
            JSONObject r = new JSONObject();
            r.put("ok", true); r.put("w", low.getWidth()); r.put("h", low.getHeight());
            r.put("img", "data:image/jpeg;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP));
            if (q == null) { // ملقاش المستند — زوايا افتراضية قريبة من الحواف
                r.put("found", false);
                // Eight fallback points as x,y fractions, 4% in from each edge, going clockwise
                // from top-left through each edge midpoint.
                r.put("q", new JSONArray(new Object[]{ 0.04,0.04, 0.5,0.04, 0.96,0.04, 0.96,0.5, 0.96,0.96, 0.5,0.96, 0.04,0.96, 0.04,0.5 }));
            } else {
                JSONArray qa = new JSONArray();
                // Detected values are clamped to 0..1, so a corner just outside the image sits on
                // its edge.
                for (int k = 0; k < q.length; k++) qa.put(Math.max(0f, Math.min(1f, q[k])));
                r.put("found", true); r.put("q", qa);
            }
            low.recycle();
            return r.toString();
        }
        if ("scanrect".equals(name)) {
            // يقص الصفحة دي — أو كل الصفحات لو all:true بنفس الزوايا.
            // مصدر القص raw لو متوفر.
            int i = a.optInt("i", -1);
            if (i < 0 || i >= pages.pages.size()) return err("مفيش صفحة");
            JSONArray qa = a.optJSONArray("q");
            // Accepts 4 or 8 points as x,y pairs. Missing numbers inside the array become 0.
            if (qa == null || (qa.length() != 8 && qa.length() != 16)) return err("الزوايا ناقصة");
            float[] q = new float[qa.length()];
            for (int k = 0; k < q.length; k++) q[k] = (float) qa.optDouble(k, 0);
            boolean all = a.optBoolean("all", false);
            int done = 0;
            for (int k = 0; k < pages.pages.size(); k++) {
                // With all set, the same corners are applied to every page. Otherwise only page i
                // is processed.
                if (!all && k != i) continue;
                Pages.Page p = pages.pages.get(k);
                File src = (p.raw != null) ? p.raw : p.file;
                // Pages without a readable source, or whose rectify fails, are skipped without an
                // error. The count done tells how many changed.
                if (src == null || !src.exists()) continue;
                Bitmap big = ScanCrop.load(src, 3000);
                if (big == null) continue;
                Bitmap out = ScanCrop.rectify(big, q);
                big.recycle();
                if (out == null) continue;
                File f = pages.newFile(".jpg");
                FileOutputStream fo = new FileOutputStream(f);
                try { out.compress(Bitmap.CompressFormat.JPEG, 92, fo); fo.flush(); } finally { fo.close(); }
                // raw is left alone, so the crop can be redone later from the original.
                p.file = f; p.base = null; // الرسم الجاي يبدأ من الصفحة المقصوصة
                p.w = out.getWidth(); p.h = out.getHeight();
                p.appliedMode = 0;
                out.recycle();
                done++;
            }
            // Fails only when no page at all could be changed. With all set on 5 pages and one
            // missing file, the message counts 4.
            if (done == 0) return err("مش قادر أعدّل الصورة");
            // Parses the page-list reply back into an object so the count message can be added to
            // it.
            JSONObject r0 = new JSONObject(pagesJson());
            r0.put("ok", true); r0.put("msg", all ? ("اتقصّت " + done + " صفحة") : "تم تعديل الصفحة");
            return r0.toString();
        }
        if ("stamp".equals(name)) {
            int i = a.optInt("i", -1);
            if (i < 0 || i >= pages.pages.size()) return err("مفيش صفحة");
            Pages.Page p = pages.pages.get(i);
            // The signature goes on the current edited image when there is one.
            File src = (p.file != null) ? p.file : p.raw;
            if (src == null || !src.exists()) return err("الصورة مش موجودة");
            // التوقيع جاي data URL — البيانات بعد الفاصلة
            String png = a.optString("png", "");
            int comma = png.indexOf(',');
            if (comma < 0) return err("التوقيع مش موجود");
            byte[] sigBytes;
            try { sigBytes = Base64.decode(png.substring(comma + 1), Base64.DEFAULT); }
            catch (Throwable t) { return err("التوقيع مش موجود"); }
            Bitmap sig = BitmapFactory.decodeByteArray(sigBytes, 0, sigBytes.length);
            if (sig == null) return err("التوقيع مش موجود");
            Bitmap pageBmp = BitmapFactory.decodeFile(src.getAbsolutePath());
            if (pageBmp == null) return err("مش قادر أقرا الصورة");
            // Decoded bitmaps are immutable and a Canvas needs a mutable one, hence the ARGB_8888
            // copy.
            Bitmap out = pageBmp.copy(Bitmap.Config.ARGB_8888, true);
            if (out == null) out = pageBmp;
            Canvas cv = new Canvas(out);
            // مكان وعرض التوقيع كنسبة من الصفحة
            float fx = (float) a.optDouble("x", 0.55), fy = (float) a.optDouble("y", 0.8);
            float fw = (float) a.optDouble("w", 0.34);
            // ارتفاع التوقيع بنسبة عرضه عشان مايتمطش
            float fh = fw * ((float) sig.getHeight() / Math.max(1, sig.getWidth())) * ((float) out.getWidth() / Math.max(1, out.getHeight()));
            cv.drawBitmap(sig, null, new RectF(fx * out.getWidth(), fy * out.getHeight(), (fx + fw) * out.getWidth(), (fy + fh) * out.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            File f = pages.newFile(".jpg");
            FileOutputStream fo = new FileOutputStream(f);
            try { out.compress(Bitmap.CompressFormat.JPEG, 92, fo); fo.flush(); } finally { fo.close(); }
            if (out != pageBmp) out.recycle();
            pageBmp.recycle();
            sig.recycle();
            // base is cleared so the next markup starts from the stamped page, and appliedMode is
            // reset to 0, as after a crop.
            p.file = f; p.base = null; p.w = out.getWidth(); p.h = out.getHeight(); p.appliedMode = 0;
            JSONObject r0 = new JSONObject(pagesJson());
            r0.put("ok", true); r0.put("msg", "التوقيع اتحط");
            return r0.toString();
        }
        if ("markup".equals(name)) {
            int i = a.optInt("i", -1);
            if (i < 0 || i >= pages.pages.size()) return err("مفيش صفحة");
            Pages.Page p = pages.pages.get(i);
            // الرسم بيتطبق دايماً على الصورة اللي قبل أي رسم
            if (p.base == null || !p.base.exists()) p.base = (p.file != null && p.file.exists()) ? p.file : p.raw;
            File base = p.base;
            if (base == null || !base.exists()) return err("الصورة مش موجودة");
            String png = a.optString("png", "");
            int comma = png.indexOf(',');
            if (comma < 0) return err("الرسم مش موجود");
            byte[] drawBytes;
            try { drawBytes = Base64.decode(png.substring(comma + 1), Base64.DEFAULT); }
            catch (Throwable t) { return err("الرسم مش موجود"); }
            Bitmap draw = BitmapFactory.decodeByteArray(drawBytes, 0, drawBytes.length);
            if (draw == null) return err("الرسم مش موجود");
            Bitmap orig = BitmapFactory.decodeFile(base.getAbsolutePath());
            if (orig == null) return err("مش قادر أقرا الصورة");
            // The rotation is normalised to 0..359 before Markup uses it, so -90 becomes 270 and
            // 450 becomes 90.
            Bitmap out = Markup.apply(orig, draw, (p.rot % 360 + 360) % 360);
            int ow = out.getWidth(), oh = out.getHeight();
            File f = pages.newFile(".jpg");
            FileOutputStream fo = new FileOutputStream(f);
            try { out.compress(Bitmap.CompressFormat.JPEG, 96, fo); fo.flush(); } finally { fo.close(); }
            if (out != orig) out.recycle();
            orig.recycle();
            // Only file and size change. base stays, so markup can be redrawn, and the tone mode
            // is left as it was.
            p.file = f; p.w = ow; p.h = oh;
            JSONObject r0 = new JSONObject(pagesJson());
            r0.put("ok", true); r0.put("msg", "التعديل اتحفظ");
            return r0.toString();
        }
        if ("openShared".equals(name)) {
            // A missing shared item gives an error rather than an empty import.
            Uri u = act.takeShared();
            if (u == null) return err("مفيش ملف");
            pages.importUriFresh(u);
            return pagesJson();
        }
        if ("share".equals(name)) {
            // Builds through buildFromArgs, with quality, landscape and page choice taken from the
            // arguments, before the share sheet opens.
            File f = buildFromArgs(a, 1);
            act.runOnUiThread(new Runnable() { @Override public void run() { act.sharePdf(f); } });
            JSONObject r = new JSONObject(); r.put("ok", true); return r.toString();
        }
        if ("sharedo".equals(name)) {
            // مشاركة مباشرة لتطبيق معيّن (pkg)
            List<Integer> idx = pageIndexes(a);
            if (idx.isEmpty()) return err("مفيش صفحات مختارة");
            String kind = a.optString("kind", "pdf"), pkg = a.optString("pkg", "");
            List<Pages.Shot> shots = pages.snapshot(idx);
            // "img" shares one JPEG per page without merging them. Every other kind builds one
            // PDF.
            if ("img".equals(kind)) {
                // صور الصفحات كما هي من غير دمج في PDF
                List<File> imgs = new ArrayList<File>();
                for (Pages.Shot s : shots) imgs.add(pages.exportPage(s, 92));
                act.shareTo(pkg, imgs, "image/jpeg", a.optString("n", ""));
                JSONObject r = new JSONObject(); r.put("ok", true); r.put("count", imgs.size()); return r.toString();
            }
            // pdf
            File f = pages.buildShots(shots, a.optString("media", "A4"),
                a.optBoolean("fill", false), 1, a.optInt("landscape", 0) == 1,
                0, true, true);
            // An empty build is refused before anything is handed to the target app.
            if (f == null || !f.exists() || f.length() == 0) return err("الملف اللي اتبنى فاضي");
            List<File> one = new ArrayList<File>(); one.add(f);
            act.shareTo(pkg, one, "application/pdf", a.optString("n", ""));
            JSONObject r = new JSONObject(); r.put("ok", true); r.put("pages", idx.size()); r.put("size", f.length()); return r.toString();
        }
        if ("scanprobe".equals(name)) {
            // يكشف هل الطابعة بتدعم المسح بـ eSCL على الشبكة
            String ip = a.optString("ip", act.printerIp());
            if (ip == null || ip.length() == 0) return err("مفيش طابعة محددة");
            JSONObject r = new JSONObject();
            // Looks for eSCL scanning on port 80 first. Only when that fails is plain reachability
            // tested.
            if (Escl.findBase(ip, 80) != null) {
                r.put("ok", true); r.put("escl", true); r.put("reachable", true);
                r.put("msg", "الطابعة بتدعم المسح من الشبكة");
                return r.toString();
            }
            // مفيش eSCL — هل العنوان بيرد أصلاً؟
            boolean reach = false;
            try {
                IppClient.Resp resp = IppClient.get("http://" + ip + "/", 4000, 6000);
                // Any status from 1 to 499 counts as reachable, so a 404 means the device
                // answered, while a 503 or an exception does not.
                reach = resp.code > 0 && resp.code < 500; // أي رد أقل من 500 = الجهاز شغال
            } catch (Throwable ig) {}
            r.put("ok", true); r.put("escl", false); r.put("reachable", reach);
            r.put("msg", reach ? "الطابعة على الشبكة بس مش بتدعم المسح بالطريقة دي (eSCL / AirScan)" : "مفيش رد من العنوان ده");
            return r.toString();
        }
        if ("scan".equals(name)) {
            String ip = a.optString("ip", act.printerIp());
            if (ip == null || ip.length() == 0) return err("مفيش طابعة محددة");
            // Defaults to 300 dpi in colour. Each returned JPEG is written to a new page file and
            // added with the source tag "scan".
            List<byte[]> pgs = Net.esclScan(ip, a.optInt("dpi", 300), a.optBoolean("color", true));
            int added = 0;
            for (byte[] jpg : pgs) {
                File f = pages.newFile(".jpg");
                FileOutputStream fo = new FileOutputStream(f);
                try { fo.write(jpg); fo.flush(); } finally { fo.close(); }
                pages.addFromFile(f, "scan");
                added++;
            }
            JSONObject r = new JSONObject(pagesJson());
            r.put("added", added);
            r.put("msg", "تم مسح " + added + " صفحة");
            return r.toString();
        }
        if ("discover".equals(name)) {
            // mode=probe: مسح الشبكة بس. غير كده mDNS ومسح الشبكة مع بعض
            JSONArray list;
            if ("probe".equals(a.optString("mode", "mdns"))) {
                // probe mode scans the subnet only, with a 6000 ms budget.
                list = Net.probeSubnet(6000);
            } else {
                // مسح الشبكة في خيط تاني، والـ join ليه مهلة عشان مايهنّجش
                final JSONArray[] psOut = new JSONArray[] { null };
                // The subnet scan runs on a second thread while mDNS runs here for 4000 ms. The
                // join waits at most 7000 ms, and if the scan has not finished a null list is
                // merged.
                Thread subT = new Thread(new Runnable() { @Override public void run() {
                    psOut[0] = Net.probeSubnet(6000);
                } });
                subT.start();
                JSONArray md = Net.discoverMdns(act, 4000);
                try { subT.join(7000); } catch (Exception ig) {}
                list = Net.merge(md, psOut[0]);
            }
            // The saved printer is merged into the list, so a configured printer can appear even
            // when discovery found nothing.
            list = Net.withSaved(list, act.printerJson());
            JSONObject r = new JSONObject();
            r.put("ok", true); r.put("list", list);
            r.put("msg", list.length() == 0 ? "مفيش طابعات ظهرت — اكتب العنوان يدوي" : ("لقيت " + list.length()));
            return r.toString();
        }
        if ("test".equals(name)) {
            String ip = a.optString("ip", "").trim();
            // Unlike scan, there is no fallback to the saved printer here. An address is required.
            if (ip.length() == 0) return err("اكتب عنوان الطابعة");
            JSONObject r = Net.printerInfo(ip);
            if (r.optBoolean("ok")) {
                // On success the model name the printer reported is saved, or the page-given name
                // when there is no model.
                act.savePrinter(ip, r.optString("model", a.optString("name", "")));
                r.put("printer", act.printerJson());             // يحفظها فعليًا
            }
            return r.toString();
        }
        if ("usbprint".equals(name)) {
            // الطباعة على الكابل بتشتغل بس لو الصفحة بعتت allow
            if (!flag(a, "allow", false)) return err("الطباعة متوقفة من التطبيق نفسه — اقفل التطبيق وافتحه وجرّب تاني");
            if (pages.pages.isEmpty()) return err("مفيش صفحات");
            // "pdf" selects a PDF job. Any other value is forced to "spl3".
            String fmt = a.optString("format", "spl3");
            long t0 = System.currentTimeMillis();
            File job; int count;
            if ("pdf".equals(fmt)) {
                job = buildFromArgs(a, 1);
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(job, ParcelFileDescriptor.MODE_READ_ONLY);
                // A PDF job's page count is taken by opening the built file, rather than trusting
                // the request.
                PdfRenderer pr = new PdfRenderer(fd); count = pr.getPageCount(); pr.close(); fd.close();
            } else {
                fmt = "spl3";
                Spl3Job.Opts o = spl3Opts(a);
                Spl3Job.Job jb = Spl3Job.build(pages, pageIndexes(a), o, a.optString("name", "AlMatbaa"));
                job = jb.file; count = jb.pages;
            }
            // لو الملف فيه صفحات أكتر من المطلوب نوقف بدل ما نطبع غلط
            int want = (a.optJSONArray("pages") != null && a.optJSONArray("pages").length() != 0)
                    ? a.optJSONArray("pages").length() : pages.pages.size();
            // With 3 pages requested and a built job of 4, printing is refused before anything is
            // sent.
            if (count > want) return err("وقفت الشغل: الملف فيه " + count + " صفحة وأنا طالب " + want);
            long tBuild = System.currentTimeMillis() - t0;
            // readMs defaults to 1500. 8388608 is an 8 MiB limit passed to the sender.
            JSONObject r = UsbPrint.sendFile(act, job, fmt,
                a.optInt("readMs", 1500), 8388608L);
            r.put("format", fmt);
            r.put("size", job.length()); r.put("pages", count); r.put("builtMs", tBuild);
            return r.toString();
        }
        if ("usbdiag".equals(name)) {
            // تشخيص: أوامر PJL على الكابل وبنرجّع ردودها؛ بنوقف عند أول فشل
            int readMs = a.optInt("readMs", 1200);
            String[][] cmds = new String[][]{
                {"المعرّف (CRLF)", "@PJL INFO ID\r\n"},
                {"المعرّف (LF)", "@PJL INFO ID\n"},
                {"اللغات", "@PJL INFO CONFIG\r\n"},
                {"الحالة", "@PJL INFO STATUS\r\n"},
                {"صدى", "@PJL ECHO ALMATBAA\r\n"},
            };
            StringBuilder  sb = new StringBuilder();
            boolean allOk = true;
            JSONObject last = new JSONObject();
            // Runs the five queries in order and stops at the first failure. Each line is "label:
            // reply", or a no-reply marker.
            for (String[] c : cmds) {
                last = UsbPrint.query(act, c[1], readMs);
                if (!last.optBoolean("ok")) {
                    allOk = false;
                    sb.append(c[0]).append(": ").append(last.optString("msg")).append('\n');
                    break;
                }
                String rep = last.optString("reply", "");
                sb.append(c[0]).append(": ").append(rep.length() == 0 ? "مفيش رد" : rep).append('\n');
            }
            JSONObject r = new JSONObject();
            r.put("ok", allOk);
            r.put("reply", sb.toString().trim());
            // "bytes" is the char length of the joined text, and "ms" comes from the last query
            // that ran.
            r.put("bytes", sb.length());
            r.put("ms", last.optLong("ms", 0));
            r.put("msg", allOk ? "خلصت الفحص" : last.optString("msg"));
            return r.toString();
        }
        if ("usbprobe".equals(name)) {
            // Any band value other than 1 is treated as 0.
            int band = a.optInt("band", 0) == 1 ? 1 : 0; // 1 = شريط عرضي رفيع
            Spl3Job.Job job = Spl3Job.buildProbe(a.optString("media", "A4"), pages.dir, band == 1);
            // لازم تبقى صفحة واحدة تحت 4 كيلو
            if (job.pages != 1 || job.bytes > 4096) return err("البروفة اتلغت: " + job.pages + " صفحة و" + job.bytes + " بايت — المفروض صفحة واحدة وتحت 4 كيلو");
            // The 4096 limit passed here matches the size check above.
            JSONObject r = UsbPrint.sendFile(act, job.file, "probe",
                    1500, 4096L);
            r.put("format", "spl3"); r.put("size", job.bytes); r.put("pages", job.pages); r.put("band", band);
            return r.toString();
        }
        if ("status".equals(name)) {
            JSONObject out = new JSONObject();
            // A missing "via" means USB. Only other values use the network path.
            if ("usb".equals(a.optString("via", "usb"))) {
                return UsbPrint.status(act, a.optInt("readMs", 1200), a.optBoolean("ask", false)).toString();
            }
            // طابعة الشبكة: الحالة من رد IPP
            String ip = a.optString("ip", "").trim();
            if (ip.length() == 0) return err("مفيش طابعة متظبطة على الشبكة");
            JSONObject info = Net.printerInfo(ip);
            if (!info.optBoolean("ok")) return info.toString();
            // Non-IPP printers get ok true with an empty state, since there is nothing to
            // translate.
            if (!"1".equals(info.optString("ipp"))) {
                out.put("ok", true); out.put("state", ""); // مش IPP = مفيش حالة
                return out.toString();
            }
            String hint = PrinterState.fromIpp(info.optString("state"), info.optString("reasons"));
            out.put("ok", true);
            out.put("state", hint == null ? "" : hint);
            // لو مفيش ترجمة للحالة بنرجّع اللي الطابعة قالته (مقصوص)
            String said = info.optString("reasons", "").trim();
            if (hint == null && said.length() > 0 && !"none".equalsIgnoreCase(said))
                out.put("said", said.length() > 60 ? said.substring(0, 60) : said);
            return out.toString();
        }
        if ("calibrate".equals(name)) {
            JSONObject r = new JSONObject();
            UsbDevice dev = UsbPrint.find(act);
            if (dev == null) { r.put("ok", false); r.put("msg", "مفيش طابعة موصولة على الكابل"); return r.toString(); }
            Calibration.Id id = Calibration.parse(UsbPrint.deviceId(act));
            // لو المعرّف مش معروف نسأل الطابعة بـ PJL
            if (!id.known()) {
                JSONObject q = UsbPrint.query(act, "@PJL INFO ID\r\n", 1200);
                String rep = q.optString("reply", "");
                if (rep.length() > 0) id = Calibration.parse(rep);
            }
            String lang = Calibration.choose(id);
            // Duplex is reported when "DUPLEX" appears anywhere in the variables reply, ignoring
            // case.
            boolean duplex = UsbPrint.query(act, "@PJL INFO VARIABLES\r\n", 1200).optString("reply", "").toUpperCase().contains("DUPLEX");
            // أسامي الأدراج
            String srcReply = UsbPrint.query(act, "@PJL INFO SOURCES\r\n", 900).optString("reply", "");
            JSONArray sources = new JSONArray();
            for (String ln : srcReply.split("\r?\n")) {
                ln = ln.replace("·", "").trim();   // فورم فيد آخر رد PJL بيظهر ·
                // Keeps short tray tokens only. Lines that are empty, echo "@PJL" or run over 12
                // chars are dropped, so "TRAY1", "tray1" and "MANUALFEED" give
                // ["TRAY1","MANUALFEED"].
                if (ln.length() == 0 || ln.startsWith("@PJL") || ln.length() > 12) continue;
                String tk = ln.toUpperCase();
                if (!sourcesHas(sources, tk)) sources.put(tk);
            }
            // حفظ اللغة لكل موديل بس لو معروفة
            String key = Calibration.key(dev.getVendorId(), dev.getProductId(), id);
            // An unknown language is never saved, so an earlier stored value stays in place.
            if (!"unknown".equals(lang)) {
                act.getSharedPreferences("printer", Context.MODE_PRIVATE)
                   .edit().putString(key, lang).apply();
            }
            r.put("ok", true);
            r.put("lang", lang);
            r.put("duplex", duplex);
            r.put("sources", sources);
            r.put("known", id.known());
            r.put("mdl", id.mdl); r.put("cmd", id.cmd);
            r.put("line", Calibration.line(id, lang));
            // Reads the stored value back, which can come from an earlier calibration when this
            // one found nothing.
            r.put("remembered", act.getSharedPreferences("printer", Context.MODE_PRIVATE).getString(key, ""));
            return r.toString();
        }
        if ("testpage".equals(name)) {
            if (a.optBoolean("usb", false)) {
                // صفحة التجربة على الكابل بتشتغل بس لو الصفحة بعتت allow
                if (!flag(a, "allow", false)) return err("صفحة التجربة على الكابل متوقفة — اقفل التطبيق وافتحه وجرّب تاني");
                String fmt = a.optString("format", "spl3");
                File job; int count;
                if ("pdf".equals(fmt)) {
                    job = pages.buildTestPdf(a.optString("media", "A4"), a.optString("name", ""), act.versionTag());
                    count = 1;
                } else {
                    fmt = "spl3";
                    Spl3Job.Job jb = Spl3Job.buildTestPage(a.optString("media", "A4"), pages.dir, a.optString("name", ""), act.versionTag());
                    job = jb.file; count = jb.pages;
                }
                // Both test formats must give exactly one page before anything is sent.
                if (count != 1) return err("صفحة التجربة لازم تكون صفحة واحدة");
                JSONObject r = UsbPrint.sendFile(act, job, fmt,
                        1500, 8388608L);
                r.put("format", fmt); r.put("size", job.length()); r.put("count", 1);
                return r.toString();
            }
            File f = pages.buildTestPdf(a.optString("media", "A4"),
                a.optString("name", ""), act.versionTag());
            if (a.optBoolean("direct", false)) {
                String ip = a.optString("ip", act.printerIp());
                if (ip == null || ip.length() == 0) return err("مفيش طابعة محددة — اضبطها من تبويب الطابعة");
                Ipp.JobOpts opts = new Ipp.JobOpts();
                // The direct test page is sent over IPP with the media the user picked and a fixed
                // job name.
                opts.media = PdfOut.ippMedia(a.optString("media", "A4")); // المقاس اللي اختاره اليوزر
                opts.jobName = "صفحة تجربة";
                JSONObject r = Net.ippPrint(ip, f, opts); r.put("count", 1); return r.toString();
            }
            act.runOnUiThread(new Runnable() { @Override public void run() {
                act.showPrintDialog(f, "صفحة تجربة", 1, "A4", false);
            }});
            JSONObject r2 = new JSONObject(); r2.put("ok", true);
            r2.put("msg", "فتحت شاشة الطباعة — اختار الطابعة"); return r2.toString();
        }
        if ("print".equals(name)) {
            // direct: إرسال IPP مباشر للطابعة، وإلا شاشة الطباعة بتاعة النظام
            boolean direct = a.optBoolean("direct", false);
            String media = a.optString("media", "A4");
            boolean mono = flag(a, "mono", false);
            // Copies are clamped to 1..30 for network printing, a tighter range than the 1..99
            // used in spl3Opts.
            int copies = Math.max(1, Math.min(30, a.optInt("copies", 1)));
            boolean duplex = a.optBoolean("duplex", false);
            int total;
            File pdf = buildFromArgs(a, 1);
            // Counts the requested pages, or the whole list, with a minimum of 1, so an empty list
            // still reports 1.
            total = Math.max(1, a.optJSONArray("pages") == null ? pages.pages.size() : a.optJSONArray("pages").length());
            if (!direct) {
                final String nm = a.optString("name", "مطبعة");
                act.runOnUiThread(new Runnable() { @Override public void run() { act.showPrintDialog(pdf, nm, total, media, mono); } });
                JSONObject r2 = new JSONObject(); r2.put("ok", true); r2.put("count", total);
                r2.put("msg", "فتحت شاشة الطباعة — " + total + " صفحة");
                return r2.toString();
            }
            String ip = a.optString("ip", act.printerIp());
            if (ip == null || ip.length() == 0) return err("مفيش طابعة محددة — اضبطها من تبويب الطابعة");
            Ipp.JobOpts opts = new Ipp.JobOpts();
            opts.copies = copies; opts.mono = mono; opts.duplex = duplex;
            opts.media = PdfOut.ippMedia(media);
            // Uses the IPP orientation-requested values: 4 is landscape and 3 is portrait.
            opts.orientation = (a.optInt("landscape", 0) == 1) ? 4 : 3;
            opts.jobName = a.optString("name", "مطبعة");
            // Only the direct path sends copies, duplex and orientation. The dialog path passes
            // only name, count, media and mono.
            JSONObject r = Net.ippPrint(ip, pdf, opts);
            r.put("count", total); return r.toString();
        }
        if ("updcheck".equals(name)) return updCheck(a);
        return err("unknown " + name);
        } catch (Throwable t) {
            // Anything thrown by any branch becomes a user message through friendly(), so execute
            // never throws to its caller.
            return err(friendly(name, t));
        }
    }

    /** رسالة الخطأ اللي بتوصل لليوزر. */
    private static String friendly(String name, Throwable t) {
        String m = t.getMessage();
        // A null or empty message falls back to the exception's class name.
        if (m == null || m.length() == 0) m = t.getClass().getSimpleName();
        // Print failures get a fixed prefix so the page can tell them apart.
        if ("print".equals(name)) return "الطباعة وقفت: " + m;
        if ("scan".equals(name)) return m;
        return m;
    }

    private static boolean sourcesHas(JSONArray a, String tk) {
        // A linear, case-sensitive match. The caller passes upper-cased tokens, so case duplicates
        // are already folded.
        for (int i = 0; i < a.length(); i++) if (tk.equals(a.optString(i))) return true;
        return false;
    }

    /** يحوّل اختيارات الشيت لإعدادات Spl3Job مع حدود لكل قيمة. */
    private static Spl3Job.Opts spl3Opts(JSONObject a) {
        Spl3Job.Opts o = new Spl3Job.Opts();
        // Maps sheet choices onto the job options, with every number clamped so out-of-range input
        // cannot reach the builder.
        o.paper  = a.optString("media", "A4");
        o.copies = Math.max(1, Math.min(99, a.optInt("copies", 1)));
        o.landscape = a.optInt("landscape", 0) == 1;
        // Only "actual" turns off fitting. Every other value, or none, means fit.
        o.actual = "actual".equals(a.optString("size", "fit"));
        // The margin is in millimetres and clamped to 0..30.
        o.marginMm = Math.max(0, Math.min(30, a.optInt("margin", 0)));
        // dark: رقم مباشر، أو light/normal/dark = 96/136/168
        double d = 136;
        Object da = a.opt("dark");
        if (da instanceof Number) {
            d = ((Number) da).doubleValue();
        } else {
            // A non-number goes through the names, so "extra" and "150" given as a string both
            // fall back to 136.
            String key = a.optString("dark", "normal");
            d = "light".equals(key) ? 96 : "dark".equals(key) ? 168 : 136;
        }
        // The result is clamped to 60..240, so a dark value of 300 becomes 240.
        o.threshold = Math.max(60, Math.min(240, (int) Math.round(d)));
        o.economode = flag(a, "economode", false);
        o.duplex = flag(a, "duplex", false);
        // Scale arrives as a percentage: 250 becomes 2.5 and 10 becomes 0.2 after the clamp to
        // 0.2..3.0.
        o.scale = Math.max(0.2, Math.min(3.0, a.optInt("scale", 100) / 100.0));
        // Offsets are in millimetres, clamped to ±120 across and ±160 down.
        o.offXMm = Math.max(-120, Math.min(120, a.optInt("offx", 0)));
        o.offYMm = Math.max(-160, Math.min(160, a.optInt("offy", 0)));
        o.source = Spl3.cleanSource(a.optString("source", ""));
        return o;
    }

    /** يقرا قيمة منطقية من Boolean أو رقم أو نص "true"/"1". */
    private static boolean flag(JSONObject a, String key, boolean def) {
        // A JSON null, or any other type, gives the default.
        Object v = a.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) {
            String s = ((String) v).trim();
            // After trimming, only "true" in any case or "1" count, so "yes" and "on" are false.
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        return def;
    }

    private List<Integer> pageIndexes(JSONObject a) {
        List<Integer> idx = new ArrayList<Integer>();
        JSONArray parr = a.optJSONArray("pages");
        // A missing or empty "pages" array selects every page, 0..n-1.
        if (parr == null || parr.length() == 0) { for (int i = 0; i < pages.pages.size(); i++) idx.add(i); }
        else for (int i = 0; i < parr.length(); i++) idx.add(parr.optInt(i, -1));
        return idx;
    }

    private File buildFromArgs(JSONObject a, int mode) throws Exception {
        List<Integer> idx = new ArrayList<Integer>();
        JSONArray parr = a.optJSONArray("pages");
        // Uses the same page rule as pageIndexes, repeated inline here.
        if (parr == null || parr.length() == 0) { for (int i = 0; i < pages.pages.size(); i++) idx.add(i); }
        else for (int i = 0; i < parr.length(); i++) idx.add(parr.optInt(i, -1));
        String media = a.optString("media", "A4");
        boolean fill = a.optBoolean("fill", false);
        boolean landscape = a.optInt("landscape", 0) == 1;
        // الجودة: normal = 75، draft = 50، غير كده 0
        String q = a.optString("quality", "high");
        // "high", a missing value and anything unrecognised all give 0.
        int quality = "normal".equals(q) ? 75 : ("draft".equals(q) ? 50 : 0);
        // Every caller in this class passes mode 1.
        return pages.buildPdf(idx, media, fill, mode, landscape, quality);
    }

    /* ---------- USB ---------- */

    private JSONArray usbArray() {
        JSONArray arr = new JSONArray();
        try {
            UsbManager um = (UsbManager) act.getSystemService(Context.USB_SERVICE);
            if (um == null) return arr;
            HashMap<String, UsbDevice> map = um.getDeviceList();
            if (map == null) return arr;
            for (UsbDevice d : map.values()) {
                // A device counts as a printer when its vendor id equals UsbPrint's vendor
                // constant or any interface has the USB printer class.
                boolean printer = (d.getVendorId() == UsbPrint.VENDOR_HP); // معرّف HP
                try {
                    for (int i = 0; i < d.getInterfaceCount(); i++) {
                        UsbInterface itf = d.getInterface(i);
                        if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) printer = true;
                    }
                } catch (Throwable ig) {}
                if (!printer) continue;
                String nm = null;
                // getProductName can fail or return null. The fallback label depends on the vendor
                // match.
                try { nm = d.getProductName(); } catch (Throwable ig) {}
                if (nm == null || nm.length() == 0) nm = (d.getVendorId() == UsbPrint.VENDOR_HP) ? "HP printer" : "USB printer";
                JSONObject o = new JSONObject();
                o.put("name", nm);
                o.put("vendor", d.getVendorId());
                o.put("product", d.getProductId());
                // The system device name is the "id", and becomes "" when null.
                o.put("id", d.getDeviceName() == null ? "" : d.getDeviceName());
                arr.put(o);
            }
        } catch (Throwable ignore) {}
        return arr;
    }

    private String usbJson() {
        try {
            JSONArray arr = usbArray();
            JSONObject o = new JSONObject();
            o.put("ok", true);
            // attached is true as soon as one printer-like device is present.
            o.put("attached", arr.length() > 0);
            o.put("devices", arr);
            return o.toString();
        } catch (Throwable t) { return err("usb"); }
    }

    private static String err(String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            // A null message is replaced by a fixed generic error text.
            o.put("msg", msg == null ? "خطأ" : msg);
            return o.toString();
        } catch (Exception e) { return "{\"ok\":false}"; }
    }


}
