/*
 * Shows one web page in a popup over the activity, with an optional image close button, and
 * reports load, failure and close to native code. Each public entry point posts a message to a
 * Handler built in setActivity, so all view changes run on that handler's thread in the order they
 * were sent. This means setActivity must run first, on a thread with a Looper. A load builds a
 * fresh WebView inside webContainer, and the container joins the activity through mainLayout only
 * once onPageFinished fires. A Timer started on page start closes the popup if loading has not
 * reached 100 percent by the timeout. All state is static, so one popup exists at a time.
 */
package wyd.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class WZWebView {

    /**
     * Message codes for m_handler; each selects one view operation that handleMessage performs on
     * the handler's thread.
     */
    private final static int MSG_LOAD_URL = 1;
    private final static int MSG_LOAD_DATA = 2;
    private final static int MSG_ADD_TO_ACTIVITY = 3;
    private final static int MSG_CLOSE = 4;
    private final static int MSG_VISIBLE = 5;

    /**
     * Delay before the first timeout check, 120 000 ms (two minutes), counted from each
     * onPageStarted.
     */
    private final static int TIME_OUT_MS = 120 * 1000;
    /**
     * Shared by every page start and set to null by onPageFinished, MSG_CLOSE or a fired timeout;
     * null tells a pending check that the load is already settled.
     */
    private static Timer m_timer;

    private static Activity m_activity;
    /**
     * Rebuilt by each load and set to null by removeWebView; read by the timeout check, visibility
     * changes and the close button.
     */
    private static WebView m_webView;
    private static Handler m_handler;
    /**
     * Holds the web view; only MSG_ADD_TO_ACTIVITY puts it into mainLayout, after a page has
     * finished.
     */
    private static RelativeLayout webContainer;

    /**
     * Size and margins of mainLayout in the activity's content frame, set by initFrameLayout; its
     * width and height also size the web view.
     */
    private static FrameLayout.LayoutParams m_layoutParams;
    /**
     * Centers webContainer in mainLayout, inset by 30 percent of the close button size.
     */
    private static RelativeLayout.LayoutParams rlLayoutParams;

    /**
     * Fit-to-page setting applied to each new web view; setActivity resets it to false.
     */
    private static boolean m_pageIsFit=false;
    /**
     * Asset path of the close button image, kept so each rebuild of the button can load it again.
     */
    private static String m_closeImage = null;
    private static int m_closeBtnWidth;
    private static int m_closeBtnHeight;
    private static ImageButton m_closeButton;
    /**
     * Root popup layout added to the activity; the close button sits in its top right corner.
     */
    private static RelativeLayout mainLayout;

    /**
     * Must run before any other public method, since they all send to m_handler. The Handler binds
     * to the calling thread's Looper, so every message below is handled on that thread.
     */
    public static void setActivity(Activity activity) {
        m_activity = activity;
        m_pageIsFit=false;

        mainLayout = new RelativeLayout(m_activity);
        webContainer = new RelativeLayout(m_activity);
        m_handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_URL: {
                        // Each load starts from a new web view, and the close button is rebuilt
                        // with the current image and size.
                        initWebView();
                        removeCloseButton();
                        initCloseButton(m_closeImage);
                        m_webView.loadUrl((String)msg.obj);
                        break;
                    }
                    case MSG_LOAD_DATA: {
                        initWebView();
                        removeCloseButton();
                        initCloseButton(m_closeImage);
                        String data = getFileContent((String)msg.obj);
                        System.out.printf("java: content=%s \n", data);
                        // Empty content removes the new web view instead of loading a blank page;
                        // no load starts, so no finish or failure callback reaches native code.
                        if (data.length() > 0) {
                            // No base URL is given, so the text is shown as UTF-8 HTML with no
                            // location to resolve relative links against.
                            m_webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                        } else {
                            removeWebView();
                        }
                        break;
                    }
                    case MSG_ADD_TO_ACTIVITY:
                      {
                          // Detaching first lets a later finished page attach the same container
                          // and layout again; ViewGroup.addView throws for a child that already
                          // has a parent.
                          if (webContainer.getParent() != null) {
                              ((ViewGroup) webContainer.getParent()).removeView(webContainer);
                          }
                          mainLayout.addView(webContainer);
                          if (mainLayout.getParent() != null) {
                              ((ViewGroup) mainLayout.getParent()).removeView(mainLayout);
                          }
                          m_activity.addContentView(mainLayout, m_layoutParams);
                          // The button is removed and added again after webContainer, making it
                          // the last child of mainLayout so it is drawn above the web view.
                          removeCloseButton();
                          initCloseButton(m_closeImage);

                        System.out.printf("m_layoutParams.y=%d \n", m_layoutParams.topMargin);
                          break;
                      }
                    case MSG_CLOSE:
                      {
                          // With the timer cancelled and set to null first, a timeout check
                          // already posted does nothing.
                          if (m_timer != null) {
                              m_timer.cancel();
                              m_timer.purge();
                              m_timer = null;
                          }
                          removeWebView();
                          removeCloseButton();
                          break;
                      }
                    case MSG_VISIBLE:
                      {
                          // Holds the Boolean boxed by setVisible.
                          boolean visible = (Boolean) msg.obj;
                          if (m_webView != null) {
                              // INVISIBLE rather than GONE, so the views keep their place in the
                              // layout while hidden.
                              if (visible) {
                                  System.out.println("webview set visible true");
                                  m_webView.setVisibility(View.VISIBLE);
                              } else {
                                  System.out.println("webview set visible false");
                                  m_webView.setVisibility(View.INVISIBLE);
                              }
                          }
                          if (m_closeButton != null) {
                              if (visible) {
                                  m_closeButton.setVisibility(View.VISIBLE);
                              } else {
                                  m_closeButton.setVisibility(View.INVISIBLE);
                              }
                          }
                          break;
                      }
                    default:
                      break;
                }
            }
        };
    }

    /**
     * Detaches, clears and destroys the web view, then sets the field to null so initWebView
     * builds a new one; a web view with no parent is left untouched.
     */
    private static void removeWebView() {
        if (m_webView != null) {
            if (m_webView.getParent() != null) {
                ((ViewGroup) m_webView.getParent()).removeView(m_webView);
                m_webView.clearView();
                m_webView.destroy();
                m_webView = null;
            }
        }
    }

    /**
     * Detaches the close button and sets the field to null so initCloseButton creates a new one; a
     * button with no parent is kept and reused.
     */
    private static void removeCloseButton() {
        if (m_closeButton != null) {
            if (m_closeButton.getParent() != null) {
                ((ViewGroup) m_closeButton.getParent()).removeView(m_closeButton);
                m_closeButton.destroyDrawingCache();
                m_closeButton=null;
            }
        }
    }

    /**
     * Calls removeWebView first, so an attached earlier web view is destroyed and the block below
     * builds a new one with the current fit setting and clients.
     */
    @SuppressLint("SetJavaScriptEnabled") private static void initWebView() {
        removeWebView();

        if (m_webView == null) {
            m_webView = new WebView(m_activity){
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // The back key is reported as handled, so it does not go back in the page
                    // history.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }
            };

            // Both follow m_pageIsFit: when it is true the page gets a wide viewport and is zoomed
            // out to fit the view's width.
            m_webView.getSettings().setLoadWithOverviewMode(m_pageIsFit);
            m_webView.getSettings().setUseWideViewPort(m_pageIsFit);

            m_webView.getSettings().setSupportZoom(true);
            m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            m_webView.setWebChromeClient(new WebChromeClient() {

            });

            m_webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // One timer is shared: each page start, a redirect included, schedules another
                    // check on it, and cancelling it drops all of them.
                    if (m_timer == null) {
                        m_timer = new Timer();
                    }
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // The task runs on the Timer thread, but the web view and m_timer
                            // belong to the handler's thread, so the check is posted there. A
                            // close or a finished page has nulled m_timer by the time it runs.
                            m_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (m_timer != null && m_webView != null && m_webView.getProgress() < 100) {
                                        System.out.print("java: webView load web timeout \n");
                                        // Views are removed by MSG_CLOSE, after this check.
                                        Message msg = new Message();
                                        msg.what = MSG_CLOSE;
                                        m_handler.sendMessage(msg);

                                        // The failure is reported to native code on the GL thread,
                                        // and only when the activity is a Cocos2dxActivity.
                                        if (m_activity != null) {
                                            if (m_activity instanceof Cocos2dxActivity) {
                                                ((Cocos2dxActivity) m_activity).getGLSurfaceView().queueEvent(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        didFailLoadWebWithErrorMessage("load page");
                                                    }
                                                });
                                            }
                                        }

                                        if (m_timer != null) {
                                            m_timer.cancel();
                                            m_timer.purge();
                                            m_timer = null;
                                        }
                                    }
                                }
                            });
                        }
                    };
                    // The first check runs TIME_OUT_MS after the page starts.
                    m_timer.schedule(task, TIME_OUT_MS, 1);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    System.out.printf("java: webView load web %d \n", m_webView.getProgress());

                    // The popup appears only now, when MSG_ADD_TO_ACTIVITY attaches the container
                    // to the activity.
                    Message msg = new Message();
                    msg.what = MSG_ADD_TO_ACTIVITY;
                    m_handler.sendMessage(msg);

                    // Native callbacks run on the Cocos2d-x GL thread through queueEvent; with any
                    // activity other than a Cocos2dxActivity, no callback is made.
                    if (m_activity != null) {
                        if (m_activity instanceof Cocos2dxActivity) {
                            ((Cocos2dxActivity) m_activity).getGLSurfaceView().queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    didFinishLoadWeb();
                                }
                            });
                        }
                    }

                    // Cancelling here drops every pending timeout check for this load.
                    if (m_timer != null) {
                        m_timer.cancel();
                        m_timer.purge();
                        m_timer = null;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links load in this same web view, and returning true tells WebView the
                    // navigation is handled here.
                    view.loadUrl(url);
                    return true;
                }
            });

            webContainer.setLayoutParams(rlLayoutParams);

            // The web view takes the full outer size (web plus button) from m_layoutParams and is
            // centered in the container.
            RelativeLayout.LayoutParams layoutParamsWeb = new RelativeLayout.LayoutParams(m_layoutParams.width, m_layoutParams.height);
            layoutParamsWeb.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParamsWeb.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            m_webView.setLayoutParams(layoutParamsWeb);

            if (m_webView.getParent() != null) {
                ((ViewGroup) m_webView.getParent()).removeView(m_webView);
            }
            webContainer.addView(m_webView);
        }
    }

    /**
     * Runs on the caller's thread and only stores sizes; the views pick them up later on the
     * handler's thread. The outer popup size is the web size plus the close button size.
     */
    private static void initFrameLayout(int left,int top,int webWidth,int webHeight,int closeBtnWidth,int closeBtnHeight) {
        m_closeBtnWidth = closeBtnWidth;
        m_closeBtnHeight = closeBtnHeight;

        m_layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        m_layoutParams.leftMargin = 0;
        m_layoutParams.topMargin = 0;
        m_layoutParams.width = m_closeBtnWidth + webWidth;
        m_layoutParams.height = m_closeBtnHeight + webHeight;

        rlLayoutParams = new RelativeLayout.LayoutParams(m_closeBtnWidth + webWidth, m_closeBtnHeight + webHeight);
        rlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rlLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        Display display = m_activity.getWindowManager().getDefaultDisplay();

        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();

        // Example: display 1280x720, web 800x480 and button 60x60 give an outer 860x540, left
        // (1280-860)*0.5=210, top (720-540)*0.5=90, right 1280-210-800=270 and bottom
        // 720-90-480=150.
        int marginLeft = (int)((displayWidth - (m_closeBtnWidth + webWidth)) * 0.5);
        int marginTop = (int)((displayHeight - (m_closeBtnHeight + webHeight)) * 0.5);
        int marginRight = displayWidth - marginLeft - webWidth;
        int marginBottom = displayHeight - marginTop -webHeight;

        m_layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        // With a 60x60 button, each container margin is (int)(60*0.3)=18.
        rlLayoutParams.setMargins((int)(m_closeBtnWidth * 0.3), (int)(m_closeBtnHeight * 0.3), (int)(m_closeBtnWidth * 0.3), (int)(m_closeBtnHeight * 0.3));
    }

    /**
     * A null or empty path gives the popup no close button. The bitmap is scaled to exactly
     * m_closeBtnWidth by m_closeBtnHeight; for example, a 40x40 image with 60x60 requested is
     * scaled by 1.5 on both axes.
     */
    private static void initCloseButton(String btnImage) {
        removeCloseButton();
        if (btnImage != null && btnImage.length() > 0) {
            int slash = btnImage.indexOf("/");
            // AssetManager paths are relative to the assets folder, so a leading "assets/" segment
            // is dropped: "assets/ui/close.png" becomes "ui/close.png", while "ui/close.png" is
            // kept.
            if (slash >= 0 && btnImage.substring(0, slash).equals("assets")) {
                btnImage = btnImage.substring(slash + 1);
            }
            if (m_closeButton == null) {
                m_closeButton = new ImageButton(m_activity);
            }
            AssetManager am = m_activity.getAssets();
            try {
                InputStream is = am.open(btnImage);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                double scaleWidth = ((double)m_closeBtnWidth) / bitmap.getWidth();
                double scaleHeight = ((double)m_closeBtnHeight) / bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale((float)scaleWidth, (float)scaleHeight);
                Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                m_closeButton.setImageBitmap(resizeBitmap);
                m_closeButton.setPadding(0, 0, 0, 0);
                m_closeButton.getBackground().setAlpha(0); // 0 is fully transparent. 255 is fully opaque

                RelativeLayout.LayoutParams layoutParamsBtn = new RelativeLayout.LayoutParams(resizeBitmap.getWidth(), resizeBitmap.getHeight());
                // Pins the button to the top right corner of mainLayout, overlapping the corner of
                // the inset container.
                layoutParamsBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParamsBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                m_closeButton.setLayoutParams(layoutParamsBtn);
                if (m_closeButton.getParent() != null) {
                    ((ViewGroup) m_closeButton.getParent()).removeView(m_closeButton);
                }
                mainLayout.addView(m_closeButton);
                m_closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The close is posted to the handler before native code is told of it on
                        // the GL thread.
                        if (m_webView != null) {
                            closeWebView();
                        }
                        if (m_activity != null) {
                            if (m_activity instanceof Cocos2dxActivity) {
                                ((Cocos2dxActivity) m_activity).getGLSurfaceView().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        didCloseWebView();
                                    }
                                });
                            }
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sizes are computed at once, and the load waits for MSG_LOAD_URL on the handler's thread;
     * m_closeImage is set before sending so the handler reads the new image.
     */
    public static void openWebWithNetUrl(final int left, final int top, final int width, final int height, final String url, String closeBtnImage, int closeBtnWidth, int closeBtnHeight) {
        System.out.print("java: openWebWithNetUrl \n");
        System.out.printf("java: url=%s \n", url);

        initFrameLayout(left, top, width, height,closeBtnWidth,closeBtnHeight);
        m_closeImage = closeBtnImage;
        Message msg = new Message();
        msg.what = MSG_LOAD_URL;
        msg.obj = url;
        m_handler.sendMessage(msg);
    }

    /**
     * filename is an asset path, read as text by getFileContent when MSG_LOAD_DATA is handled.
     */
    public static void openWebWithLocalFile(int left, int top, int width, int height, String filename, String closeBtnImage, int closeBtnWidth, int closeBtnHeight) {
        System.out.print("java: openWebWithLocalFile \n");
        System.out.printf("java: filename=%s \n", filename);

        initFrameLayout(left, top, width, height, closeBtnWidth, closeBtnHeight);
        m_closeImage = closeBtnImage;
        Message msg = new Message();
        msg.what = MSG_LOAD_DATA;
        msg.obj = filename;
        m_handler.sendMessage(msg);
    }

    /**
     * Only posts MSG_CLOSE, so removal happens later on the handler's thread; native code gets no
     * didCloseWebView from this path.
     */
    public static void closeWebView() {
        System.out.print("java: closeWebView \n");
        Message msg = new Message();
        msg.what = MSG_CLOSE;
        m_handler.sendMessage(msg);
    }

    /**
     * Hides or shows the web view and close button without destroying them; mainLayout stays
     * attached.
     */
    public static void setVisible(boolean visible) {
        System.out.print("java: setVisible \n");
        Message msg = new Message();
        msg.what = MSG_VISIBLE;
        msg.obj = visible;
        m_handler.sendMessage(msg);
    }

    /**
     * Stored for the next web view and applied at once to the current one, on the caller's thread.
     */
    public static void setScalesPageToFit(boolean pagefit) {
        m_pageIsFit=pagefit;
        if (m_webView != null) {
            m_webView.getSettings().setLoadWithOverviewMode(m_pageIsFit);
            m_webView.getSettings().setUseWideViewPort(m_pageIsFit);
        }
    }

    /**
     * Reads an asset line by line with the platform default charset, ending each line with '\n',
     * so CRLF endings become '\n' and a last line without a newline gains one. A read error after
     * opening returns the lines read so far.
     */
    private static String getFileContent(String filePath) {
        InputStream inStream;

        try {
            inStream = m_activity.getAssets().open(filePath);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // A missing file gives no page, as an empty one does.
            return "";
        }

        StringBuffer stringBuffer = new StringBuffer();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            String str = null;
            while ((str = reader.readLine()) != null) {
                stringBuffer.append(str);
                stringBuffer.append('\n');
            }
            reader.close();
        } catch (IOException e) {}

        return stringBuffer.toString();
    }

    /**
     * Implemented in native code; this class calls them only through queueEvent on a
     * Cocos2dxActivity's GL thread.
     */
    public native static void didCloseWebView();
    public native static void didFailLoadWebWithErrorMessage(String error);
    public native static void didFinishLoadWeb();
}
