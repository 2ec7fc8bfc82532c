/*
 * Static helpers that vibrate the device and start camera or photo-album picture capture through
 * one shared ImageCropper. setActivity must run first: it stores the Activity used to look up the
 * vibrator service and passes the same Activity to ImageCropper. The two picture methods hand
 * their ImageCropper call to WydExtenderBase.runOnMainThread instead of calling it directly.
 * callImageCropperOnResult forwards an activity result to the same cropper so it can finish the
 * request it started.
 */
package wyd.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import wyd.adapter.WydExtenderBase;
import wyd.android.ui.ImageCropper;

/*
 * 设备节奏类，主要负责设备震动等操作 
 */



public class DeviceHelper {
	private static Activity m_activity = null;
    private static ImageCropper m_sharedImageCropper = new ImageCropper();
	
	/**
	 * 设置上下文Activity
	 * 
	 * @param act
	 *            Android 上下文
	 */
	public static void setActivity(Activity act){
		m_activity = act;
        ImageCropper.setActivity( m_activity );
	}
	
	/**
	 * 振动 
	 * 
	 * @param milliseconds 振动毫秒数
	 */
	public static void vibrate(long milliseconds){
		// m_activity must already be set by setActivity, or this lookup throws
		// NullPointerException.
		Vibrator v = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliseconds);
	}

	/**
	 * 振动 
	 * 
	 * @param pattern 震动模式
	 * @param repeat 是否循环震动(true:循环)
	 */
	public static void vibrate(long[] pattern, boolean repeat){
		Vibrator v = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The second argument is the pattern index to loop back to, and -1 plays the pattern once.
		// With {0, 200, 100, 200} and repeat true, the device waits 0 ms, vibrates 200, pauses
		// 100, vibrates 200, then loops again from index 1.
		v.vibrate(pattern, repeat ? 1 : -1);
	}

    /**
     * 通过相机拍照
     */
    public static void takePictureByCamera()
    {
        if(m_sharedImageCropper != null) {
            WydExtenderBase.runOnMainThread( new Runnable(){
                public void run(){
                    m_sharedImageCropper.takeSmallPicture();
                }
            } );
        }
    }

    /**
     * 从本地相册中获取头像
     */
    public static void choosePictureFromPhotoAlbum()
    {
        if( m_sharedImageCropper != null ) {
            WydExtenderBase.runOnMainThread( new Runnable(){
                public void run(){
                    m_sharedImageCropper.chooseSmallPicture();
                }
            } );
        }
    }

    public static void callImageCropperOnResult(int requstCode, int resultCode, Intent data)
    {
        if(m_sharedImageCropper != null){
            m_sharedImageCropper.onResult( requstCode, resultCode, data );
        }
    }
}
