/*
 * Checks DeviceHelper's picture capture and vibration under Robolectric. The camera and album
 * calls start an activity for result; the test answers through the shadow activity and expects a
 * square image of ImageCropper.SMALL_SIZE saved under files/document, while a cancelled result
 * saves nothing. Vibration calls are checked against the shadow vibrator.
 */
package wyd.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import com.privelix.tiantianqiangzhan.HelloLua;
import wyd.android.ui.ImageCropper;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    private HelloLua activity;
    private File picture;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HelloLua.class).setup().get();
        picture = new File(activity.getFilesDir(), "document/" + ImageCropper.PICTURE_NAME);
    }

    private ShadowActivity.IntentForResult startedForResult() {
        // Idles first so a start posted to the main looper is recorded before it is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void assertSmallSquarePicture() {
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        // A 160 by 120 camera bitmap and the close.png asset must both end up SMALL_SIZE on each
        // side.
        assertEquals(ImageCropper.SMALL_SIZE, saved.getWidth());
        assertEquals(ImageCropper.SMALL_SIZE, saved.getHeight());
    }

    @Test
    public void cameraOrAlbumPictureIsSavedAsASmallSquare() throws Exception {
        DeviceHelper.takePictureByCamera();
        ShadowActivity.IntentForResult camera = startedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        assertSmallSquarePicture();

        // Deleted between steps so each check sees a file written by that step alone.
        picture.delete();
        DeviceHelper.choosePictureFromPhotoAlbum();
        ShadowActivity.IntentForResult album = startedForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Gives the content resolver bytes for the picked URI; without this, opening it has
        // nothing to read.
        shadowOf(activity.getContentResolver()).registerInputStream(image, activity.getAssets().open("close.png"));
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertSmallSquarePicture();

        picture.delete();
        DeviceHelper.takePictureByCamera();
        shadowOf(activity).receiveResult(startedForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        // RESULT_CANCELED must save nothing, even though the result carries a bitmap.
        assertFalse(picture.exists());
    }

    @Test
    public void vibrateReachesTheVibrator() {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        DeviceHelper.vibrate(300);
        assertEquals(300, vibrator.getMilliseconds());

        long[] pattern = {0, 200, 100, 200};
        DeviceHelper.vibrate(pattern, true);
        assertArrayEquals(pattern, vibrator.getPattern());
        // Repeating maps to repeat index 1: after a 0 ms wait, 200 on, 100 off and 200 on, the
        // pattern loops back to the first 200 ms entry rather than the leading wait.
        assertEquals(1, vibrator.getRepeat());
    }
}
