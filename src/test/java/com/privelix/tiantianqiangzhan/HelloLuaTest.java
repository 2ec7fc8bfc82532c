/*
 * Starts the game activity under Robolectric and checks four things: the screen is kept on, the
 * system bars are hidden in sticky immersive mode, the GL surface view is the first child of the
 * content view, and a device id and its archive file have been written.
 */
package com.privelix.tiantianqiangzhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wyd.android.utils.WydCommonUtil;

@RunWith(RobolectricTestRunner.class)
public class HelloLuaTest {

    @Test
    public void startsFullscreenWithTheGlViewAndADeviceId() throws Exception {
        HelloLua activity = Robolectric.buildActivity(HelloLua.class).setup().get();

        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int ui = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masks the visibility with the three wanted flags, so other bits the activity sets do not
        // fail the check.
        assertEquals(ui, activity.getWindow().getDecorView().getSystemUiVisibility() & ui);
        View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(activity.getGLSurfaceView(), content);

        String id = WydCommonUtil.getUUID();
        // The id is 40 characters long, and the text stored in document/gamedata.arc must be
        // non-empty and appear inside it.
        assertEquals(40, id.length());
        File arc = new File(activity.getFilesDir(), "document/gamedata.arc");
        String mac = new String(Files.readAllBytes(arc.toPath()), "UTF-8");
        assertTrue(mac.length() > 0 && id.contains(mac));
    }
}
