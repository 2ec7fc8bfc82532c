/*
 * Hosts the game inside a Cocos2d-x activity. A static block loads two native libraries before any
 * instance exists. onCreate keeps the screen on, hands this activity to each helper class,
 * initialises the common utilities, switches to immersive fullscreen and then tells the registered
 * delegates. Every other lifecycle callback calls the superclass first and then forwards the event
 * to WydDelegateManager. onCreateView builds the GL view and registers it so WydExtenderBase can
 * queue work on the GL thread.
 */
package com.privelix.tiantianqiangzhan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import wyd.adapter.WydDelegateManager;
import wyd.adapter.WydExtenderBase;
import wyd.android.ui.WYDWebView;
import wyd.android.ui.WZLocation;
import wyd.android.ui.WZNotification;
import wyd.android.ui.WZWebView;
import wyd.android.utils.DeviceHelper;
import wyd.android.utils.DeviceInfo;
import wyd.android.utils.ExpansionFileHelper;
import wyd.android.utils.WZChannelUtils;
import wyd.android.utils.WydCommonUtil;

public final class HelloLua extends Cocos2dxActivity{
    static {
        // WydPlAdapter is loaded before hellolua. WydExtenderBase loads WydPlAdapter too, but a
        // second load of an already-loaded library in the same class loader is ignored.
        System.loadLibrary("WydPlAdapter");
        System.loadLibrary("hellolua");
    }
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// 防止锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		
        // 为WZWebView设置当前Activity
        WZWebView.setActivity(this);
        
        // 为Notification设置当前Activity
        WZNotification.setActivity(this);
        
        // 为DeviceInfo设置当前Activity
        DeviceInfo.setActivity(this);
        
        WZChannelUtils.setActivity(this);
        
        // WydExtenderBase.setActivity creates a Handler on the calling thread's Looper, so this
        // call must stay on the main thread, as it is here.
        WydExtenderBase.setActivity(this);
        
        WYDWebView.setActivity(this);
        WZLocation.setActivity(this);
        ExpansionFileHelper.setActivity(this);
        DeviceHelper.setActivity(this);
        
        try {
        	WydCommonUtil.init(this, this);
		} catch (InterruptedException e) {
			// If init is interrupted, the interrupt flag is restored and startup continues with
			// the remaining steps.
			Thread.currentThread().interrupt();
		}

        // Applied here and again on every focus gain, because the hidden bars can reappear while
        // the window is unfocused.
        fullscreen();
		
        // Delegates are notified last, after every helper above has been given the activity.
        WydDelegateManager.onCreate();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		WydDelegateManager.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WydDelegateManager.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		WydDelegateManager.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		WydDelegateManager.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		WydDelegateManager.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WydDelegateManager.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		WydDelegateManager.onFinish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The image cropper sees the result first; the same result is then passed to every
		// delegate.
		DeviceHelper.callImageCropperOnResult(requestCode, resultCode, data);
		WydDelegateManager.onActivityResult(requestCode, resultCode, data);
	}
	
	

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests 8 bits each for red, green, blue and alpha, no depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 8);
        
        // Without this, WydExtenderBase.runOnGLThread cannot queue runnables on this view's GL
        // thread.
        WydExtenderBase.setGLSurfaceView(glSurfaceView);
        
        return glSurfaceView;
    }
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if (hasFocus) {
    		fullscreen();
    	}
    }
    
    /**
     * setSystemUiVisibility replaces the decor view's whole visibility value, so any other flags
     * set earlier are cleared.
     */
    private void fullscreen() {
		/*
         * 参数含义:
         * SYSTEM_UI_FLAG_IMMERSIVE_STICKY
         * 沉浸模式，用户滑出系统栏后，系统栏会自动再次隐藏。
         * 
         * SYSTEM_UI_FLAG_HIDE_NAVIGATION
         * 隐藏导航条。
         * 
         * SYSTEM_UI_FLAG_FULLSCREEN
         * 隐藏状态栏，并且程序占用整个屏幕。
         * 
         */
    	getWindow().getDecorView().setSystemUiVisibility(
    			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY 
    			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
    			| View.SYSTEM_UI_FLAG_FULLSCREEN);

    }
	
}
