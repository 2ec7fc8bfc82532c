/*
 * takeSmallPicture asks the camera app for a picture and chooseSmallPicture asks the gallery, and
 * each request carries its own request code. onResult later matches that code and gets a Bitmap,
 * either from the camera's extra or by decoding the picked content URI. It passes the Bitmap to
 * savePicture, which crops, scales and writes it. Everything goes through the static m_activity,
 * so setActivity must run before any request or result.
 */
package wyd.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture with the camera or picks one from the album, crops it to a centred square,
 * scales it to SMALL_SIZE and saves it as a PNG in the game's document folder. The host routes
 * its activity results to onResult (through DeviceHelper.callImageCropperOnResult).
 */
public class ImageCropper {

    private static final String TAG = "ImageCropper";
    /**
     * Two distinct request codes let onResult tell the camera result from the album result among
     * all the results the host forwards.
     */
    private static final int REQUEST_CAMERA = 0x5301;
    private static final int REQUEST_ALBUM = 0x5302;
    /** Side of the saved picture in pixels. */
    public static final int SMALL_SIZE = 128;
    /** Saved under <files dir>/document, the folder WydCommonUtil.initWriteablePath makes. */
    public static final String PICTURE_NAME = "picture.png";

    /**
     * Shared by every instance; while it is null, any request or result throws a
     * NullPointerException.
     */
    private static Activity m_activity = null;

    private static final void printLog(String msg) {
        if (msg.length() > 0) {
            Log.i(TAG, msg);
        }
    }

    public static void setActivity(Activity activity) {
        m_activity = activity;
    }

    public void takeSmallPicture() {
        m_activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void chooseSmallPicture() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        m_activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    /**
     * Acts only on RESULT_OK for its own two request codes; anything else is ignored.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing intent ends here, so nothing is written and any earlier
        // picture file stays in place.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap picture = null;
        if (requestCode == REQUEST_CAMERA) {
            // The camera returns a small bitmap in the "data" extra.
            picture = (Bitmap) data.getParcelableExtra("data");
        } else if (requestCode == REQUEST_ALBUM && data.getData() != null) {
            try {
                // A picked image arrives as a content URI, so its bytes are read through the
                // content resolver and decoded; decodeStream returns null for data it cannot
                // decode, and the null skips the save below.
                InputStream in = m_activity.getContentResolver().openInputStream(data.getData());
                picture = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                printLog("open picture failed: " + e.getMessage());
            }
        }
        if (picture != null) {
            savePicture(picture);
        }
    }

    private void savePicture(Bitmap picture) {
        // Cuts the largest centred square: for a 640 by 480 picture, side is 480, the left offset
        // is (640 - 480) / 2 = 80 and the top offset is 0.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2,
                (picture.getHeight() - side) / 2, side, side);
        Bitmap small = Bitmap.createScaledBitmap(square, SMALL_SIZE, SMALL_SIZE, true);

        File dir = new File(m_activity.getFilesDir(), "document");
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, PICTURE_NAME));
            // PNG is lossless, so the quality argument of 100 has no effect; opening a
            // FileOutputStream on the same name overwrites the previous picture on every save.
            small.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            printLog("picture saved: " + dir.getPath() + "/" + PICTURE_NAME);
        } catch (IOException e) {
            printLog("save picture failed: " + e.getMessage());
        }
    }
}
