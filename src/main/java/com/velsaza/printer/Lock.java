/*
 * Keeps a login PIN and a separate recovery key as PBKDF2 hashes in one private SharedPreferences
 * file. set and setRecovery trim the secret, draw a fresh 16-byte salt, and store the salt with
 * the hex hash. check and checkRecovery rehash the input with the stored salt and compare. Both
 * read the iteration count saved under iter, and off clears the whole file, removing the PIN and
 * the recovery key together.
 */
package com.velsaza.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Device PIN lock. Stores a salted PBKDF2 hash in private prefs — never plaintext. */
public final class Lock {
    private Lock() {}

    private static final String PREFS = "lock", K_SALT = "salt", K_HASH = "hash", K_ITER = "iter",
            K_ON = "on", K_BIO = "bio";
    private static final String K_RSALT = "rsalt", K_RHASH = "rhash";
    private static final int ITER = 120000;
    private static final int MIN_LEN = 4;

    private static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Counts as on only when the flag is set and a hash is stored, so clearing the hash also
     * disables the lock.
     */
    public static boolean on(Context c) { return sp(c).getBoolean(K_ON, false) && sp(c).getString(K_HASH, null) != null; }
    public static boolean bio(Context c) { return sp(c).getBoolean(K_BIO, false); }
    public static int minLen() { return MIN_LEN; }

    public static boolean set(Context c, String pin, boolean bio) {
        // Length is measured after trimming, so "  12 " fails against MIN_LEN 4. The trimmed PIN
        // is what gets hashed, which matches check trimming its input too.
        if (pin == null || pin.trim().length() < MIN_LEN) return false;
        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
        String h = hash(pin.trim(), salt, ITER);
        if (h == null) return false;
        // Storing the iteration count lets check verify a hash made with a count other than the
        // current ITER.
        sp(c).edit()
                .putString(K_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(K_HASH, h).putInt(K_ITER, ITER)
                .putBoolean(K_ON, true).putBoolean(K_BIO, bio).apply();
        return true;
    }

    public static boolean check(Context c, String pin) {
        SharedPreferences p = sp(c);
        String want = p.getString(K_HASH, null);
        if (want == null || pin == null) return false;
        // Corrupt Base64 makes decode throw, and that is reported as a failed check rather than an
        // error.
        byte[] salt; try { salt = Base64.decode(p.getString(K_SALT, ""), Base64.NO_WRAP); }
        catch (Throwable t) { return false; }
        String got = hash(pin.trim(), salt, p.getInt(K_ITER, ITER));
        if (got == null) return false;
        // Both strings are lower-case hex produced by hash, so equal bytes mean equal derived
        // keys.
        return MessageDigest.isEqual(got.getBytes(), want.getBytes());
    }

    // ---- recovery key: a separate, longer secret with its own salt and hash --------

    /** Set (or replace) the recovery key. Min 8 chars — longer than the login PIN. */
    public static boolean setRecovery(Context c, String rec) {
        // The 8-char minimum is measured after trimming, the same way set measures the PIN.
        if (rec == null || rec.trim().length() < 8) return false;
        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
        String h = hash(rec.trim(), salt, ITER);
        if (h == null) return false;
        sp(c).edit().putString(K_RSALT, Base64.encodeToString(salt, Base64.NO_WRAP)).putString(K_RHASH, h).apply();
        return true;
    }

    public static boolean hasRecovery(Context c) { return sp(c).getString(K_RHASH, null) != null; }

    public static boolean checkRecovery(Context c, String rec) {
        SharedPreferences p = sp(c);
        String want = p.getString(K_RHASH, null);
        if (want == null || rec == null) return false;
        byte[] salt; try { salt = Base64.decode(p.getString(K_RSALT, ""), Base64.NO_WRAP); }
        catch (Throwable t) { return false; }
        // Reuses the iter value that set writes rather than a separate recovery count, and falls
        // back to ITER when it is absent.
        String got = hash(rec.trim(), salt, p.getInt(K_ITER, ITER));
        if (got == null) return false;
        return MessageDigest.isEqual(got.getBytes(), want.getBytes());
    }

    /** Remove all lock data. */
    public static void off(Context c) { sp(c).edit().clear().apply(); }

    private static String hash(String secret, byte[] salt, int iter) {
        try {
            // A 256-bit key length yields 32 bytes, encoded as 64 lower-case hex chars with zero
            // padding (0x0a → "0a"). Any provider or spec failure returns null, which every caller
            // treats as failure.
            PBEKeySpec ks = new PBEKeySpec(secret.toCharArray(), salt, iter, 256);
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] b = f.generateSecret(ks).getEncoded();
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length; i++) { int v = b[i] & 0xFF; if (v < 16) sb.append('0'); sb.append(Integer.toHexString(v)); }
            return sb.toString();
        } catch (Throwable t) { return null; }
    }
}
