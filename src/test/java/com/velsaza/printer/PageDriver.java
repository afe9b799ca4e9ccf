package com.velsaza.printer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the page's part, as GUIDE.md says: starts MainActivity as the host does, calls the object
 * registered as "Native" on its WebView, and waits for window.__done answers of async calls.
 */
public class PageDriver {
    public final ActivityController<MainActivity> ctl;
    public final MainActivity act;
    private final Bridge nat;

    private PageDriver(ActivityController<MainActivity> ctl) {
        this.ctl = ctl;
        this.act = ctl.get();
        WebView web = find(act.getWindow().getDecorView());
        RecordingWebView sw = Shadow.extract(web);
        nat = (Bridge) sw.getJavascriptInterface("Native");
        // the page has loaded, as the WebView reports it on a phone
        if (sw.getWebViewClient() != null) sw.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
    }

    private static WebView find(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { WebView w = find(g.getChildAt(i)); if (w != null) return w; }
        }
        return null;
    }

    /** A fresh app: no pages and no update state left from an earlier start in this process. */
    public static PageDriver start(Intent launch) {
        ReflectionHelpers.setStaticField(Pages.class, "one", null);
        ReflectionHelpers.setStaticField(Bridge.class, "UPD_STATE", "idle");
        synchronized (RecordingWebView.scripts) { RecordingWebView.scripts.clear(); RecordingWebView.callbacks.clear(); }
        com.velsaza.printer.host.Host.install(org.robolectric.RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> c = launch == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, launch);
        return new PageDriver(c.setup());
    }

    public static PageDriver start() { return start(null); }

    /** Calls name with the JSON payload; an async call is waited for (60 s at most). */
    public JSONObject call(String name, String json) throws Exception {
        JSONObject o = new JSONObject(nat.call(name, json));
        if (o.has("async") && o.length() == 1) return await(o.getInt("async"), 120000);
        return o;
    }

    /** The raw answer, without waiting: {"async":id} for async calls. */
    public JSONObject send(String name, String json) throws Exception {
        return new JSONObject(nat.call(name, json));
    }

    /** Runs the main looper until window.__done(id, …) has been called, and returns its answer. */
    public JSONObject await(int id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            JSONObject o = poll(id);
            if (o != null) return o;
            Thread.sleep(20);
        }
        throw new AssertionError("no answer for call " + id);
    }

    /** Runs the UI thread's queue once; the answer of async call id if it has come, else null. */
    public JSONObject poll(int id) throws Exception {
        String head = "window.__done&&window.__done(" + id + ",";
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts)
                if (s.startsWith(head))
                    return new JSONObject(new JSONArray("[" + s.substring(head.length(), s.length() - 1) + "]").getString(0));
        }
        return null;
    }

    /** True once native code has run a script that starts with js. */
    public boolean ran(String js) {
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts) if (s.startsWith(js)) return true;
        }
        return false;
    }

    /** `pick` answered by the system picker with file f; the import's answer. */
    public JSONObject pick(java.io.File f, String args) throws Exception {
        int id = send("pick", args).getInt("async");
        idle();
        Intent i = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(i, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(f)));
        return await(id, 120000);
    }

    /**
     * The system's permission screen f answered, granted or not, through the activity's result for
     * that request.
     */
    public void permissions(org.robolectric.shadows.ShadowActivity.IntentForResult f, boolean grant) {
        String[] names = f.intent.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) shadowOf(act.getApplication()).grantPermissions(names);
        int[] res = new int[names.length];
        java.util.Arrays.fill(res, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        shadowOf(act).internalCallDispatchActivityResult("@android:requestPermissions:", f.requestCode, android.app.Activity.RESULT_OK,
                new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
    }

    /**
     * The app goes to the background for ms and comes back. It times its absence on the wall clock,
     * so its pause time moves back by as much as the clock moves on.
     */
    public void away(long ms) {
        ctl.pause().stop();
        ReflectionHelpers.setField(act, "pausedAt", (long) ReflectionHelpers.getField(act, "pausedAt") - ms);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        ctl.restart().start().resume();
        idle();
    }

    /** Runs the UI thread's queued work. */
    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
