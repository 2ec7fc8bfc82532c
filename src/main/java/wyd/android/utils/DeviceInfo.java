/*
 * Reports device, build, locale, identifier and memory figures through static getters. Most values
 * come straight from android.os.Build or the default Locale. The app version, ANDROID_ID and free
 * memory need the Activity stored by setActivity, and total memory is parsed from the first line
 * of /proc/meminfo. appVersion falls back to "0.0" when no Activity is set or the package lookup
 * fails, and appBuildVersion returns that same versionName.
 */
package wyd.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/*
 * 设备信息类 
 */

public class DeviceInfo {
    private static Activity m_activity = null;
	
	/**
	 * 设置上下文Activity
	 * 
	 * @param act Android 上下文
	 */
    public static void setActivity(Activity act)
    {
        m_activity = act;
    }
	
	/**
	 * 获取操作系统名称 
	 * 
	 * @return 产品名称
	 */
	public static String systemName(){
		return android.os.Build.PRODUCT;
	}
	
	/**
	 * 操作系统版本号 
	 * 
	 * @return 操作系统版本号
	 */
	public static String systemVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * 设备型号 
	 * 
	 * @return 型号字符串
	 */
	public static String name(){
		return android.os.Build.MODEL;
	}
	
	/**
	 * 程序显示版本号 
	 * 
	 * @return 显示版本号
	 */
	public static String appVersion(){
		String version = "0.0";
		if(m_activity != null)
		{
            PackageManager manager = m_activity.getPackageManager();
            // 得到当前应用的版本名称
            try {
                System.out.printf("m_activity.getPackageName=%s \n",m_activity.getPackageName());
                PackageInfo info = manager.getPackageInfo(m_activity.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
		}
		return version;
	}
	
	/**
	 * 国家代码 
	 * 
	 * @return 国家代码字符串
	 */
	public static String localeCurrencyCode(){
		// Returns the country, not a currency: for a default locale of en_US the result is US.
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * 国家语言代码.
	 * 
	 * @return 国家语言代码
	 */
	public static String localeLanguageCode(){
		//获取系统language
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * 应用程序编译版本 
	 * 
	 * @return 编译版本号
	 */
	public static String appBuildVersion(){
		return appVersion();
	}
	
	/**
	 * 硬件识别.
	 * 
	 * @return ANDROID_ID
	 */
	public static String deviceId(){
		// Requires setActivity first, since the content resolver comes from m_activity.
		return Settings.Secure.getString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * 获得系统可用RAM 
	 * 
	 * @return RAM
	 */
	public static long getFreeMemory() {
        ActivityManager manager = (ActivityManager)m_activity.getSystemService(Context.ACTIVITY_SERVICE); 
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo(); 
        manager.getMemoryInfo(info); 
        // availMem is in bytes, the same unit getTotalMemory returns.
        return info.availMem;
    }
	
	/**
	 * 获得系统总的RAM 
	 * 
	 * @return 总的RAM
	 */
	public static long getTotalMemory() { 
	    String filePath = "/proc/meminfo"; 
	    String firstLine = null; 
	    int totalRAM = 0; 
	    BufferedReader bufferedReader = null; 
	    try{ 
	        FileReader fileReader = new FileReader(filePath); 
	        bufferedReader = new BufferedReader(fileReader, 8); 
	        firstLine = bufferedReader.readLine(); 
	    } catch (FileNotFoundException fe){ 
	        fe.printStackTrace(); 
	    } catch (IOException e) { 
	        e.printStackTrace(); 
	    } finally { 
	        if (bufferedReader != null) { 
	            try { 
	                bufferedReader.close(); 
	            } catch (IOException e) { 
	                e.printStackTrace(); 
	            } 
	        } 
	    } 
	
	    //firstLine是这个东西：MemTotal:      513252 kB 
	    firstLine = firstLine.substring(firstLine.indexOf(':') + 1, firstLine.indexOf('k')); 
	    // For the line "MemTotal:      513252 kB" the slice between ':' and 'k' is "      513252
	    // ", which trims to 513252.
	    totalRAM = Integer.parseInt(firstLine.trim()); 
	    
	    // The cast to long comes before the multiply, so kB become bytes without int overflow:
	    // 513252 * 1024 = 525570048, while 4194304 kB times 1024 would already exceed int range.
	    return ((long)totalRAM) * 1024; 
	}
}
