package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsaza.printer.host.BackCamera;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    static View find(View v, Class<?> k, String text) {
        if (k.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), k, text);
                if (f != null) return f;
            }
        return null;
    }

    @Test public void shootScreenOpensAndCloses() throws Exception {
        PageDriver d = PageDriver.start();
        int id = d.send("camera", "{}").getInt("async");
        d.idle();
        // the system's permission screen asks for the camera, and the user allows it
        ShadowActivity.IntentForResult perm = shadowOf(d.act).getNextStartedActivityForResult();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA },
                perm.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        d.permissions(perm, true);
        Intent asked = shadowOf(d.act).getNextStartedActivityForResult().intent;
        assertEquals(ShootActivity.class.getName(), asked.getComponent().getClassName());
        // the camera sees the sheet: the screen shoots by itself once it holds still, and the app crops it
        ActivityController<ShootActivity> c = Robolectric.buildActivity(ShootActivity.class, asked).setup();
        shadowOf(c.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        BackCamera.pointAt(PagesTest.sheetPhoto(File.createTempFile("sheet", ".jpg")));
        assertTrue(StartCommand.shootClosed(d, asked, c, 30000));
        // held in landscape, the back sensor (turned 90°) already stands upright
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                new ExifInterface(asked.getStringExtra("out")).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        JSONObject r = d.await(id, 120000);
        assertTrue(r.toString(), r.getJSONArray("pages").getJSONObject(0).getBoolean("cut"));
        // its ✕ brings no photo
        id = d.send("camera", "{}").getInt("async");
        asked = shadowOf(d.act).getNextStartedActivityForResult().intent;
        c = Robolectric.buildActivity(ShootActivity.class, asked).setup();
        find(c.get().findViewById(android.R.id.content), TextView.class, "✕").performClick();
        assertTrue(StartCommand.shootClosed(d, asked, c, 5000));
        assertEquals("مفيش صورة", d.await(id, 20000).getString("msg"));
        // without an "out" path there is nowhere to write: it closes at once
        assertTrue(Robolectric.buildActivity(ShootActivity.class).create().get().isFinishing());
    }

    @Test public void steadyNeedsStillCornersThenTheHold() {
        Steady s = new Steady();
        float[] q = { .1f, .1f, .5f, .1f, .9f, .1f, .9f, .5f, .9f, .9f, .5f, .9f, .1f, .9f, .1f, .5f };
        assertEquals(-1, s.look(q, 0, 1000));           // the first quad has nothing to compare with
        assertEquals(-1, s.look(q, 0, 1100));
        assertEquals(-1, s.look(q, 0, 1200));
        assertEquals(0, s.look(q, 0, 1300));            // LOOKS still looks start the hold
        float[] bent = q.clone();
        bent[2] = .6f;                                   // a bow point is not a corner
        assertEquals(50, s.look(bent, 99, 1510));
        assertEquals(100, s.look(bent, 99, 1720));
        float[] moved = bent.clone();
        moved[8] += Steady.SAME * 1.2f;                  // one corner moved: not steady, count starts over
        assertEquals(-1, s.look(moved, 0, 1800));
        assertEquals(-1, s.look(moved, 0, 1900));
        // without corners the picture's motion decides, against a floor from recent values
        Steady m = new Steady();
        for (int k = 0; k < 2; k++) assertEquals(-1, m.look(null, 1f, k));
        assertEquals(0, m.look(null, 1f, 10));
        assertEquals(-1, m.look(null, 1.7f, 20));       // above max(1.2, 1.6 * floor 1)
    }
}
