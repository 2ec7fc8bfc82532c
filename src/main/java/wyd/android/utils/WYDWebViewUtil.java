/*
 * Shows a web page or an HTML asset inside a full-screen translucent dialog with a loading spinner
 * and a close button. onCreate builds the parts in order: the spinner dialog, then the WebView
 * inside a margined container, then the close icon, and attaches the whole tree as content.
 * MonitorWebClient drives what is visible: each page start shows the spinner, each finish hides it
 * and reveals the WebView, and a load error dismisses the dialog and reports the description
 * through WYDWebView. The back key is swallowed at the dialog, spinner and WebView.
 */
package wyd.android.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import wyd.android.R;
import wyd.android.ui.WYDWebView;

public class WYDWebViewUtil extends Dialog {
    

    private static final String TAG = "Weibo-WebView";

    private ProgressDialog mSpinner;
    private WebView mWebView;
    private RelativeLayout mContent;
    private RelativeLayout webViewContainer;
    private String mUrl;
    
    static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    static FrameLayout.LayoutParams WRAP = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * The translucent theme without a title bar lets whatever lies beneath the dialog show around
     * the margined container.
     */
    private static int theme = android.R.style.Theme_Translucent_NoTitleBar;

    /**
     * Only stores the URL; nothing is built or loaded until onCreate runs when the dialog is first
     * created.
     */
    public WYDWebViewUtil(Context context, String url) {
        super(context, theme);
        mUrl = url;
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL,
                0);
        mContent = new RelativeLayout(getContext());
        mContent.setBackgroundColor(Color.TRANSPARENT);
        
        initSpinner();
        initUpWebView();
        // The close icon is added after the web container, so RelativeLayout draws it above the
        // page, at the top right.
        initCloseButton();
        
        addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key handled, so Dialog's default cancel-on-back never
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Dismisses the spinner first, inside a try, so a failure there still lets the dialog itself
     * be dismissed.
     */
    protected void onBack(){
        try {
            mSpinner.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }
    
    private void initSpinner() {
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        // Back on the spinner is consumed so the spinner stays up. Any other key is logged, closes
        // both the spinner and this dialog, and returns false.
        mSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.i(TAG, "Spinner onKey: " + keyCode);
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    return true;
                }else {
                    onBack();
                }
                return false;
            }
        });
    }

    @SuppressLint({ "SetJavaScriptEnabled" })
	private void initUpWebView() {
        webViewContainer = new RelativeLayout(getContext());
        
        // 这里WebView要单独处理, 不能直接使用RelativeLayout.LayoutParams.setMargins 
        mWebView = new WebView(getContext()){
            // The back key is reported as handled here as well, so it never reaches WebView's own
            // key handling; other keys pass through.
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    return true;
                }else {
                    return super.onKeyDown(keyCode, event);
                }
            }
        };
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new MonitorWebClient());
        
        // Any URL beginning with http is loaded directly. Everything else is taken as an asset
        // path, read into a string by getFileContent and loaded with a null base URL.
        if (mUrl.startsWith("http") || mUrl.startsWith("https"))
        {
            mWebView.loadUrl(mUrl);
        }
        else
        {
            String html = getFileContent(mUrl);
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
                        
        mWebView.setLayoutParams(FILL);
        // Stays hidden until onPageFinished makes it visible. INVISIBLE, unlike GONE, keeps its
        // place in the layout.
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setWebChromeClient(new WebChromeClient());
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setPluginState(PluginState.ON);
        webSetting.setDomStorageEnabled(true);
        webSetting.setRenderPriority(RenderPriority.HIGH);
        LayoutParams webviewParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Margins are 10 dp converted to pixels: at density 2.0 each side gets (int)(10 * 2.0) =
        // 20 px, and at 1.5 it gets 15 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        webviewParam.leftMargin = (int)(10 * density);
        webviewParam.topMargin = (int)(10 * density);
        webviewParam.rightMargin = (int)(10 * density);
        webviewParam.bottomMargin = (int)(10 * density);
        webViewContainer.setBackgroundResource(R.drawable.weibosdk_dialog_bg);
        webViewContainer.addView(mWebView, webviewParam);
        
        // The container's own margins come from dimension resources, so screen-specific resource
        // folders can size the frame.
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        Resources resources = getContext().getResources();
        lp.leftMargin = resources.getDimensionPixelSize(
                R.dimen.webwiew_dialog_left_margin);
        lp.rightMargin = resources.getDimensionPixelSize(
                R.dimen.webwiew_dialog_right_margin);
        lp.topMargin = resources.getDimensionPixelSize(
                R.dimen.webwiew_dialog_top_margin);
        lp.bottomMargin = resources.getDimensionPixelSize(
                R.dimen.webwiew_dialog_bottom_margin);
        mContent.addView(webViewContainer, lp);
    }
    
    private void initCloseButton() {
        ImageView close = new ImageView(getContext());
        close.setLayoutParams(WRAP);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses spinner and dialog first, then reports the close through
                // WYDWebView.didCloseWebView.
                onBack();
                WYDWebView.didCloseWebView();
            }
        });
        close.setImageResource(R.drawable.close_icon);
        ViewGroup.MarginLayoutParams margin = new MarginLayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A top margin of 15 raw pixels, not scaled by density the way the WebView margins are.
        margin.setMargins(0, 15, 0, 0);
        LayoutParams lp = new LayoutParams(margin);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mContent.addView(close, lp);
    }

    /**
     * Reads the named asset line by line and ends every line, the last included, with '\n'. Reader
     * and stream are closed in finally whether or not reading succeeded, and the bytes are decoded
     * with the platform default charset.
     */
    private String getFileContent(String url) {
        String content = null;
        StringBuffer sb = new StringBuffer();
        BufferedReader bis = null;
        InputStream inputs = null;
        try {
            inputs = getContext().getAssets().open(url);
            bis = new BufferedReader(new InputStreamReader(inputs));
            String line = "";
            while ((line = bis.readLine()) != null) {
                sb.append(line).append('\n');
            }
            content = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure, such as a missing file, the page is left blank rather than
            // showing the exception message.
            content = "";
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputs != null) {
                try {
                    inputs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * Does nothing before onCreate has built mWebView. Hiding uses INVISIBLE, so the page keeps
     * its layout space.
     */
    public void setVisibility(boolean show)
    {
        if(null != mWebView){
            if(show){
                mWebView.setVisibility(View.VISIBLE);
            } else {
                mWebView.setVisibility(View.INVISIBLE);
            }
        }
    }
        
    private class MonitorWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Redirect URL: " + url);
            // An sms: link opens the messaging UI with every "sms:" removed to leave the address,
            // so sms:12345 gives 12345. Returning true stops the WebView from loading the link
            // itself, while other URLs go to the default handling.
            if (url.startsWith("sms:")) {
                Intent sendIt = new Intent(Intent.ACTION_VIEW);
                sendIt.putExtra("address", url.replace("sms:", ""));
                sendIt.setType("vnd.android-dir/mms-sms");
                getContext().startActivity(sendIt);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Each cleanup call is wrapped on its own so one failure does not skip the rest.
            // Afterwards the dialog is dismissed and the error description is passed on.
            try {
            	mWebView.stopLoading();
            } catch (Exception e) {
            }

            try {
            	mWebView.clearView();
            } catch (Exception e) {
            }

            if (mWebView.canGoBack()) {
            	mWebView.goBack();
            }
            Log.d(TAG, "onReceivedError: " + description);
            dismiss();
            WYDWebView.didFailLoadWebWithErrorMessage(description);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Shown on every page start, redirects included, and hidden again in onPageFinished.
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished URL: " + url);
            super.onPageFinished(view, url);
            // The isShowing check skips a spinner that onBack or an earlier finish already closed.
            if (mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
             
            mWebView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {  
            // 证书无效时拒绝加载
            handler.cancel();
        }
    }

}
