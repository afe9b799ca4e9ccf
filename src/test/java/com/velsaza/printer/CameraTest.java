package com.velsaza.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        shadowOf(d.act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int id = d.send("camera", "{}").getInt("async");
        Intent asked = shadowOf(d.act).getNextStartedActivityForResult().intent;
        assertEquals(ShootActivity.class.getName(), asked.getComponent().getClassName());
        assertNotNull(asked.getStringExtra("out"));
        ActivityController<ShootActivity> c = Robolectric.buildActivity(ShootActivity.class, asked).setup();
        View root = c.get().findViewById(android.R.id.content);
        assertNotNull(find(root, TextureView.class, null));
        assertNotNull(find(root, TextView.class, "صوّر"));
        find(root, TextView.class, "✕").performClick();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        c.destroy();
        shadowOf(d.act).receiveResult(asked, Activity.RESULT_CANCELED, null);
        JSONObject r = d.await(id, 20000);
        assertFalse(r.getBoolean("ok"));
        assertEquals("مفيش صورة", r.getString("msg"));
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
