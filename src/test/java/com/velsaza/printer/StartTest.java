/*
 * Starts the app through PageDriver and checks that the first init call succeeds and reports the
 * version string, an empty page list, the print tab and no shared content.
 */
package com.velsaza.printer;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void initAfterStart() throws Exception {
        PageDriver d = PageDriver.start();
        JSONObject o = d.call("init", "");
        assertTrue(o.toString(), o.getBoolean("ok"));
        assertEquals("2026.12.1", o.getString("version"));
        assertEquals(0, o.getJSONArray("pages").length());
        assertEquals("print", o.getString("tab"));
        assertFalse(o.getBoolean("hasShared"));
    }
}
