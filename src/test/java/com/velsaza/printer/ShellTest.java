/*
 * Robolectric tests of MainActivity's shell calls, made through PageDriver. They cover the app
 * lock with password, recovery code and fingerprint, and relocking after time away. They also
 * cover theme and bar colours, the page's key-value store and saved tab, the back button's
 * handshake with the page, and opening links and app settings. Each test starts a fresh activity.
 * Results are read from the JSON the call returns, the shadows' recorded intents and toasts, or
 * the scripts RecordingWebView saw.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Reads the ok flag that most replies are checked for.
     */
    private static boolean ok(JSONObject o) throws Exception { return o.getBoolean("ok"); }

    @Test public void lockPassAndRecovery() throws Exception {
        PageDriver d = PageDriver.start();
        // lockInfo reports whether a lock is on, the minimum pass length, and as can whether
        // fingerprint unlock is available.
        JSONObject o = d.call("lockInfo", "");
        assertFalse(o.toString(), o.getBoolean("on"));
        assertEquals(4, o.getInt("min"));
        assertFalse(o.getBoolean("can"));
        // The pass is trimmed before the length check: " 12 " has four characters but trims to
        // two, so it is refused and the reply gives the minimum of 4.
        assertEquals(4, d.call("lockSet", "{\"pass\":\" 12 \"}").getInt("min"));
        // A recovery code can't be set before any lock exists.
        assertEquals("no lock", d.call("lockRecoverySet", "{\"pass\":\"1234\",\"code\":\"abcdefgh\"}").getString("msg"));
        assertTrue(d.call("lockSet", "{\"pass\":\"1234\"}").getBoolean("on"));
        assertTrue(d.call("lockInfo", "").getBoolean("on"));
        // a set lock changes only with the old pass
        assertEquals("old password wrong", d.call("lockSet", "{\"pass\":\"5678\"}").getString("msg"));
        assertTrue(ok(d.call("lockSet", "{\"pass\":\"5678\",\"old\":\"1234\"}")));
        assertFalse(ok(d.call("lockCheck", "{\"pass\":\"1234\"}")));
        assertTrue(ok(d.call("lockCheck", "{\"pass\":\"5678\"}")));
        // lockOff needs the current pass; a wrong one leaves the lock on.
        assertEquals("wrong password", d.call("lockOff", "{\"pass\":\"1234\"}").getString("msg"));
        assertTrue(d.call("lockInfo", "").getBoolean("on"));
        assertFalse(d.call("lockOff", "{\"pass\":\"5678\"}").getBoolean("on"));
        assertFalse(d.call("lockInfo", "").getBoolean("on"));
        // recovery code: needs the lock's pass and 8 characters; the right one removes the lock
        d.call("lockSet", "{\"pass\":\"1234\"}");
        assertEquals("wrong password", d.call("lockRecoverySet", "{\"pass\":\"9999\",\"code\":\"abcdefgh\"}").getString("msg"));
        assertEquals("bad code", d.call("lockRecoverySet", "{\"pass\":\"1234\",\"code\":\"abcdefg\"}").getString("msg"));
        assertTrue(d.call("lockRecoverySet", "{\"pass\":\"1234\",\"code\":\"abcdefgh\"}").getBoolean("rec"));
        assertTrue(d.call("lockInfo", "").getBoolean("rec"));
        // A wrong code leaves the lock on; the right one below removes both the lock and the
        // stored code.
        assertFalse(d.call("lockRecoveryCheck", "{\"code\":\"abcdefgx\"}").getBoolean("off"));
        assertTrue(d.call("lockInfo", "").getBoolean("on"));
        assertTrue(d.call("lockRecoveryCheck", "{\"code\":\"abcdefgh\"}").getBoolean("off"));
        o = d.call("lockInfo", "");
        assertFalse(o.getBoolean("on"));
        assertFalse(o.getBoolean("rec"));
    }

    @Test public void lockBioThroughPrompt() throws Exception {
        PageDriver d = PageDriver.start();
        // Fingerprint unlock needs the feature flag, detected hardware and an enrolled finger;
        // with none enrolled, lockBio refuses with a message.
        shadowOf(d.act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = Shadow.extract(d.act.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setHasEnrolledFingerprints(false);
        assertEquals("no fingerprint enrolled", d.call("lockBio", "").getString("msg"));
        fm.setDefaultFingerprints(1);
        assertTrue(d.call("lockInfo", "").getBoolean("can"));
        // lockSet with bio 1 turns on fingerprint unlock along with the lock.
        assertTrue(d.call("lockSet", "{\"pass\":\"1234\",\"bio\":1}").getBoolean("bio"));
        // lockBio answers asynchronously: send returns an id, idle lets the prompt open, the
        // shadow then ends the session, and await collects the reply.
        int id = d.send("lockBio", "{\"title\":\"Printa\"}").getInt("async");
        d.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(ok(d.await(id, 5000)));
        id = d.send("lockBio", "").getInt("async");
        d.idle();
        // On an error the prompt's message text comes back unchanged in msg.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "كتير");
        assertEquals("كتير", d.await(id, 5000).getString("msg"));
    }

    @Test public void relockAfterAMinuteAway() throws Exception {
        PageDriver d = PageDriver.start();
        // away simulates the app staying in the background that long; with no lock set, __lockNow
        // never runs.
        d.away(61000);
        assertFalse(d.ran("window.__lockNow"));         // no lock set
        d.call("lockSet", "{\"pass\":\"1234\"}");
        // With a lock set, 30 seconds away is not enough to relock; 61 is.
        d.away(30000);
        assertFalse(d.ran("window.__lockNow"));
        d.send("pick", "");                             // the app's own picker
        d.idle();
        assertNotNull(shadowOf(d.act).getNextStartedActivityForResult());
        // The first absence after the app starts its own picker doesn't relock; the next one over
        // a minute does.
        d.away(61000);
        assertFalse(d.ran("window.__lockNow"));
        d.away(61000);
        assertTrue(d.ran("window.__lockNow"));
    }

    /**
     * Reads the window background colour; the background must be a plain ColorDrawable or the cast
     * fails.
     */
    private static int bg(PageDriver d) {
        return ((ColorDrawable) d.act.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test public void themeAndLaunchColour() throws Exception {
        PageDriver d = PageDriver.start();
        assertFalse(d.call("sysDark", "").getBoolean("dark"));
        assertEquals(MainActivity.BG_LIGHT, bg(d));
        // setBars with light false echoes it back; after idle, both bars and the background take
        // BG_DARK and the uiLight preference is stored as false.
        assertFalse(d.call("setBars", "{\"light\":false}").getBoolean("light"));
        d.idle();
        assertEquals(MainActivity.BG_DARK, d.act.getWindow().getStatusBarColor());
        assertEquals(MainActivity.BG_DARK, d.act.getWindow().getNavigationBarColor());
        assertEquals(MainActivity.BG_DARK, bg(d));
        assertFalse(d.act.getSharedPreferences("printer", 0).getBoolean("uiLight", true));
        // Switching the system to night and delivering the configuration change must make the app
        // run __sysTheme on the page.
        RuntimeEnvironment.setQualifiers("+night");
        d.ctl.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(d.ran("window.__sysTheme"));
        assertTrue(d.call("sysDark", "").getBoolean("dark"));
        // the saved choice leads over the system's night mode on the next start
        assertTrue(ok(d.call("saveTheme", "{\"pref\":\"light\"}")));
        assertEquals(MainActivity.BG_LIGHT, bg(PageDriver.start()));
        // With auto, the next start follows the system's night mode and paints BG_DARK.
        d.call("saveTheme", "{\"pref\":\"auto\"}");
        assertEquals(MainActivity.BG_DARK, bg(PageDriver.start()));
    }

    /**
     * Builds a string of n 'k' characters for the length limits below.
     */
    private static String chars(int n) { char[] c = new char[n]; Arrays.fill(c, 'k'); return new String(c); }

    @Test public void pageStoreAndSavedTab() throws Exception {
        PageDriver d = PageDriver.start();
        // Keys must be nonempty and at most 96 characters: 97 is refused, while 96 with an empty
        // value is stored.
        assertEquals("bad key", d.call("kvset", "{\"k\":\"\",\"v\":\"x\"}").getString("msg"));
        assertEquals("bad key", d.call("kvset", "{\"k\":\"" + chars(97) + "\"}").getString("msg"));
        // A value of 524289 characters is refused as too large, and the refused key stays absent,
        // so kvget on big has no v.
        assertEquals("too large", d.call("kvset", "{\"k\":\"big\",\"v\":\"" + chars(524289) + "\"}").getString("msg"));
        assertTrue(ok(d.call("kvset", "{\"k\":\"" + chars(96) + "\",\"v\":\"\"}")));
        assertTrue(ok(d.call("kvset", "{\"k\":\"draft\",\"v\":\"ورقة\"}")));
        assertEquals("ورقة", d.call("kvget", "{\"k\":\"draft\"}").getString("v"));
        assertFalse(d.call("kvget", "{\"k\":\"big\"}").has("v"));
        // kvall returns every stored pair: the 96-character key and draft, two in all.
        JSONObject kv = d.call("kvall", "").getJSONObject("kv");
        assertEquals(2, kv.length());
        assertEquals("ورقة", kv.getString("draft"));
        assertTrue(ok(d.call("saveTab", "{\"tab\":\"library\"}")));
        // After the activity is destroyed, a fresh start reads the saved tab back through init.
        d.ctl.pause().stop().destroy();
        assertEquals("library", PageDriver.start().call("init", "").getString("tab"));
    }

    /** Presses back and gives the page's __back answer (null when it was not asked). */
    private static boolean back(PageDriver d, String answer) {
        // Noting the script count first confines the check to scripts the back press ran; the
        // first new one must be the __back query, and its callback at the same index is answered
        // as the page would.
        int n = RecordingWebView.scripts.size();
        d.act.onBackPressed();
        d.idle();
        boolean asked = RecordingWebView.scripts.size() > n
            && RecordingWebView.scripts.get(n).startsWith("(window.__back&&window.__back())");
        if (asked) RecordingWebView.callbacks.get(n).onReceiveValue(answer);
        return asked;
    }

    @Test public void backFollowsThePage() throws Exception {
        PageDriver d = PageDriver.start();
        // backState tells the native side the page's depth and whether it is busy or locked; while
        // busy, back doesn't ask the page and only shows a toast.
        d.call("backState", "{\"depth\":2,\"busy\":true}");
        assertFalse(back(d, null));
        assertEquals("استنى لما العملية تخلص", ShadowToast.getTextOfLatestToast());
        // While locked, back neither asks the page nor closes the app.
        d.call("backState", "{\"depth\":2,\"locked\":true}");
        assertFalse(back(d, null));
        assertFalse(d.act.isFinishing());
        d.call("backState", "{\"depth\":2}");
        assertTrue(back(d, "'1'"));                      // the page stepped back
        assertFalse(d.act.isFinishing());
        assertTrue(back(d, "'0'"));                      // nothing left to close
        assertTrue(d.act.isFinishing());
        d = PageDriver.start();
        // With depth 0, back closes the app without asking the page.
        d.call("backState", "{\"depth\":0}");
        assertFalse(back(d, null));
        assertTrue(d.act.isFinishing());
    }

    @Test public void linksAndAppSettings() throws Exception {
        PageDriver d = PageDriver.start();
        // http, https and a mailto with an address are allowed; mailto opens as SENDTO and the
        // others as VIEW, each with the URL unchanged as data.
        for (String u : new String[] {"http://127.0.0.1/a", "https://127.0.0.1/b", "mailto:a@b.c"}) {
            assertTrue(ok(d.call("openurl", "{\"url\":\"" + u + "\"}")));
            d.idle();
            Intent i = shadowOf(d.act).getNextStartedActivity();
            assertEquals(u.startsWith("mailto:") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
        }
        // Other schemes, script URLs, files and a bare mailto are refused with a message, and no
        // activity is started.
        for (String u : new String[] {"ftp://127.0.0.1/a", "javascript:alert(1)", "file:///sdcard/a", "mailto:"}) {
            assertEquals("الرابط ده مش مدعوم", d.call("openurl", "{\"url\":\"" + u + "\"}").getString("msg"));
            d.idle();
            assertNull(u, shadowOf(d.act).getNextStartedActivity());
        }
        // appsettings opens this package's details page in the system settings.
        assertTrue(ok(d.call("appsettings", "")));
        d.idle();
        Intent i = shadowOf(d.act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.velsaza.printer", i.getDataString());
    }
}
