/*
 * Checks that a delegate registered with WydDelegateManager hears the activity's lifecycle in
 * order until it is removed. Also checks that WydExtenderBase holds back posted work until the
 * main looper runs and reports the current activity.
 */
package wyd.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.privelix.tiantianqiangzhan.HelloLua;

@RunWith(RobolectricTestRunner.class)
public class WydDelegateManagerTest {

    /**
     * Records each callback as a short word and keeps the last result intent, so the test can
     * check that the same object arrives.
     */
    static class RecordingDelegate extends WydDelegateBase {
        final List<String> heard = new ArrayList<String>();
        Intent result;

        @Override public void onCreate() { heard.add("create"); }
        @Override public void onStart() { heard.add("start"); }
        @Override public void onResume() { heard.add("resume"); }
        @Override public void onPause() { heard.add("pause"); }
        @Override public void onStop() { heard.add("stop"); }
        @Override public void onRestart() { heard.add("restart"); }
        @Override public void onDestroy() { heard.add("destroy"); }
        @Override public void onFinish() { heard.add("finish"); }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            heard.add("result " + requestCode + " " + resultCode);
            result = data;
        }
    }

    @Test
    public void delegateHearsTheActivityLifecycleUntilRemoved() {
        RecordingDelegate delegate = new RecordingDelegate();
        WydDelegateManager.addDelegate(delegate);
        // The registry is static, so the finally block removes the delegate even when an assertion
        // fails, which keeps it out of later tests.
        try {
            ActivityController<HelloLua> controller = Robolectric.buildActivity(HelloLua.class).setup();
            // Restarting a stopped activity yields restart, then start and resume again, as the
            // expected list shows.
            controller.pause().stop().restart().resume();

            Intent data = new Intent("done");
            HelloLua activity = controller.get();
            activity.startActivityForResult(new Intent("pick"), 42);
            // Robolectric delivers the result for request 42, and the delegate gets it after the
            // second resume.
            org.robolectric.Shadows.shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, data);
            assertSame(data, delegate.result);

            // Calling finish produces the finish entry, which is heard before the pause, stop and
            // destroy that follow.
            activity.finish();
            controller.pause().stop().destroy();
            assertEquals(java.util.Arrays.asList("create", "start", "resume", "pause", "stop", "restart",
                    "start", "resume", "result 42 " + Activity.RESULT_OK, "finish", "pause", "stop", "destroy"),
                    delegate.heard);
        } finally {
            WydDelegateManager.removeDelegate(delegate);
        }
        // A new activity built after removal must add nothing, so the list stays at its 13
        // entries.
        Robolectric.buildActivity(HelloLua.class).setup();
        assertEquals(13, delegate.heard.size());
    }

    @Test
    public void mainThreadWorkIsPostedAndGlWorkQueuedOnTheView() {
        HelloLua activity = Robolectric.buildActivity(HelloLua.class).setup().get();
        final List<String> ran = new ArrayList<String>();
        WydExtenderBase.runOnMainThread(new Runnable() {
            public void run() { ran.add("main"); }
        });
        WydExtenderBase.runOnGLThread(new Runnable() {
            public void run() { ran.add("gl"); }
        });
        // Neither runnable runs when it is posted; both wait in a queue.
        assertEquals(0, ran.size());
        // Idling the main looper runs them in the order they were posted: main first, then gl.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("main", "gl"), ran);
        assertSame(activity, WydExtenderBase.getActivity());
    }
}
