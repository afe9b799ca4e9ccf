/*
 * Runs the app's whole interface as a local HTML page inside one WebView and acts as the native
 * side of that page. The page calls in through the Bridge registered as "Native"; slow requests
 * answer later through done(), which calls window.__done(id, json). Requests that need another
 * screen (file picker, camera, save location, document scanner, storage permission) park an id and
 * their options in fields, and onActivityResult or onRequestPermissionsResult finish them, doing
 * the heavy work on worker threads. Lifecycle hooks decide when to re-lock after time away, keep a
 * USB receiver alive only while resumed, and paint the theme colour. Small settings live in the
 * "printer" SharedPreferences file.
 */
package com.velsaza.printer;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * The one WebView. It stays null when onCreate finishes early for a debounced USB attach,
     * which is why every method that touches the page checks it first.
     */
    private WebView web;
    /**
     * The object the page sees as window.Native. runStore also calls its execute method directly
     * on a worker thread.
     */
    private Bridge bridge;
    /**
     * The shared page list from Pages.get. Imports, replace-trimming and PDF builds all read or
     * change its pages list.
     */
    private Pages pages;
    /**
     * The web request id that the next activity result or permission result answers. Only one
     * screen request can be outstanding: starting another overwrites this id.
     */
    private int pendingId = 0;
    /**
     * These request codes and REQ_PICK (41), REQ_SAVE (43), REQ_SMART (46) and REQ_STORE (47) must
     * stay distinct, because the result callbacks tell requests apart only by these numbers.
     */
    private static final int REQ_CAMERA = 42;
    private static final int REQ_PERM = 44;
    private static final int REQ_SHOOT = 45;

    // === silent USB loss/return event (no data — the web polls the printer) ===
    private boolean usbRxOn = false;
    /**
     * Any attach or detach broadcast only pokes the page. The intent's device details are ignored.
     */
    private final BroadcastReceiver usbRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { notifyUsb(); }
    };
    /**
     * Posting to the WebView queues the script on the UI thread, so this can be called from any
     * thread. The `window.onNativeUsb&&` guard turns the call into a no-op while the page has not
     * defined its hook yet.
     */
    private void notifyUsb() {
        if (web == null) return;
        web.post(new Runnable() { @Override public void run() {
            try { web.evaluateJavascript("window.onNativeUsb&&window.onNativeUsb()", null); } catch (Throwable t) { }
        }});
    }
    /**
     * Wall-clock time of the last onPause. It is 0 when no pause has been seen since the last
     * resume; the first resume after onCreate therefore never locks.
     */
    private long pausedAt = 0;
    /**
     * A return counts as leaving the app only when the pause lasted longer than this many
     * milliseconds (one minute).
     */
    private static final long RELOCK_AFTER_MS = 60000;

    // === own-screen return guard ===
    // The app's OWN screens (file picker / camera / share sheet) pause the
    // activity too. Coming back from them must not lock with the passcode.
    // Each of those screens raises this flag first.
    private boolean selfAway = false;
    /**
     * Lets code outside this class raise the guard before it opens a screen of its own, so the one
     * resume that follows does not lock.
     */
    public void awayForUs() { selfAway = true; }

    // === fingerprint / Face ID prompt ===
    // The web calls back through __done(id, json) like every other async bridge
    // call. Needs Android 9+ because of BiometricPrompt → canBio() gates hard,
    // and every failure resolves {ok:false,msg} so the app always has a working
    // path to the numpad.
    private CancellationSignal bioSig;
    /**
     * The id of the prompt that is waiting for an answer, or -1 when none is. bioSig is that
     * prompt's cancellation handle.
     */
    private int bioId = -1;

    /** True only on Android 9+ AND a fingerprint is actually enrolled. */
    public boolean canBio() {
        // API 28 is the level where BiometricPrompt exists. The checks after this one use
        // FingerprintManager, so a device with only face unlock enrolled also gets false.
        if (Build.VERSION.SDK_INT < 28) return false;
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
                return false;
            android.hardware.fingerprint.FingerprintManager fm =
                (android.hardware.fingerprint.FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (Throwable t) { return false; }
    }

    /** Show the prompt and answer the web deferred `id`. Any path that can't
     *  raise the dialog answers {ok:false,msg} right away. */
    public void bioPrompt(final int id, final String title, final String cancelTxt) {
        // Answers on the caller's thread and raises no UI, so the page can fall back to the numpad
        // at once.
        if (!canBio()) {
            done(id, "{\"ok\":false,\"msg\":\"no fingerprint enrolled\"}");
            return;
        }
        // The prompt is built and shown on the UI thread. Its callbacks arrive through
        // getMainExecutor, so they run on that thread too.
        runOnUiThread(new Runnable() { @Override public void run() {
            try {
                final CancellationSignal sig = new CancellationSignal();
                // The id is recorded before authenticate starts, so bioAnswer can match it. A
                // newer prompt replaces both fields, and bioAnswer then drops callbacks that still
                // carry the older id.
                bioSig = sig; bioId = id;
                new BiometricPrompt.Builder(MainActivity.this)
                    .setTitle(title)
                    .setNegativeButton(cancelTxt, getMainExecutor(), new DialogInterface.OnClickListener() {
                        // The cancel button answers "cancelled" first and only then cancels the
                        // signal. Cancelling can also make the system fire onAuthenticationError,
                        // and bioAnswer ignores that second answer because bioId is already
                        // cleared.
                        @Override public void onClick(DialogInterface d, int w) {
                            bioAnswer(id, false, "cancelled");
                            try { sig.cancel(); } catch (Throwable t) { }
                        }
                    })
                    .build()
                    .authenticate(sig, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            bioAnswer(id, true, null);
                        }
                        // Covers lockout, a system cancel and a dismissed dialog. The system's
                        // message text is passed on as msg.
                        @Override public void onAuthenticationError(int code, CharSequence m) {
                            bioAnswer(id, false, String.valueOf(m));
                        }
                        @Override public void onAuthenticationFailed() { /* the prompt shows the retry itself */ }
                    });
            } catch (Throwable t) {
                // A failure while building or showing the prompt still answers, so the page is
                // never left waiting.
                bioAnswer(id, false, String.valueOf(t.getMessage()));
            }
        }});
    }

    /**
     * The first answer wins: the compare-and-clear runs under the lock, so two callbacks racing on
     * different threads cannot both call done. The message goes through JSONObject.quote, so
     * quotes or newlines in a system message keep the JSON valid. A null message becomes the text
     * "null".
     */
    private void bioAnswer(int id, boolean ok, String msg) {
        synchronized (this) {
            if (bioId != id) return;     // the other callback already answered
            bioId = -1; bioSig = null;
        }
        done(id, ok ? "{\"ok\":true}"
            : "{\"ok\":false,\"msg\":" + JSONObject.quote(String.valueOf(msg)) + "}");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared on every resume, so one raised flag excuses only the single return
        // that follows it. Example: paused at T and resumed at T+90000 without the flag, with
        // Lock.on true, runs __lockNow; resumed at T+30000, nothing happens.
        boolean away = selfAway; selfAway = false;     // read-and-clear, one shot
        // own-screen returns must NOT lock the app — only re-lock when we really left it
        if (!away && pausedAt > 0
                && System.currentTimeMillis() - pausedAt > RELOCK_AFTER_MS
                && Lock.on(this) && web != null)
            web.post(new Runnable() { @Override public void run() {
                try { web.evaluateJavascript("window.__lockNow&&window.__lockNow()", null); } catch (Throwable t) { }
            }});
        // Cleared so a stale pause time cannot trigger a lock on a later resume.
        pausedAt = 0;
        // The flag stops a second registerReceiver call for the same receiver.
        if (usbRxOn) return;
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // The flags overload exists from API 33. RECEIVER_NOT_EXPORTED still lets system
            // broadcasts such as USB attach and detach through.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(usbRx, f, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(usbRx, f);
            // Set only after registration succeeds, so a failed attempt is tried again on the next
            // resume.
            usbRxOn = true;
        } catch (Throwable t) { }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by onResume to measure how long the app was away.
        pausedAt = System.currentTimeMillis();
        if (!usbRxOn) return;
        // While paused, USB changes do not reach the page. The flag is cleared even if unregister
        // throws, so the next resume registers again.
        try { unregisterReceiver(usbRx); } catch (Throwable t) { }
        usbRxOn = false;
    }

    // === device/system background shown during load (no white flash) ===
    static final int BG_DARK = 0xFF0A0E13, BG_LIGHT = 0xFFEFF4FA;

    /**
     * Picks the colour shown before the page paints, in this order: an explicit "dark" or "light"
     * themePref wins; otherwise the system night mode decides; if that is undefined, the last
     * choice saved by applyBars decides. Example: pref "auto", night mode undefined, uiLight false
     * gives BG_DARK. Any exception also gives BG_DARK.
     */
    private int launchBg() {
        try {
            SharedPreferences sp = getSharedPreferences("printer", MODE_PRIVATE);
            String pref = sp.getString("themePref", "auto");
            boolean dark;
            if ("dark".equals(pref)) dark = true;
            else if ("light".equals(pref)) dark = false;
            else {
                // The mask keeps only the night-mode bits of uiMode, so other uiMode bits do not
                // affect the comparison.
                int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                dark = night == Configuration.UI_MODE_NIGHT_YES ? true
                     : night == Configuration.UI_MODE_NIGHT_NO ? false
                     : sp.getBoolean("uiLight", false) == false;
            }
            return dark ? BG_DARK : BG_LIGHT;
        } catch (Throwable t) { return BG_DARK; }
    }
    // the user's theme choice survives a fresh launch
    public void saveThemePref(String p) {
        try {
            SharedPreferences sp = getSharedPreferences("printer", MODE_PRIVATE);
            // Any value other than "light" or "dark" removes the key, so launchBg treats the
            // preference as "auto".
            if ("light".equals(p) || "dark".equals(p)) sp.edit().putString("themePref", p).apply();
            else sp.edit().remove("themePref").apply();
        } catch (Throwable t) { }
    }
    // the open tab survives a process death too
    public void saveTab(String t) {
        try { getSharedPreferences("printer", MODE_PRIVATE).edit().putString("tab", t).apply(); } catch (Throwable e) { }
    }
    public String savedTab() {
        // "print" is returned when no tab was ever saved or the read fails.
        try { return getSharedPreferences("printer", MODE_PRIVATE).getString("tab", "print"); } catch (Throwable e) { return "print"; }
    }

    // True when the OS rebuilt this activity (config change / process death) and
    // handed back a saved state. A clean cold start from the launcher is false.
    private boolean recreated = false;
    public boolean wasRecreated() { return recreated; }

    // Counts how many times onCreate has run since install, so an unexpected
    // restart can be seen as a jump in this number.
    private void countCreate() {
        try {
            SharedPreferences sp = getSharedPreferences("printer", MODE_PRIVATE);
            // Runs on every onCreate, including recreations and launches that finish at once for a
            // debounced USB attach.
            sp.edit().putInt("creates", sp.getInt("creates", 0) + 1).apply();
        } catch (Throwable t) { }
    }
    public int createCount() {
        // Falls back to 1 when nothing was ever stored or the read fails.
        try { return getSharedPreferences("printer", MODE_PRIVATE).getInt("creates", 1); } catch (Throwable t) { return 1; }
    }

    // === loading-time measurement ===
    // The stopwatch starts at the PROCESS start (API 24+), falling back to
    // onCreate(). -1 = not measured yet.
    private long tProcess = 0;
    /**
     * All four stopwatch fields use SystemClock.uptimeMillis, the same clock as
     * Process.getStartUptimeMillis, so their differences are real durations.
     */
    private long tCreate = 0;     // onCreate (activity) — fallback stopwatch start
    private long tWebReady = 0;   // when the WebView page finished loading
    private long tFirstFrame = 0; // when the first frame is about to be drawn
    /**
     * A running value measured up to now. onCreate copies tCreate into tProcess when the platform
     * gives no process start, so this returns -1 only before onCreate has run.
     */
    public long openMs()  { return tProcess <= 0 ? -1 : android.os.SystemClock.uptimeMillis() - tProcess; }
    /**
     * A fixed span once the first frame is stamped. Example: process start at 1000 and first frame
     * at 1800 give 800.
     */
    public long firstMs() { return (tProcess > 0 && tFirstFrame != 0) ? tFirstFrame - tProcess : -1; }
    public long bootMs()  { return tCreate == 0 ? -1 : android.os.SystemClock.uptimeMillis() - tCreate; }
    /**
     * The time from onCreate to the first onPageFinished, or -1 until both are stamped.
     */
    public long webMs()   { return (tCreate != 0 && tWebReady != 0) ? tWebReady - tCreate : -1; }

    // === Android back follows the web UI's own stack ===
    // The WebView tells the native side what back means:
    //   depth   — how many app screens are open above the root (0 = at root)
    //   busy    — a running job (send mid-flight, export mid-build)
    //   locked  — the passcode screen is up
    // busy -> toast and stay; locked -> ignore; 0 -> leave the app;
    // 1+ -> run the app's own back step
    private volatile int backDepth = 0;
    /**
     * volatile because setBackState and the page-load callback can write these from a different
     * thread than the one handleBack reads them on.
     */
    private volatile boolean backBusy = false, backLocked = false;
    private volatile boolean webReady = false;

    // a shared PDF is handed to the web page only once
    private boolean sharedTaken = false;

    // === printer memory (native, SharedPreferences) ===
    private SharedPreferences prefs() { return getSharedPreferences("printer", MODE_PRIVATE); }

    /**
     * An empty string means no printer was saved.
     */
    public String printerIp() { return prefs().getString("ip", ""); }
    public void savePrinter(String ip, String name) {
        SharedPreferences.Editor e = prefs().edit();
        // The address is trimmed and nulls are stored as empty strings, so readers never see null.
        e.putString("ip", ip == null ? "" : ip.trim()); e.putString("name", name == null ? "" : name);
        e.apply();
    }
    public String connMode() {
        // Any stored value other than "usb", including an unknown one, reads as "wifi".
        return "usb".equals(prefs().getString("conn", "wifi")) ? "usb" : "wifi";
    }
    public void saveConn(String m) {
        // The same normalisation on write: only "usb" is kept as is.
        prefs().edit().putString("conn", "usb".equals(m) ? "usb" : "wifi").apply();
    }
    public JSONObject printerJson() {
        JSONObject o = new JSONObject();
        // If a put throws, the object is returned with the keys filled so far.
        try { o.put("ip", prefs().getString("ip", "")); o.put("name", prefs().getString("name", "")); o.put("conn", connMode()); } catch (Exception e) { }
        return o;
    }
    /** App version shown under the app name, derived from versionCode. */
    public String versionName() {
        try {
            int code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // A fixed prefix plus versionCode, so versionCode 7 gives the prefix followed by "7".
            // An empty string means the package lookup failed.
            return "2026.12." + code;
        } catch (Throwable t) { return ""; }
    }
    /** What the UI shows next to the app name. */
    public String versionTag() {
        String v = versionName();
        // An empty version becomes a fixed fallback label instead of a blank.
        return v.length() == 0 ? "غير معروف" : v;
    }

    // === result of an async JS call ===
    public void done(final int id, final String json) {
            // evaluateJavascript must run on the UI thread, so this can be called from worker
            // threads. The JSON is passed as a quoted JS string literal, so the page receives text
            // to parse: done(5, "{\"ok\":true}") runs window.__done(5,"{\"ok\":true}"). If the
            // WebView is null, the answer is dropped.
            runOnUiThread(new Runnable() { @Override public void run() {
            if (web == null) return;
            String js = "window.__done&&window.__done(" + id + "," + JSONObject.quote(json) + ")";
            web.evaluateJavascript(js, null);
        }});
    }
    public void toast(final String m) {
            runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show(); } });
    }

    /**
     * Parks the request for the REQ_PICK branch of onActivityResult. pendingBefore records how
     * many pages existed, so a replace can later drop exactly those. An empty or null media value
     * becomes "A4".
     */
    public void pickFile(int id, boolean replace, String media) {
        pendingId = id;
        pendingReplace = replace;
        pendingMedia = (media == null || media.length() == 0) ? "A4" : media;
        pendingBefore = pages.pages.size();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
        // the printable types the importer understands
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
            "application/pdf", "image/*",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain" });
        // The guard is raised before launching, so returning from the picker does not lock. If no
        // app can handle the intent, the request is answered at once.
        try { selfAway = true; startActivityForResult(i, REQ_PICK); }
        catch (Throwable e) { done(id, "{\"ok\":false,\"msg\":\"مفيش تطبيق بيفتح الملفات\"}"); }
    }
    private static final int REQ_PICK = 41;

    /**
     * Without camera permission, the request is parked and continues in
     * onRequestPermissionsResult, which reuses pendingId.
     */
    public void takePhoto(int id) {
        pendingId = id;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_PERM);
            return;
        }
        launchCamera(id);
    }
    private void launchCamera(int id) {
        // our own capture screen first; the system camera is the fallback
        try {
            // The capture file goes in pages.dir, and the millisecond timestamp keeps each name
            // unique.
            File shot = new File(pages.dir, "shot_" + System.currentTimeMillis() + ".jpg");
            pendingShot = shot; pendingId = id;
            // The target path travels in the "out" extra. The REQ_SHOOT result is checked against
            // pendingShot, just like the system camera's result.
            Intent i = new Intent(this, ShootActivity.class);
            i.putExtra("out", shot.getAbsolutePath());
            selfAway = true;        // a photo is not a return to the app
            startActivityForResult(i, REQ_SHOOT);
            return;
        } catch (Throwable ownShoot) { /* fall through to the system shooter */ }
        try {
            File shot = new File(pages.dir, "shot_" + System.currentTimeMillis() + ".jpg");
            // the camera app writes through a content Uri from our provider
            Uri u = Files.uriFor(shot);
            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            in.putExtra(MediaStore.EXTRA_OUTPUT, u);
            // Putting the Uri in ClipData as well as EXTRA_OUTPUT makes the grant flags apply to
            // it, so the camera app can write through our provider.
            in.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            in.setClipData(android.content.ClipData.newRawUri("photo", u));
            pendingShot = shot; pendingId = id;
            selfAway = true;
            startActivityForResult(in, REQ_CAMERA);
        } catch (Throwable e) { done(id, "{\"ok\":false,\"msg\":\"الكاميرا مش متاحة\"}"); }
    }
    /**
     * Results are routed by request code. An empty grant array, as after an interrupted request,
     * counts as a refusal.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        if (code == REQ_PERM) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) launchCamera(pendingId);
            else done(pendingId, "{\"ok\":false,\"msg\":\"لازم تسمح للكاميرا\"}");
            return;
        }
        if (code == REQ_STORE) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) runStore();
            else refuseStore();
        }
    }

    // a save that is waiting on the user to accept WRITE_EXTERNAL_STORAGE
    private int storeId = 0;
    private String storeWhat = null;
    private JSONObject storeArgs = null;
    private static final int REQ_STORE = 47;

    /** Run a Store.* save — after the system grants storage permission if needed.
     *  With scoped storage no grant is asked for. A refusal answers with the
     *  helpful step list instead of writing nothing. */
    public void saveWithStorage(int id, String what, JSONObject args) {
        // The request is stored before any permission prompt, because runStore and refuseStore
        // read these fields rather than taking arguments.
        storeId = id; storeWhat = what; storeArgs = args;
        if (Store.scoped() || hasStorage()) { runStore(); return; }
        try {
            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_STORE);
        } catch (Throwable t) { refuseStore(); }
    }
    /**
     * A failing check counts as granted, so the save is attempted.
     */
    private boolean hasStorage() {
        try {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return true; }
    }
    private void runStore() {
        // The fields are copied into locals before the worker starts. A null 'what' means nothing
        // is pending, and then nothing is answered.
        final int id = storeId; final String what = storeWhat; final JSONObject args = storeArgs;
        if (what == null) return;
        new Thread(new Runnable() { @Override public void run() {
            String out;
            // bridge.execute runs the named save with the stored arguments, or with an empty
            // object when there are none. Its returned string is the answer sent to the page.
            try { out = bridge.execute(what, args == null ? new JSONObject() : args); }
            catch (Throwable t) {
                // An exception becomes a failure answer whose step field names the save stage.
                out = "{\"ok\":false,\"msg\":" + JSONObject.quote(String.valueOf(t.getMessage()))
                    + ",\"step\":\"الحفظ\"}";
            }
            done(id, out);
        } }).start();
    }
    /**
     * The refusal answer carries needPerm, the Android name from Store.androidName and the target
     * folder, so the page can show how to grant the permission. If building the JSON fails, a
     * minimal two-key answer is sent instead.
     */
    private void refuseStore() {
        String out;
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false); o.put("needPerm", true);
            o.put("msg", "الحفظ محتاج إذن التخزين");
            o.put("step", "إذن التخزين");
            o.put("sdk", Store.androidName());
            o.put("where", "Download/Printa");
            out = o.toString();
        } catch (Throwable t) { out = "{\"ok\":false,\"needPerm\":true}"; }
        done(storeId, out);
    }
    /** Open this app's own Settings page so the user can flip the permission themselves. */
    public void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" Uri selects this app's own details page in system Settings.
            i.setData(Uri.parse("package:" + getPackageName()));
            selfAway = true; startActivity(i);
        } catch (Throwable t) { toast("مش قادر أفتح إعدادات التطبيق"); }
    }

    /**
     * A missing or empty "pages" array selects every current page index. Otherwise each entry is
     * taken as given, and an entry that is not an int becomes -1. The PDF is built before the
     * picker opens, so the result only has to copy a finished file.
     */
    public void startSave(int id, JSONObject o) {
        pendingId = id;
        try {
            org.json.JSONArray arr = o.optJSONArray("pages");
            List<Integer> sel = new java.util.ArrayList<Integer>();
            if (arr == null || arr.length() == 0) { for (int i = 0; i < pages.pages.size(); i++) sel.add(i); }
            else for (int i = 0; i < arr.length(); i++) sel.add(arr.optInt(i, -1));
            // build from the current layout, then write that file to the picked location
            saveShots   = pages.snapshot(sel);
            saveMedia   = o.optString("media", "A4");
            saveFill    = o.optBoolean("fill", false);
            // Landscape arrives as an int; only 1 means landscape.
            saveLandscape = o.optInt("landscape", 0) == 1;
            pendingSave = pages.buildShots(saveShots, saveMedia, saveFill, 1,
                    saveLandscape, 0, true, false);
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/pdf");
            // "scan.pdf" is the suggested name when the request gives none.
            i.putExtra(Intent.EXTRA_TITLE, o.optString("name", "scan.pdf"));
            selfAway = true;
            startActivityForResult(i, REQ_SAVE);
        } catch (Throwable e) { done(id, "{\"ok\":false,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }
    private static final int REQ_SAVE = 43;
    private static final int REQ_SMART = 46;
    private File pendingSave;
    private List<Pages.Shot> saveShots;
    private String saveMedia = "A4";
    private boolean saveFill = false;
    private boolean saveLandscape;

    /** After Save writes the plain PDF, rebuild it with a hidden text layer and
     *  overwrite the saved file. If that fails, the plain file is written again.
     *  Both temp files are removed afterwards. */
    private void addWordsToSaved(final Uri dst,
            final List<Pages.Shot> shots, final String media,
            final boolean fill, final boolean land, final File fallback) {
        // Runs only after the plain PDF has already reached the destination. A null or empty
        // text-layer file leaves that plain copy untouched. An exception rewrites the plain file
        // over a possibly half-written destination. The finally block deletes both temp files,
        // including the plain source that onActivityResult passed in.
        if (shots == null || shots.isEmpty()) return;
        new Thread(new Runnable() { @Override public void run() {
            File out = null;
            try {
                out = pages.withTextLayer(shots, media, fill, land, true);
                if (out != null && out.length() > 0) putBytes(dst, out);
            } catch (Throwable e) {
                try {
                    if (fallback != null && fallback.exists()) putBytes(dst, fallback);
                } catch (Throwable e2) { /* the plain file is already saved */ }
            } finally {
                if (out != null) out.delete();
                if (fallback != null) fallback.delete();
            }
        } }).start();
    }
    /**
     * Reads the whole file into memory before opening the destination, so a read failure leaves
     * the destination as it was.
     */
    private void putBytes(Uri u, File f) throws Exception {
        // The buffer starts at the file's length, so a typical copy never has to grow it.
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream((int) f.length());
        java.io.InputStream in = new java.io.FileInputStream(f);
        try { byte[] b = new byte[65536]; int r; while ((r = in.read(b)) > 0) buf.write(b, 0, r); }
        finally { try { in.close(); } catch (Exception ig) { } }
        byte[] data = buf.toByteArray();
        Exception last = null; java.io.OutputStream os = null;
        // try the truncating modes first, then plain write
        for (String mode : new String[] { "wt", "rwt", "w" }) {
            try { os = getContentResolver().openOutputStream(u, mode); break; }
            catch (Throwable t) { last = t instanceof Exception ? (Exception) t : new Exception(t); }
        }
        if (os == null) throw (last != null ? last : new Exception("no stream"));
        try { os.write(data); os.flush(); }
        finally { try { os.close(); } catch (Exception ig) { } }
    }

    /**
     * SmartScan.unavailable returns a reason when scanning cannot run, and that reason becomes the
     * failure answer. A launch failure answers through the failed callback; a finished scan
     * returns as REQ_SMART.
     */
    public void smartScan(final int id) {
        pendingId = id;
        String reason = SmartScan.unavailable(this);
        if (reason != null) { done(id, "{\"ok\":false,\"msg\":" + JSONObject.quote(reason) + "}"); return; }
        SmartScan.start(this, REQ_SMART, new SmartScan.Out() {
            @Override public void failed(final String msg) {
                done(id, "{\"ok\":false,\"msg\":" + JSONObject.quote(msg) + "}");
            }
        });
    }

    /** The same "ok" shape as a file import, so a smart-scanned page is
     *  treated exactly like any other. */
    private String pagesOk(int added) throws Exception {
        JSONObject o = new JSONObject();
        o.put("ok", true); o.put("added", added); o.put("total", pages.lastTotal);
        o.put("msg", pages.lastTotal > added
            ? "استوردت " + added + " من " + pages.lastTotal + " صفحة" : added + " صفحة");
        org.json.JSONArray arr = new org.json.JSONArray();
        for (Pages.Page pg : pages.pages) {
            JSONObject po = new JSONObject();
            po.put("w", pg.w); po.put("h", pg.h); po.put("rot", pg.rot);
            po.put("pw", Math.round(pg.pwPt)); po.put("ph", Math.round(pg.phPt));
            po.put("n", pg.name == null ? "" : pg.name);
            po.put("cut", pg.raw != null);
            arr.put(po);
        }
        o.put("pages", arr);
        return o.toString();
    }
    private File pendingShot;
    private boolean pendingReplace = false;
    private int pendingBefore = 0;
    private String pendingMedia = "A4";

    /**
     * Each branch answers the parked request id exactly once, either at once or from its worker
     * thread. Codes not handled here go to super.
     */
    @Override protected void onActivityResult(int req, int res, final Intent data) {
        if (req == REQ_PICK) {
            // A cancelled picker or a missing Uri answers at once with a cancel message.
            if (res != RESULT_OK || data == null || data.getData() == null) { done(pendingId, "{\"ok\":false,\"msg\":\"اتلغى\"}"); return; }
            // read the stream + render off the UI thread, then answer.
            final Uri u = data.getData(); final int id = pendingId;
            final boolean rep = pendingReplace; final int before = pendingBefore;
            new Thread(new Runnable() { @Override public void run() {
                String out;
                try {
                    int n = pages.importUri(u, pendingMedia);
                    // Drops `before` entries from the front of the list, using the count taken
                    // when the picker opened. Example: 4 old pages plus 2 imported make 6, and
                    // four removals at index 0 leave the 2 new ones. The isEmpty check stops the
                    // loop if the list runs out first.
                    if (rep) for (int k = 0; k < before && !pages.pages.isEmpty(); k++) pages.pages.remove(0);
                    JSONObject o = new JSONObject();
                    o.put("ok", true); o.put("added", n); o.put("total", pages.lastTotal);
                    o.put("msg", pages.lastTotal > n ? "استوردت " + n + " من " + pages.lastTotal + " صفحة" : (n + " صفحة"));
                    org.json.JSONArray arr = new org.json.JSONArray();
                    for (Pages.Page pg : pages.pages) {
                        JSONObject po = new JSONObject();
                        po.put("w", pg.w); po.put("h", pg.h); po.put("rot", pg.rot);
                        po.put("pw", Math.round(pg.pwPt)); po.put("ph", Math.round(pg.phPt));
                        po.put("n", pg.name == null ? "" : pg.name);
                        po.put("cut", pg.raw != null);
                        arr.put(po);
                    }
                    o.put("pages", arr);
                    // The "fit" key is present only when the importer left a note.
                    if (pages.lastNote != null) o.put("fit", pages.lastNote);
                    out = o.toString();
                } catch (Throwable e) {
                    // An exception without a message gets a fixed fallback text.
                    out = "{\"ok\":false,\"msg\":" + JSONObject.quote(e.getMessage() == null ? "مش قادر أفتح الملف" : e.getMessage()) + "}";
                }
                done(id, out);
            } }).start();
            return;
        }
        if (req == REQ_SMART) {
            // A cancelled scan, a result that cannot be parsed, or an empty page list each answer
            // a failure without starting a thread.
            final int id = pendingId; com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult r = null;
            if (res != RESULT_OK || data == null) { done(id, "{\"ok\":false,\"msg\":\"اتلغى\"}"); return; }
            try { r = com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult.fromActivityResultIntent(data); }
            catch (Throwable e) { r = null; }
            if (r == null || r.getPages() == null || r.getPages().isEmpty()) {
                done(id, "{\"ok\":false,\"msg\":\"مفيش صفحات\"}"); return;
            }
            final com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult scan = r;
            // importing the scanned pages runs off the UI thread
            new Thread(new Runnable() { @Override public void run() {
                String out;
                try {
                    int total = 0;
                    // Null pages and pages without an image Uri are skipped. total adds up the
                    // pages each import reports.
                    for (com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult.Page pg : scan.getPages()) {
                        if (pg == null || pg.getImageUri() == null) continue;
                        total += pages.importUri(pg.getImageUri());
                    }
                    out = pagesOk(total);
                } catch (Throwable e) {
                    // Any import failure answers with SmartScan's own failure text, not the
                    // exception message.
                    out = "{\"ok\":false,\"msg\":" + JSONObject.quote(SmartScan.importFailed()) + "}";
                }
                done(id, out);
            } }).start();
            return;
        }
        if (req == REQ_CAMERA || req == REQ_SHOOT) {
            // pendingShot is cleared right away, so a later result cannot reuse this file.
            final File shot = pendingShot; final int id = pendingId; pendingShot = null;
            // A file under 1000 bytes counts as no photo, which rejects a file that was created
            // but barely written.
            if (res != RESULT_OK || shot == null || !shot.exists() || shot.length() < 1000) {
                done(id, "{\"ok\":false,\"msg\":\"مفيش صورة\"}");
                return;
            }
            new Thread(new Runnable() { @Override public void run() {
                String out;
                try {
                    // The value importCamera returns is sent to the page as "index".
                    int n = pages.importCamera(shot);
                    JSONObject o = new JSONObject(); o.put("ok", true); o.put("index", n);
                    org.json.JSONArray arr = new org.json.JSONArray();
                    for (Pages.Page pg : pages.pages) {
                        JSONObject po = new JSONObject();
                        po.put("w", pg.w); po.put("h", pg.h); po.put("rot", pg.rot);
                        po.put("pw", Math.round(pg.pwPt)); po.put("ph", Math.round(pg.phPt));
                        po.put("n", pg.name == null ? "" : pg.name);
                        po.put("cut", pg.raw != null);
                        arr.put(po);
                    }
                    o.put("pages", arr); o.put("msg", "صفحة اتضافت");
                    out = o.toString();
                } catch (Throwable e) { out = "{\"ok\":false,\"msg\":" + JSONObject.quote(e.getMessage() == null ? "مش قادر أقرا الصورة" : e.getMessage()) + "}"; }
                done(id, out);
            } }).start();
            return;
        }
        if (req == REQ_SAVE) {
            // A cancelled picker gives a null destination. pendingSave is cleared either way, and
            // a cancel answers with cancel:true and no message.
            final Uri dst = (res == RESULT_OK && data != null) ? data.getData() : null;
            // copy the PDF to the picked location off the UI thread
            final File src = pendingSave; final int id = pendingId; pendingSave = null;
            if (dst == null || src == null) { done(id, "{\"ok\":false,\"cancel\":true}"); return; }
            // The layout options are copied now, because a new startSave could overwrite the
            // fields before the upgrade runs.
            final List<Pages.Shot> srcShots = saveShots;
            final String srcMedia = saveMedia;
            final boolean srcFill = saveFill;
            final boolean srcLand = saveLandscape;
            new Thread(new Runnable() { @Override public void run() {
                String out;
                try {
                    // Copies the plain PDF in 64 KiB chunks through the picked document's stream.
                    java.io.InputStream is = new java.io.FileInputStream(src);
                    java.io.OutputStream os = null;
                    try {
                        os = getContentResolver().openOutputStream(dst);
                        byte[] b = new byte[65536]; int r;
                        while ((r = is.read(b)) > 0) os.write(b, 0, r);
                        os.flush();
                    } finally { is.close(); if (os != null) os.close(); }
                    out = "{\"ok\":true,\"msg\":\"اتحفظ الملف\"}";
                    // the PLAIN file is already saved — only the upgrade remains
                    done(id, out);
                    // The page already has its success answer, and the text-layer rebuild then
                    // overwrites the same destination on its own thread.
                    addWordsToSaved(dst, srcShots, srcMedia, srcFill, srcLand, src);
                    return;
                } catch (Throwable e) { out = "{\"ok\":false,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"; }
                done(id, out);
            } }).start();
            return;
        }
        super.onActivityResult(req, res, data);
    }

    // === keep the web UI's dark/light choice as the colour shown while loading ===
    public void applyBars(boolean light) {
        // Saves uiLight so launchBg can use it when the system night mode is undefined. Then it
        // paints the WebView, window, status bar and navigation bar in one colour. On a light
        // background the light-status-bar flag switches to dark status icons; otherwise the flag
        // is cleared.
        final int bg = light ? BG_LIGHT : BG_DARK;
        try { getSharedPreferences("printer", MODE_PRIVATE).edit().putBoolean("uiLight", light).apply(); } catch (Throwable t) { }
        try {
            if (web != null) web.setBackgroundColor(bg);
            getWindow().setBackgroundDrawable(new ColorDrawable(bg));
            getWindow().setStatusBarColor(bg);
            getWindow().setNavigationBarColor(bg);
            View v = getWindow().getDecorView();
            int f = v.getSystemUiVisibility();
            f = light ? (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            v.setSystemUiVisibility(f);
        } catch (Throwable t) { }
    }

    // repaint with the new system theme and let the page follow it
    @Override public void onConfigurationChanged(Configuration c) {
        // Recomputes the launch colour with the same rules used at startup, then lets the page run
        // its __sysTheme hook to follow the new system theme.
        super.onConfigurationChanged(c);
        try {
            int bg = launchBg();
            if (web != null) web.setBackgroundColor(bg);
            getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        } catch (Throwable t) { }
        try {
            if (web != null) web.evaluateJavascript("window.__sysTheme&&window.__sysTheme()", null);
        } catch (Throwable t) { }
    }

    public void showPrintDialog(File pdf, String title, int pages, String media, boolean mono) {
        try {
            // count the pages FROM the pdf being printed — the caller's count
            // is only a fallback
            int truePages = pdfPageCount(pdf);
            // A PDF that cannot be read returns -1, and then the caller's page count is kept.
            if (truePages > 0) pages = truePages;
            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintAttributes.Builder b = new PrintAttributes.Builder();
            // "A5" and "LETTER" select those sizes; any other value, null included, selects A4.
            if ("A5".equals(media))         b.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
            else if ("LETTER".equals(media)) b.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);
            else                             b.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            b.setResolution(new PrintAttributes.Resolution("dpi300", "300 dpi", 300, 300));
            b.setColorMode(mono ? PrintAttributes.COLOR_MODE_MONOCHROME : PrintAttributes.COLOR_MODE_COLOR);
            b.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            // A null title becomes a fixed default for both the print job and the adapter.
            pm.print(title == null ? "مطبعة" : title, new PrintAdapter(pdf, title == null ? "مطبعة" : title, pages), b.build());
        } catch (Throwable e) {
            toast("مش قادر أفتح شاشة الطباعة: " + e.getMessage());
        }
    }
    // how many pages this PDF has — read from the file itself
    private int pdfPageCount(File f) {
        // Returns -1 when the file cannot be opened or parsed. The renderer is closed before its
        // file descriptor.
        android.os.ParcelFileDescriptor fd = null; android.graphics.pdf.PdfRenderer r = null;
        try {
            fd = android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            r = new android.graphics.pdf.PdfRenderer(fd);
            return r.getPageCount();
        } catch (Throwable t) { return -1; }
        finally {
            try { if (r != null) r.close(); } catch (Throwable t) { }
            try { if (fd != null) fd.close(); } catch (Throwable t) { }
        }
    }
    public int versionCode() {
        // 0 means the package lookup failed.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Throwable t) { return 0; }
    }
    /** Open a URL (or mailto:) in whatever app the device uses for it. */
    public void openUrl(String url) {
        try {
            // mailto: links go to ACTION_SENDTO so a mail app handles them; everything else uses
            // ACTION_VIEW. The guard is not raised here, so a return after more than a minute away
            // can lock.
            Intent i = url.startsWith("mailto:") ? new Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                                                 : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) { toast("مفيش تطبيق على التليفون يفتح الرابط ده"); }
    }
    /** Share the printer log as text with any app the user picks. */
    public void shareText(String subject, String text) {
        try {
            // The plain-text chooser does not raise the guard either.
            Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(i, "مشاركة السجل"));
        } catch (Throwable e) { toast("مش قادر أشارك السجل"); }
    }
    /** Share a generated PDF via the system share sheet. */
    public void sharePdf(File f) {
        try {
            Uri u = Files.uriFor(f);
            Intent i = new Intent(Intent.ACTION_SEND); i.setType("application/pdf");
            i.putExtra(Intent.EXTRA_STREAM, u);
            // The Uri is placed in ClipData as well as EXTRA_STREAM, so the read grant covers it
            // for the receiving app.
            i.setClipData(android.content.ClipData.newRawUri("pdf", u));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            selfAway = true;     // sharing a PDF out is not leaving the app
            startActivity(Intent.createChooser(i, "مشاركة الملف"));
        } catch (Throwable e) { toast("مش قادر أشارك الملف"); }
    }
    /** Share file(s) of any type via the system share sheet (e.g. per-page JPEGs). */
    public void shareFiles(List<File> files, String mime, String title) {
        try {
            // An empty or null list shows a toast and starts nothing.
            if (files == null || files.isEmpty()) { toast("مفيش ملفات"); return; }
            if (files.size() == 1) {
                Uri u = Files.uriFor(files.get(0));
                Intent i = new Intent(Intent.ACTION_SEND); i.setType(mime);
                i.putExtra(Intent.EXTRA_STREAM, u);
                i.setClipData(android.content.ClipData.newRawUri("file", u));
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                selfAway = true;
                startActivity(Intent.createChooser(i, "مشاركة الصورة"));
                return;
            }
            java.util.ArrayList<Uri> uris = new java.util.ArrayList<Uri>();
            android.content.ClipData cd = null;
            // Every Uri goes both into the EXTRA_STREAM list and into one ClipData, so the read
            // grant covers each file.
            for (File f : files) {
                Uri u = Files.uriFor(f);
                uris.add(u);
                if (cd == null) cd = android.content.ClipData.newRawUri("file", u);
                else cd.addItem(new android.content.ClipData.Item(u));
            }
            Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE); i.setType(mime);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            i.setClipData(cd);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            selfAway = true;
            startActivity(Intent.createChooser(i, "مشاركة الصور"));
        } catch (Throwable e) { toast("مش قادر أشارك الملف"); }
    }

    // The apps a file can be shared TO (for the Share screen's icon row),
    // each with its label and a 48dp PNG icon in base64.
    public String shareApps(String kind) {     // "pdf" | "img"
        // "img" selects JPEG targets; any other kind, unknown ones included, selects PDF targets.
        String mime = "img".equals(kind) ? "image/jpeg" : "application/pdf";
        org.json.JSONArray arr = new org.json.JSONArray();
        try {
            Intent q = new Intent(Intent.ACTION_SEND);
            q.setType(mime);
            List<android.content.pm.ResolveInfo> all =
                getPackageManager().queryIntentActivities(q, 0);
            // a package can list several share targets — one button per app,
            // and never this app itself
            java.util.HashSet<String> seen = new java.util.HashSet<String>();
            List<android.content.pm.ResolveInfo> ris =
                new java.util.ArrayList<android.content.pm.ResolveInfo>();
            // Keeps the first resolve entry per package, in the order the query returned them, and
            // leaves out this app's own package.
            for (android.content.pm.ResolveInfo ri : all) {
                if (ri == null || ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                if (pkg == null || pkg.equals(getPackageName())) continue;
                if (seen.add(pkg)) ris.add(ri);
            }
            for (android.content.pm.ResolveInfo ri : ris) {
                JSONObject o = new JSONObject();
                o.put("p", ri.activityInfo.packageName);
                String name;
                try { name = String.valueOf(ri.loadLabel(getPackageManager())); }
                catch (Throwable t) { name = ri.activityInfo.packageName; }
                o.put("name", name);
                try {
                    android.graphics.drawable.Drawable d = ri.loadIcon(getPackageManager());
                    // 48dp converted to pixels, for example density 2.75 gives 132 px. Math.max
                    // keeps the bitmap at least 1 px wide.
                    int px = Math.max(1, (int) (48f * getResources().getDisplayMetrics().density));
                    android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(px, px,
                        android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas c = new android.graphics.Canvas(bm);
                    d.setBounds(0, 0, px, px);
                    d.draw(c);
                    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                    bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bo);
                    o.put("icon", android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP));
                } catch (Throwable t) { }
                arr.put(o);
            }
        } catch (Throwable e) { }
        // Always answers ok:true. If the query itself failed, the list holds whatever was
        // collected before the failure.
        JSONObject answer = new JSONObject();
        try { answer.put("ok", true); answer.put("kind", kind); answer.put("list", arr); } catch (Throwable e) { }
        return answer.toString();
    }
    /** Share the file(s) STRAIGHT to one app (no system picker). */
    public void shareTo(final String pkg, final List<File> files, final String mime, final String title) {
        // Posted to the UI thread so callers on other threads can use it. One file uses
        // ACTION_SEND and several use ACTION_SEND_MULTIPLE, with the same ClipData grant setup as
        // shareFiles.
        runOnUiThread(new Runnable() { public void run() {
            try {
                if (files == null || files.isEmpty()) { toast("مفيش ملفات"); return; }
                Intent i = new Intent(files.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                i.setType(mime);
                if (files.size() == 1) {
                    Uri u = Files.uriFor(files.get(0));
                    i.putExtra(Intent.EXTRA_STREAM, u);
                    i.setClipData(android.content.ClipData.newRawUri("file", u));
                } else {
                    java.util.ArrayList<Uri> uris = new java.util.ArrayList<Uri>();
                    android.content.ClipData cd = null;
                    for (File f : files) {
                        Uri u = Files.uriFor(f);
                        uris.add(u);
                        if (cd == null) cd = android.content.ClipData.newRawUri("file", u);
                        else cd.addItem(new android.content.ClipData.Item(u));
                    }
                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    i.setClipData(cd);
                }
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // With a package set, the intent goes only to that app. An empty or null package
                // leaves the choice to the system.
                if (pkg != null && pkg.length() > 0) i.setPackage(pkg);
                selfAway = true;
                startActivity(i);
            } catch (Throwable e) { toast("مش قادر أفتح التطبيق ده — جرّب تطبيق تاني"); }
        } });
    }

    // --- the web UI reports where its back stack actually stands ---
    public String setBackState(JSONObject s) {
        // Missing keys fall back to root depth, not busy and not locked.
        backDepth  = s.optInt("depth", 0);
        backBusy   = s.optBoolean("busy", false);
        backLocked = s.optBoolean("locked", false);
        return "{\"ok\":true}";
    }

    /**
     * The checks run in order: no page loaded yet means leave; a running job shows a toast and
     * stays; a lock screen swallows the press; at the root, leave; otherwise the page gets to
     * handle it.
     */
    private void handleBack() {
        if (!webReady || web == null) { finish(); return; }     // nothing loaded yet
        if (backBusy) { toast("استنى لما العملية تخلص"); return; }
        if (backLocked) return;                                 // lock screen is up
        if (backDepth <= 0) { finish(); return; }               // at the app root
        // ask the app to step back one screen; leave when it reports nothing handled
        try { web.evaluateJavascript("(window.__back&&window.__back())?'1':'0'", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                // A null result keeps the app open. A result without '1' means the page handled
                // nothing, so the depth is reset and the activity finishes.
                if (v != null && v.indexOf('1') < 0) { backDepth = 0; finish(); }
            }
        }); } catch (Throwable t) { }
    }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * The nested class keeps the API 33 back-callback types out of this activity's code paths. It
     * is touched only when the SDK check in onCreate passes.
     */
    @android.annotation.TargetApi(33)
    private static final class Back33 {
        static void register(final MainActivity a) {
            try {
                // Routes back gestures to handleBack on systems where the dispatcher delivers back
                // events instead of onBackPressed.
                a.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new android.window.OnBackInvokedCallback() {
                        public void onBackInvoked() { a.handleBack(); }
                    });
            } catch (Throwable t) { }
        }
    }

    @Override protected void onCreate(Bundle st) {
        // The stopwatch is reset on every onCreate, so a recreated activity measures its own
        // start.
        tCreate = android.os.SystemClock.uptimeMillis();
        tWebReady = 0; tFirstFrame = 0;
        tProcess = 0;
        // the clock starts at the PROCESS start where the platform reports it
        if (Build.VERSION.SDK_INT >= 24) {
            // Process.getStartUptimeMillis is available from API 24 and uses the uptime clock, so
            // it can be subtracted from tCreate-based values.
            try { tProcess = android.os.Process.getStartUptimeMillis(); }
            catch (Throwable t) { tProcess = 0; }
        }
        if (tProcess <= 0) tProcess = tCreate;
        super.onCreate(st);
        // A non-null saved state means the system rebuilt this activity.
        recreated = (st != null);
        // Counted before the USB check, so a launch that finishes at once is still counted.
        countCreate();
        // a repeated USB attach within the cooldown does not open another screen
        if (!attachAllowed(getIntent())) { finish(); return; }
        // Loaded before the WebView exists, so page imports can run as soon as the page calls in.
        pages = Pages.get(this);
        // open on the theme's own colour, never a white flash
        final int bg = launchBg();
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Fixed at 100 so the system font scale does not resize the page layout.
        s.setTextZoom(100);
        // LOAD_NO_CACHE makes each load read the page again rather than a cached copy.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        web.setBackgroundColor(bg);
        // marks the page as ready and logs the load timing once
        web.setWebViewClient(new WebViewClient() {
            // webReady turns on the page-driven back handling in handleBack. The timing log is
            // written only for the first page load.
            @Override public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                webReady = true;
                if (tWebReady == 0) {
                    tWebReady = android.os.SystemClock.uptimeMillis();
                    android.util.Log.i("Printa", "page ready: open=" + openMs()
                        + "ms first=" + firstMs() + "ms web=" + webMs()
                        + "ms boot=" + bootMs() + "ms");
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        bridge = new Bridge(this);
        // "Native" is the global name the page's script uses to reach the bridge.
        web.addJavascriptInterface(bridge, "Native");
        setContentView(web);
        // times the first frame: the pre-draw listener runs just before it is drawn
        web.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Only the first pre-draw is stamped. The listener then removes itself and keeps
                // returning true, so drawing continues.
                if (tFirstFrame == 0) {
                    tFirstFrame = android.os.SystemClock.uptimeMillis();
                    android.util.Log.i("Printa", "first frame drawn: first=" + firstMs() + "ms from process start");
                    // first frame reported — stop listening
                    try { web.getViewTreeObserver().removeOnPreDrawListener(this); } catch (Throwable q) { }
                }
                return true;
            }
        });
        // The window shares the WebView's colour, so the area behind the page matches the theme
        // while it loads.
        getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        // ?re=1 tells the page that the activity was recreated
        web.loadUrl("file:///android_asset/ui/index.html" + (recreated ? "?re=1" : ""));
        // The launch intent may itself be a share or an open; its Uri is parked until the page
        // asks for it.
        grabIntent(getIntent());
        if (Build.VERSION.SDK_INT >= 33) { try { Back33.register(this); } catch (Throwable t) { } }
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // every attach nudges the web page, even one that is debounced below
        if (i != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) notifyUsb();
        if (!attachAllowed(i)) return;    // a repeated attach within the cooldown
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(i);
        grabIntent(i);
        // A live page is told only when there is a Uri it has not taken yet.
        if (hasShared()) notifyShared();
    }
    /**
     * Same posting pattern as notifyUsb; the page's onNativeShared hook is called only if defined.
     */
    private void notifyShared() {
        if (web == null) return;
        web.post(new Runnable() { @Override public void run() {
            try { web.evaluateJavascript("window.onNativeShared&&window.onNativeShared()", null); }
            catch (Throwable t) { }
        }});
    }

    // === Android: "فتح بـ / مشاركة ← Printa" ===
    // A shared file arrives as EXTRA_STREAM, an opened one as the data Uri. The
    // web page may not exist yet (cold start), so keep the Uri and let the web
    // ask Native.takeShared() once it has initialised.
    private Uri sharedUri = null;
    /**
     * Only SEND and VIEW intents carry a Uri. Other actions, such as a USB attach, leave the
     * parked Uri as it is.
     */
    private void grabIntent(Intent i) {
        try {
            if (i == null) return;
            Uri u = null;
            if (Intent.ACTION_SEND.equals(i.getAction())) {
                u = i.getParcelableExtra(Intent.EXTRA_STREAM);
            } else if (Intent.ACTION_VIEW.equals(i.getAction())) {
                u = i.getData();
            }
            // a NEW share always supersedes the previous one
            if (u != null) { sharedUri = u; sharedTaken = false; }
        } catch (Throwable t) { }
    }
    /** Hand the shared Uri to the web page exactly once. */
    public boolean hasShared() { return sharedUri != null && !sharedTaken; }
    public Uri takeShared() {
        // A one-shot handoff: the first call returns the Uri and later calls return null until a
        // new share arrives.
        if (sharedUri != null && !sharedTaken) { sharedTaken = true; return sharedUri; }
        return null;
    }

    // A USB attach is accepted at most once per cooldown; the time of the last
    // accepted one is kept in the preferences so it holds across activities.
    private boolean attachAllowed(Intent i) {
        // Intents that are not USB attaches always pass. Only accepted attaches update the stored
        // time. Example: attaches at 0, 3000 and 6000 ms pass, fail (3000 < 5000) and pass.
        if (i == null) return true;
        if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) return true;
        long now = System.currentTimeMillis();
        SharedPreferences sp = getSharedPreferences("printer", MODE_PRIVATE);
        long last = sp.getLong("usbAttachAt", 0);
        if (last > 0 && (now - last) < ATTACH_DEBOUNCE_MS) return false;
        sp.edit().putLong("usbAttachAt", now).apply();
        return true;
    }
    /**
     * The attach cooldown in milliseconds (five seconds).
     */
    private static final long ATTACH_DEBOUNCE_MS = 5000;

}
