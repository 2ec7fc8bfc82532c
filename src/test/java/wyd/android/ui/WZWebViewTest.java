/*
 * Opens WZWebView's overlay from an asset page under Robolectric, plays the page load through the
 * view's WebViewClient, and follows the overlay through hiding and closing with its button. A
 * Robolectric shadow replaces the two static callbacks that report load finish and close,
 * recording them in order so the tests can check which reached the game and when. A second test
 * checks that an empty asset leaves no web view at all.
 */
package wyd.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import com.privelix.tiantianqiangzhan.HelloLua;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WZWebViewTest.ShadowWZWebView.class)
public class WZWebViewTest {

    /** Records the native callbacks that the game would receive. */
    @Implements(WZWebView.class)
    public static class ShadowWZWebView {
        /**
         * Static, so it outlives each test; setUp clears it before every run.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        public static void didFinishLoadWeb() {
            calls.add("finish");
        }

        @Implementation
        public static void didCloseWebView() {
            calls.add("close");
        }
    }

    private HelloLua activity;

    @Before
    public void setUp() {
        ShadowWZWebView.calls.clear();
        activity = Robolectric.buildActivity(HelloLua.class).setup().get();
    }

    private static WebView currentWebView() throws Exception {
        // Reads the private static m_webView by reflection; it stays null when nothing was opened.
        Field field = WZWebView.class.getDeclaredField("m_webView");
        field.setAccessible(true);
        return (WebView) field.get(null);
    }

    @Test
    public void localPageOpensOverTheGameAndTheButtonClosesIt() throws Exception {
        WZWebView.openWebWithLocalFile(0, 0, 600, 400, "page.html", "assets/close.png", 40, 40);
        // Idles so the open work posted to the main looper has run before the view is read.
        ShadowLooper.idleMainLooper();
        WebView web = currentWebView();
        // The page reaches the view as data with a base URL, so this is the asset's text exactly
        // as read.
        assertEquals("<html><body><h1>Event</h1></body></html>\n",
                shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Robolectric renders nothing: the test plays the page's load through the view's client.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "about:blank", null);
        client.onPageFinished(web, "about:blank");
        ShadowLooper.idleMainLooper();
        // The web view is attached inside the activity's own window.
        assertSame(activity.getWindow().getDecorView(), web.getRootView());
        // Only the finish callback has fired; onPageStarted alone reports nothing.
        assertEquals(1, ShadowWZWebView.calls.size());
        assertEquals("finish", ShadowWZWebView.calls.get(0));

        // The web view sits in a container whose parent also holds the close button, so the button
        // is searched for there.
        ViewGroup overlay = (ViewGroup) web.getParent().getParent();
        ImageButton close = null;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof ImageButton) {
                close = (ImageButton) overlay.getChildAt(i);
            }
        }
        assertNotNull(close);
        // Hiding applies to both the page and its button.
        WZWebView.setVisible(false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());

        close.performClick();
        ShadowLooper.idleMainLooper();
        // One click detaches both views and reports the close after the earlier finish.
        assertNull(web.getParent());
        assertNull(close.getParent());
        assertEquals("close", ShadowWZWebView.calls.get(1));
    }

    @Test
    public void emptyAssetOpensNothing() throws Exception {
        WZWebView.openWebWithLocalFile(0, 0, 600, 400, "empty.html", "assets/close.png", 40, 40);
        ShadowLooper.idleMainLooper();
        // An asset with no content must not create a web view.
        assertNull(currentWebView());
    }
}
