/*
 * Builds the expected path of the app's main expansion file and checks whether a file of the right
 * size is already there. getExpansionAPKFileName forms "main.<versionCode>.<package>.obb" from the
 * Activity stored by setActivity. generateSaveFileName prefixes it with the external storage root
 * plus /Android/obb/<package>. doesFileExist compares that file's length with an expected size.
 * With versionCode 12 and package p, the path ends in /Android/obb/p/main.12.p.obb.
 */
package wyd.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Random;
import java.util.regex.Pattern;

public class ExpansionFileHelper {
    public static final boolean LOGVV = false;

    public static final String EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;
    /**
     * Group 1 captures the quoted file name, so attachment; filename="a.obb" yields a.obb.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

    public static Random sRandom = new Random(SystemClock.uptimeMillis());

    /**
     * The Logging TAG for this application
     */
    public static final String TAG = "android_expansion";

    // Activity
    protected static Activity g_activity = null;

    private ExpansionFileHelper() {}

    /**
     * 设置上下文Activity
     * @param act Android 上下文
     */
    public static void setActivity(Activity act) {
        g_activity = act;
    }

    /**
     * 要检查的外部媒体
     *
     * @return 如果外部媒体挂载已返回True
     */
    public static boolean isExternalMediaMounted() {
        String state = Environment.getExternalStorageState();
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and so counts as not mounted here.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 生成文件名
     *
     * @return 文件名称
     */
    public static String getExpansionAPKFileName() {
		// An empty result means no Activity is set or the version lookup failed, and
		// generateSaveFileName checks for exactly that.
		String rs = "";
		if(g_activity == null){
			return rs;
		}
		int versionCode = 0;
		try {
			PackageManager manager = g_activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(g_activity.getApplication().getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error get version code failed", e);
			return rs;
		}

		rs = "main." + versionCode + "." + g_activity.getPackageName() + ".obb";
		return rs;
    }
    
    public static String generateSaveFileName()
    {
        String filename = getExpansionAPKFileName();
        if(filename.equals("")) {
            return "";
        }

        return getSaveFilePath(g_activity) + File.separator + filename;
    }

    public static String getSaveFilePath(Context context)
    {
        return Environment.getExternalStorageDirectory().toString() + EXP_PATH + context.getPackageName();
    }

    /**
     * Returns true only on an exact length match. A file of another size gives false and is
     * deleted when delete_exist_file is set, which lets the caller fetch a fresh copy.
     */
    public static boolean doesFileExist(long exfile_size,boolean delete_exist_file)
    {
        File fileForNewFile = new File(generateSaveFileName());
        if (fileForNewFile.exists()) {
            long fileSize = fileForNewFile.length();
            if (fileSize == exfile_size) {
                return true;
            } else {
                if (delete_exist_file) {
                    fileForNewFile.delete();
                }
                return false;
            }
        }
        return false;
    }
}
