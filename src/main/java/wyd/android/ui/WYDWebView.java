/*
 * Shows a WYDWebViewUtil dialog for a URL or file name on behalf of native code, then closes it or
 * toggles its visibility later. Each public method only posts a message to a shared static
 * handler. That handler creates, dismisses or changes the single static dialog. setActivity must
 * run first, since every posting method uses m_handler and only setActivity assigns it.
 */
package wyd.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import wyd.android.utils.WYDWebViewUtil;

public class WYDWebView {

    /**
     * Codes carried in Message.what from the posting methods to the handler's switch.
     */
    private final static int MSG_LOAD_URL	 = 1;
    private final static int MSG_LOAD_DATA	 = 2;
    private final static int MSG_ADD_TO_ACTIVITY	 = 3;
    private final static int MSG_CLOSE	 = 4;
    private final static int MSG_VISIBLE	 = 5;

    private static Handler m_handler = null;
    private static Activity m_activity = null;
    private static WYDWebViewUtil webDialog = null;

    public static void setActivity(Activity activity) {
        m_activity = activity;
        // A Handler built with no arguments is bound to the calling thread's Looper, so dialog
        // work runs on that thread whichever thread posts. Calling setActivity again replaces the
        // handler and the activity but leaves any open dialog in place.
        m_handler = new Handler() {
            public void handleMessage(Message msg) {
                System.err.println("setActivity what: " + msg.what);
                switch (msg.what) {
                    case MSG_LOAD_URL:
                        // A dialog still open from an earlier request is closed, not left behind.
                        if (webDialog != null) {
                            webDialog.dismiss();
                        }
                        webDialog = new WYDWebViewUtil(m_activity, msg.obj.toString());
                        // Native code is told the load finished as soon as the dialog is built,
                        // before show is called.
                        didFinishLoadWeb();
                        webDialog.show();
                        break;
                    case MSG_LOAD_DATA:
                        if (webDialog != null) {
                            webDialog.dismiss();
                        }
                        webDialog = new WYDWebViewUtil(m_activity, msg.obj.toString());
                        didFinishLoadWeb();
                        webDialog.show();
                        break;
                    case MSG_CLOSE:
                        // The dialog is dismissed and dropped; a later MSG_VISIBLE is then ignored
                        // until another open.
                        if (webDialog != null) {
                            webDialog.dismiss();
                            webDialog = null;
                        }
                        break;

                    case MSG_VISIBLE:
                        // The boolean from setVisible arrives here autoboxed as a Boolean in obj.
                        Boolean visible = (Boolean) msg.obj;
                        if (webDialog != null) {
                            webDialog.setVisibility(visible);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Returns before the dialog exists: the handler later opens the URL in a new dialog and
     * replaces any dialog already open.
     */
    public static void openWebWithNetUrl(int left, int top, int width, int height, String url, String title) {
        System.out.print("java: openWebWithNetUrl \n");
        System.out.printf("java: url=%s \n", url);
        Message msg = new Message();
        msg.what = MSG_LOAD_URL;
        msg.obj = url;
        m_handler.sendMessage(msg);
    }

    /**
     * Takes the same path as the URL case, and the file name goes unchanged to the WYDWebViewUtil
     * constructor.
     */
    public static void openWebWithLocalFile(int left, int top, int width, int height, String filename, String title) {
        System.out.print("java: openWebWithLocalFile \n");
        System.out.printf("java: filename=%s \n", filename);
        Message msg = new Message();
        msg.what = MSG_LOAD_DATA;
        msg.obj = filename;
        m_handler.sendMessage(msg);
    }

    public static void closeWebView() {
        System.out.print("java: closeWebView \n");
        Message msg = new Message();
        msg.what = MSG_CLOSE;
        m_handler.sendMessage(msg);

    }
    
    public static void setVisible(boolean flag) {
        System.out.print("java: setVisible \n");
        Message msg = new Message();
        msg.what = MSG_VISIBLE;
        msg.obj = flag;
        m_handler.sendMessage(msg);
    }
    
    /**
     * Implemented in native code; the handler calls didFinishLoadWeb on its own thread.
     */
    public static native void didFinishLoadWeb();
    public static native void didFailLoadWebWithErrorMessage(String url);
    public static native void didCloseWebView();

}
