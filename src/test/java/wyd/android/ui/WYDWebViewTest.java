/*
 * Drives WYDWebView on Robolectric with its native callbacks replaced by ShadowWYDWebView, which
 * records them. Each test opens a page from a net URL or an asset and lets the main looper show
 * the WYDWebViewUtil dialog. It then finds the WebView inside the dialog to check loading,
 * visibility, the close button and error handling.
 */
package wyd.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.privelix.tiantianqiangzhan.HelloLua;
import wyd.android.utils.WYDWebViewUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WYDWebViewTest.ShadowWYDWebView.class)
public class WYDWebViewTest {

    /** Records the native callbacks that the game would receive. */
    @Implements(WYDWebView.class)
    public static class ShadowWYDWebView {
        /**
         * Static, so setUp clears it before each test; entries come in call order, which the tests
         * index into.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        public static void didFinishLoadWeb() {
            calls.add("finish");
        }

        @Implementation
        public static void didFailLoadWebWithErrorMessage(String error) {
            calls.add("fail " + error);
        }

        @Implementation
        public static void didCloseWebView() {
            calls.add("close");
        }
    }

    @Before
    public void setUp() {
        ShadowWYDWebView.calls.clear();
        // Every test needs a running HelloLua activity before it opens a page.
        Robolectric.buildActivity(HelloLua.class).setup();
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Dialog open(String url) {
        WYDWebView.openWebWithNetUrl(0, 0, 0, 0, url, "News");
        // The page opens on the main thread, so the looper is idled before the dialog exists.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void netPageShowsInADialogThatToggleAndCloseReach() {
        Dialog dialog = open("http://example.com/news");
        assertTrue(dialog instanceof WYDWebViewUtil);
        assertTrue(dialog.isShowing());
        WebView web = findWebView(dialog.getWindow().getDecorView());
        assertEquals("http://example.com/news", shadowOf(web).getLastLoadedUrl());
        // The first recorded callback is the finish of the load.
        assertEquals("finish", ShadowWYDWebView.calls.get(0));

        WYDWebView.setVisible(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, web.getVisibility());
        WYDWebView.setVisible(false);
        ShadowLooper.idleMainLooper();
        // Hiding makes the WebView INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, web.getVisibility());

        WYDWebView.closeWebView();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void assetPageLoadsAsHtmlAndTheCloseButtonReportsClosing() {
        WYDWebView.openWebWithLocalFile(0, 0, 0, 0, "page.html", "Event");
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = findWebView(dialog.getWindow().getDecorView());
        // A local file is loaded as data with a base URL, so the test reads the HTML that the
        // asset page holds rather than a loaded URL.
        assertEquals("<html><body><h1>Event</h1></body></html>\n",
                shadowOf(web).getLastLoadDataWithBaseURL().data);

        // The close button is the last child of the WebView's grandparent.
        ViewGroup content = (ViewGroup) web.getParent().getParent();
        ImageView close = (ImageView) content.getChildAt(content.getChildCount() - 1);
        // The click dismisses the dialog at once, without idling the looper.
        close.performClick();
        assertFalse(dialog.isShowing());
        // Index 1, because the load's finish is recorded first.
        assertEquals("close", ShadowWYDWebView.calls.get(1));
    }

    @Test
    public void loadErrorDismissesTheDialogAndIsReported() {
        Dialog dialog = open("http://unreachable.invalid/");
        WebView web = findWebView(dialog.getWindow().getDecorView());
        // Simulates a failed load with error code -2 through the WebViewClient the dialog
        // installed; the dialog closes and the description is reported at once.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://unreachable.invalid/");
        assertFalse(dialog.isShowing());
        assertEquals("fail net::ERR_NAME_NOT_RESOLVED", ShadowWYDWebView.calls.get(1));
    }
}
