/*
 * Gathers device and app identity at startup and exposes it through static getters, along with
 * helpers for storage paths, free space, opening URLs and exiting. init must run first. It stores
 * the Activity and Context that most other methods dereference and reads the package label and
 * version. It then builds a legacy ID from ANDROID_ID and the OS release, resolves a MAC-like
 * value persisted in document/gamedata.arc, and derives a 40-character device ID from both. It
 * also creates mainHandler, which ASynBrowUrl needs to hand URLs to the thread that called init.
 */
package wyd.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class WydCommonUtil {
	/**
	 * These stay empty strings until init fills them, and the getters return them directly.
	 */
	static String m_strDeviceIDOld = "";
	static String m_strDeviceID = "";
	static String m_strMacAddr = "";  
	static String m_strWriteablePath= "";
	static String m_strAppLabel = "";
	static String m_strVersion = "";
	static String m_strPackName = "";
	
	public static	String getUUID()
	{
		if (null != m_strDeviceID){
			return m_strDeviceID;
		}
		else {
			return "";
		}
	}
	public static String GetOldUDID(){
		if (null != m_strDeviceIDOld){
			return m_strDeviceIDOld;
		}
		else {
			return "";
		}
	}
	
	/**
	 * Returns whatever init stored last: the cached file content, the Wi-Fi MAC address or the
	 * Android ID.
	 */
	public static Object getMacAddr()
	{
		return m_strMacAddr;
	}
	
	/**
	 * 初始化WydCommonUtil
	 */
	public static void init(Context context, Activity activity) throws InterruptedException{		
    	// These are set first because initAppInfo, initWriteablePath and the handler below all
    	// read them.
    	ac = activity;		
    	ctx = context;
        m_strPackName = activity.getApplication().getPackageName();
        try {   
            // This version lookup is only logged; initAppInfo stores the version separately.
            PackageInfo pi=activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);   
            Log.d("appversion", pi.versionName );   
        } catch(NameNotFoundException e) {   
            Log.e("msg", e.getMessage());   
        }  
        
        initAppInfo();
        // Bound to the thread calling init, so its messages run there: code 11, sent by
        // ASynBrowUrl, opens the URL, and any other code shows msg.obj as a short toast.
        mainHandler = new Handler(){
    		
            public void handleMessage(Message msg) {    
                switch (msg.what) {
                case 11:
                {
                        BrowUrl((String)msg.obj);
                }
                    break;
                default:
                	{
    			        Toast.makeText(ac, (String)msg.obj, Toast.LENGTH_SHORT).show();
                	}
                    break;
                }    
            }

			
    	};
        // add for getDeviceID
        String strAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(null == strAndroidId){
        	// Fallback text used when ANDROID_ID is unavailable, so the IDs below are still built.
        	strAndroidId = "public-trial";
        }
        String  strversion = android.os.Build.VERSION.RELEASE;
        // With a 16-character Android ID and release "4.4", three copies of the pair give 57
        // characters, which the check below cuts to 40; the loop pads only shorter results.
        m_strDeviceIDOld = strAndroidId + strversion + strAndroidId + strversion + strAndroidId + strversion;
        while(m_strDeviceIDOld.length() < 40){
                m_strDeviceIDOld += (strAndroidId )+ (strversion);
        }
        if ((m_strDeviceIDOld .length()) > 40){
                m_strDeviceIDOld = m_strDeviceIDOld.substring(0, 40);
        }
        // add for getMacAddr
	    WifiManager wifiManager =(WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
	    int  itrycount=0;
	    // Retries the service lookup up to six more times, without delay.
	    while (itrycount<6 && null == wifiManager){
	    	itrycount++;
			wifiManager =(WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
	    }
	    // While Wi-Fi is still turning on, this blocks the calling thread and polls once a second
	    // for up to ten seconds before reading connection info.
	    if(null != wifiManager && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
	    {
	    	itrycount = 0;
	    	while(itrycount<10 && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING){
	    		itrycount ++;
	    		Thread.sleep(1000);
	    	}    	
	    }      
	    WifiInfo wifiInfo = null;  
	    if(null != wifiManager){
	    	wifiInfo = wifiManager.getConnectionInfo();  
		}
	    itrycount =0;
	    while(itrycount<6 && null == wifiInfo){
	    	itrycount ++;
			if(null != wifiManager){
		    	wifiInfo = wifiManager.getConnectionInfo();  
			}
		} 
        String strMacAddr = null;
        if(null != wifiInfo){
        	strMacAddr = wifiInfo.getMacAddress();
        }
        m_strMacAddr = strMacAddr;
                
		// add for generate deviceid
        WydCommonUtil.initWriteablePath();
        // gamedata.arc acts as a persistent cache. If it exists, its content replaces the live MAC
        // address so the ID stays the same across runs; otherwise the MAC, or the Android ID when
        // no MAC was found, is written to it.
        try {
                String strFile = m_strWriteablePath + "/document/gamedata.arc";
                File arc = new File(strFile);
                if (arc.exists()) {                             
                        FileInputStream fis = new FileInputStream(strFile);
                        byte[] buff = new byte[fis.available()];
                        fis.read(buff);
                        String str_param = EncodingUtils.getString(buff, "UTF-8");
                        fis.close();           
                                               
                        m_strMacAddr = str_param;
                        strMacAddr = m_strMacAddr;
                        
                        
                } else {
                        if ((null != strMacAddr)&&(!strMacAddr.equals(""))){
                        	try {
                        		   FileOutputStream fos = new FileOutputStream (strFile);                       		   
                                   fos.write(strMacAddr.getBytes("UTF-8"));  
                                   fos.close();     
                        	}
                        	catch (Exception e) {
                				
								e.printStackTrace();
								// If writing under the files directory fails, a second attempt
								// targets a fixed absolute path; a failure there falls through to
								// the outer catch.
								FileOutputStream fos = new FileOutputStream ("/data/document/gamedata.arc");                       		   
	                            fos.write(strMacAddr.getBytes("UTF-8"));  
	                            fos.close();                       		
								
							}

                        }
                        else{
                        	// 如果所有的方法都失败了，则把deviceID放入文档
                        	try {
                        		FileOutputStream fos = new FileOutputStream (strFile); 
                        		fos.write(strAndroidId.getBytes("UTF-8"));  
                        		fos.close();  
                        	}
                        	catch (Exception e) {
                        		e.printStackTrace();
                        	}
                            // The Android ID then stands in for the MAC value in the device ID.
                            strMacAddr = strAndroidId;
                        }
                       
                }

        } catch (Exception e) {
                e.printStackTrace();
        }
        
        // An exception above leaves strMacAddr holding the Wi-Fi value, so the device ID falls
        // back to it.
        m_strMacAddr = strMacAddr;
        // Alternates the Android ID and the MAC value three times, pads with further pairs while
        // shorter than 40, then cuts to exactly 40 characters.
        m_strDeviceID = strAndroidId+(m_strMacAddr);
        m_strDeviceID+=(strAndroidId);
        m_strDeviceID+=(m_strMacAddr);
        m_strDeviceID+=(strAndroidId);
        m_strDeviceID+=(m_strMacAddr);
                
        while(m_strDeviceID.length() < 40){
                m_strDeviceID += (strAndroidId )+ (m_strMacAddr);
        }
        if ((m_strDeviceID .length()) > 40){
                m_strDeviceID = m_strDeviceID.substring(0, 40);
        }
	}
	
	/**
	 * Needs mainHandler from init; the URL is opened later on that handler's thread rather than on
	 * the caller's.
	 */
	public static void ASynBrowUrl(String url)
	{		
		Log.e("JF", "ASynBrowUrl");
		
		Message msg = Message.obtain();
		msg.what = 11;
		msg.obj = url;
		mainHandler.sendMessage(msg);
		
	}
	
	public static Handler mainHandler;

	public static Activity ac =null;
	public static Context ctx = null;
	/**
	 * Fires an ACTION_VIEW intent through ac, so the system picks an app for the URI.
	 */
	public static void BrowUrl(String params)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(params)); 	
		ac.startActivity(intent);
	}
	
	static Object getDevice()
	{
		String device = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
	      
	    //window manager save screen size  
	    WindowManager manager=(WindowManager) ac.getSystemService(Context.WINDOW_SERVICE);  
	    // Pixel size of the default display in its current orientation.
	    int width=manager.getDefaultDisplay().getWidth();  
	    int height=manager.getDefaultDisplay().getHeight(); 
	    
		// Builds a query fragment with empty name and localizedModel, e.g.
		// "&name=&model=X&localizedModel=&systemName=Android&systemVersion=4.4&width=720&height=1280".
		String strBack = "";
		String strName = "&name=";
		strName += "&model=";
		strBack = strName + device;
		String strLocalizedModel  = "&localizedModel=";
		strBack = strBack + strLocalizedModel;
		String strSystemName  = "&systemName=Android";
		strBack += strSystemName;
		String strSystemVersion  = "&systemVersion=";
		strBack += strSystemVersion +version;
		String strWidth  = "&width="+width+"&height=";
		strBack +=strWidth + height; 		
		
		return strBack;
	}

	/**
	 * The app's private files directory; ctx must already be set by init.
	 */
	public static Object GetWriteablePath() {
		String strWriteablePath = ctx.getFilesDir().getPath();
		Log.d("writeablePath", strWriteablePath);
		return strWriteablePath;
	}

	public static boolean IsExistSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static Object GetExternalFilesRootDir() {
		// Returns a File when external storage is mounted and an empty String otherwise, so
		// callers must handle both types.
		return IsExistSDCard()?Environment.getExternalStorageDirectory():"";	
		
	}
	
	public static Object GetExternalFilesDir() {
		if (!IsExistSDCard()) {
			return "";
		} else {
			// App-specific directory on external storage, read only after the mount check.
			String strExtPath = ctx.getExternalFilesDir("").getPath();
			Log.d("writeablePath", strExtPath);
			return strExtPath;
		}
	}

	/**
	 * Must run before gamedata.arc is used, since it fills m_strWriteablePath and creates the
	 * document folder those paths rely on.
	 */
	public static void initWriteablePath()
	{
		m_strWriteablePath = (String)GetWriteablePath();
		// Create documeng folder
		File file = new File(m_strWriteablePath + "/document");  
		
		Log.d("initWriteablePath", file.getPath());
		
		if  (!file.exists())  
	   	{
			file.mkdirs();
	   	}
		
	}
	
	/**
	 * Runs from init after ac and m_strPackName are set; on a failed lookup, version and label
	 * keep their earlier values.
	 */
	private static void initAppInfo(){
	try {
		PackageManager pm = ac.getPackageManager();  
		// Looks up the running package. If that package is not found,
		// version and label stay empty.
		PackageInfo pinfo = pm.getPackageInfo(m_strPackName, PackageManager.GET_CONFIGURATIONS);  
		m_strVersion = pinfo.versionName;  
		ApplicationInfo appInfo = pm.getApplicationInfo(m_strPackName, PackageManager.GET_ACTIVITIES);
		m_strAppLabel = pm.getApplicationLabel(appInfo).toString();
	} catch (NameNotFoundException e) {
	}
	 
	}
	static  Object getAppLabel(){	
		return m_strAppLabel;
	}
	static  Object getAppVersion(){
		return m_strVersion;	
	}
	static Object getPackName(){
		return m_strPackName;
	}
	public static void deleteFile(String path)
	{
		 File file = new File(path);
		 file.delete();
	}
    public static long getFreeDiskSpace() {
        String status = Environment.getExternalStorageState();
        long freeSpace = 0;
        if( status.equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Converts bytes to whole megabytes: 262144 free blocks of 4096 bytes give 1073741824
            // bytes, which is 1024.
            freeSpace = availableBlocks*blockSize/1024/1024;
        }else{
            freeSpace = 0;
        }
        return freeSpace;
    }
    
	static void ExitGame()
	{
		// Ends the process with status 0 without finishing any activity.
		System.exit(0);
	}
}
