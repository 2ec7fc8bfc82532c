/*
 * Checks the device and channel helpers that read system state: DeviceInfo, MobileInfoUtil,
 * WydCommonUtil, WZChannelUtils and ExpansionFileHelper, each fed through Robolectric shadows of
 * telephony, connectivity, activity, storage and settings. Most calls are static and take no
 * context, so they rely on what starting HelloLua in setUp provides. One test reads a resource
 * through a context whose class comes from a custom class loader, to prove the content is read
 * whole even when the stream reports no bytes available.
 */
package wyd.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.privelix.tiantianqiangzhan.HelloLua;
import wyd.android.push.util.MobileInfoUtil;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilitiesTest {
    private HelloLua activity;
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HelloLua.class).setup().get();
        phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // A ready SIM is the baseline, because checkOperator gives SIM_OPERATOR_UNKNOWN when the
        // SIM is absent, whatever the operator code.
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /** A context whose class comes from a package whose resource streams report no bytes ready. */
    public static class PackagedContext extends ContextWrapper {
        public PackagedContext(Context base) {
            super(base);
        }
    }

    /**
     * Builds a PackagedContext whose class is defined by this loader, so code that reads resources
     * through the loader of the context's class gets the streams below.
     */
    private Context packagedContext() throws Exception {
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public int available() {
                        // With zero available bytes, a reader that sized its buffer by available()
                        // would get nothing; the full XML expected in the channel test shows
                        // getResFileContent reads to the end of the stream.
                        return 0;
                    }
                };
            }

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class goes to the parent, so Context and ContextWrapper stay the
                // test's own classes and the cast of the new instance succeeds.
                if (!name.equals(PackagedContext.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // The class bytes come from the parent's plain stream, not this loader's
                    // wrapped one.
                    byte[] code = getParent().getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // Constructed by reflection because this class is not the test's own PackagedContext; the
        // activity becomes its base context.
        return (Context) loader.loadClass(PackagedContext.class.getName())
                .getConstructor(Context.class).newInstance(activity);
    }

    private static void write(File file, byte[] data) throws Exception {
        // Creates missing folders, such as document or the obb path, before writing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    @Test
    public void deviceInfoDescribesSystemAppAndMemory() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 MiB, that is 536,870,912 bytes; getFreeMemory must return it exactly.
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        assertEquals(Build.PRODUCT, DeviceInfo.systemName());
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.systemVersion());
        assertEquals(Build.MODEL, DeviceInfo.name());
        assertEquals("1.0", DeviceInfo.appVersion());
        assertEquals(Locale.getDefault().getLanguage(), DeviceInfo.localeLanguageCode());
        // localeCurrencyCode returns the default locale's country code.
        assertEquals(Locale.getDefault().getCountry(), DeviceInfo.localeCurrencyCode());
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                DeviceInfo.deviceId());
        assertEquals(memory.availMem, DeviceInfo.getFreeMemory());
        // Total memory must exceed the free amount set above.
        assertTrue(DeviceInfo.getTotalMemory() > memory.availMem);
    }

    @Test
    public void mobileInfoReadsImeiAndNetworkState() {
        phone.setDeviceId("860000000000001");
        assertEquals("860000000000001", MobileInfoUtil.getIMEI(activity));
        assertTrue(MobileInfoUtil.getNetState(activity));
        // With no active network, getNetState reports false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(MobileInfoUtil.getNetState(activity));
    }

    @Test
    public void commonUtilKeepsItsMacAndServesPathsAndUrls() throws Exception {
        assertEquals("HelloLua", WydCommonUtil.getAppLabel());
        assertEquals("1.0", WydCommonUtil.getAppVersion());
        // The MAC saved in document/gamedata.arc must be what init picks up.
        write(new File(activity.getFilesDir(), "document/gamedata.arc"), "02:00:00:00:00:42".getBytes("UTF-8"));
        String androidId = "9774d56d682e549c";
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Both arguments are the activity.
        WydCommonUtil.init(activity, activity);
        assertEquals("02:00:00:00:00:42", WydCommonUtil.getMacAddr());
        // The UUID is android id, MAC and android id again, cut to 40 characters: 16 + 17 + 16 =
        // 49, so it keeps the id, the MAC and the first 7 characters of the id.
        assertEquals((androidId + "02:00:00:00:00:42" + androidId).substring(0, 40), WydCommonUtil.getUUID());
        assertEquals(40, WydCommonUtil.GetOldUDID().length());

        assertEquals(activity.getFilesDir().getPath(), WydCommonUtil.GetWriteablePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(WydCommonUtil.IsExistSDCard());
        // With removed storage the external directory is an empty string and free space is 0.
        assertEquals("", WydCommonUtil.GetExternalFilesDir());
        assertEquals(0, WydCommonUtil.getFreeDiskSpace());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(WydCommonUtil.IsExistSDCard());
        assertEquals(Environment.getExternalStorageDirectory(), WydCommonUtil.GetExternalFilesRootDir());
        assertEquals(activity.getExternalFilesDir("").getPath(), WydCommonUtil.GetExternalFilesDir());

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // name and localizedModel come back empty, systemName is always Android, and width and
        // height are the default display's.
        assertEquals("&name=&model=" + Build.MODEL + "&localizedModel=&systemName=Android&systemVersion="
                + Build.VERSION.RELEASE + "&width=" + width + "&height=" + height, WydCommonUtil.getDevice());

        WydCommonUtil.ASynBrowUrl("http://example.com/forum");
        // Idles so a browser start posted to the main looper is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/forum", intent.getDataString());
    }

    @Test
    public void channelUtilsReadSimAndMapOperators() throws Exception {
        phone.setLine1Number("13800000000");
        phone.setNetworkOperator("46000");
        phone.setSimSerialNumber("89860000000000000000");
        phone.setSubscriberId("460000000000000");
        assertEquals("13800000000", WZChannelUtils.getLine1Number());
        assertEquals("46000", WZChannelUtils.getNetworkOperator());
        assertEquals("89860000000000000000", WZChannelUtils.getSimSerialNumber());
        assertEquals("460000000000000", WZChannelUtils.getSubscriberId());
        assertEquals(TelephonyManager.SIM_STATE_READY, WZChannelUtils.getSimState());
        // The channel matches the one inside mmiap.xml, whose content is checked next.
        assertEquals("0000000000", WZChannelUtils.getMMIapChannel());
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><channel>0000000000</channel>",
                WZChannelUtils.getResFileContent("mmiap.xml", packagedContext()));
        WZChannelUtils.setOperator(WZChannelUtils.SIM_OPERATOR_UNICOM);
        assertEquals(WZChannelUtils.SIM_OPERATOR_UNICOM, WZChannelUtils.getOperator());

        // Each network code maps to an operator number; a code outside the listed groups gives 0.
        String[][] operators = {
            {"46000", "2"}, {"46002", "2"}, {"46007", "2"}, {"46001", "3"}, {"46006", "3"},
            {"46003", "1"}, {"46005", "1"}, {"46004", "0"}, {"31026", "0"}};
        for (String[] operator : operators) {
            phone.setSimOperator(operator[0]);
            // The message is the code itself, so a failure names which one mapped wrongly.
            assertEquals(operator[0], Integer.parseInt(operator[1]), WZChannelUtils.checkOperator());
        }
        phone.setSimOperator("46000");
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // An absent SIM gives SIM_OPERATOR_UNKNOWN even with a code that maps to a number above.
        assertEquals(WZChannelUtils.SIM_OPERATOR_UNKNOWN, WZChannelUtils.checkOperator());
    }

    @Test
    public void smsNeedsAKnownCarrierOutsideAirplaneMode() {
        phone.setSimOperator("46000");
        assertFalse(WZChannelUtils.isAirplaneMode());
        assertTrue(WZChannelUtils.isCanSendSMS());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertTrue(WZChannelUtils.isAirplaneMode());
        // Airplane mode alone stops SMS sending while the carrier stays known.
        assertFalse(WZChannelUtils.isCanSendSMS());
    }

    @Test
    public void expansionFileIsFoundOnlyAtItsExactSize() throws Exception {
        // The name is main, the version, then the package, with the obb extension.
        assertEquals("main.1.com.privelix.tiantianqiangzhan.obb", ExpansionFileHelper.getExpansionAPKFileName());
        File obb = new File(ExpansionFileHelper.generateSaveFileName());
        // The file lives under the external storage's Android/obb folder for the package.
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.privelix.tiantianqiangzhan/main.1.com.privelix.tiantianqiangzhan.obb"), obb);
        assertFalse(ExpansionFileHelper.doesFileExist(4, true));

        write(obb, new byte[] {1, 2, 3, 4});
        assertTrue(ExpansionFileHelper.doesFileExist(4, true));
        // A size mismatch with false leaves the file in place; with true, the next call deletes
        // it.
        assertFalse(ExpansionFileHelper.doesFileExist(8, false));
        assertTrue(obb.exists());
        assertFalse(ExpansionFileHelper.doesFileExist(8, true));
        assertFalse(obb.exists());
    }
}
