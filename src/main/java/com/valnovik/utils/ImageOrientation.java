package com.valnovik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageOrientation {

    private final static String TAG = "BITMAP_SCALED";

    public static android.graphics.Bitmap getBitmap(android.graphics.Bitmap bitmap, String path) {

        Matrix matrix = new Matrix();

        matrix.postRotate(getImageOrientation(path));

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    }

    /**
     * Returns the clockwise rotation in degrees from EXIF data. Flipped or unknown orientations,
     * and any read failure, give 0.
     */
    public static int getImageOrientation(String filePath) {

        int imageOrientation = 0;

        try {
            File file = new File(filePath);

            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch(orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    imageOrientation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    imageOrientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    imageOrientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imageOrientation = 270;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageOrientation;

    }

    /**
     * This method is responsible for solving the out of memory issue for images.
     * It scales the image using BitmapFactory.Options class and sample size. The
     * lesser the sample the higher will be image quality (obviously)
     *
     * @param filePath     Path of the image file
     * @param mContext     Context used to open the file
     */

    public static Bitmap getBitmap(String filePath, Context mContext) {

        // scaleFactor becomes the smallest integer whose square brings the pixel count to at
        // most 100000. For 4000x3000 (12,000,000 pixels) it is 11, since 12,000,000 / 121 ≈
        // 99,174.
        int scaleFactor = 1;

        Bitmap bitmap;

        Uri uriFile = Uri.fromFile(new File(filePath));

        BitmapFactory.Options options = null;


        try {


            InputStream is = mContext.getContentResolver().openInputStream(uriFile);

            // decode image size
            options = new BitmapFactory.Options();
            // Reads only the image size without allocating pixels. The stream is consumed by this,
            // so it is reopened below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();


            // increase the scale until the scaled pixel count is at most 100000
            while (true) {

                if ((options.outWidth * options.outHeight * (1 / Math.pow(scaleFactor, 2))) > 100000) {
                    scaleFactor++;
                } else {
                    break;
                }

            }

            Log.d(TAG, "scale = " + scaleFactor + ", orig-width: " + options.outWidth + "  orig-height: " + options.outHeight);

            is = mContext.getContentResolver().openInputStream(uriFile);
            if (scaleFactor <= 1) {
                bitmap = BitmapFactory.decodeStream(is);
            } else {
                options = new BitmapFactory.Options();
                // Uses one step less than scaleFactor, and the decoder rounds the value down to
                // a power of two, for example 10 to 8, giving 500x375. The decoded image therefore
                // always stays above 100000 pixels, and the exact scaling below only shrinks it.
                options.inSampleSize = scaleFactor - 1;
                Bitmap sampled = BitmapFactory.decodeStream(is, null, options);

                //get dimensions
                int h = sampled.getHeight();
                int w = sampled.getWidth();
                Log.d(TAG, "1th scale operation dimenions - width: " + w + ",height: " + h);
                int targetHeight, max = 100000;
                double ratio;
                // Keeps the aspect ratio with width times height near 100000. For 500x375, the
                // height is sqrt(75000) ≈ 273.9, which becomes 273, and the width is 500 × 0.730 ≈
                // 365.
                double scaledHeight = Math.sqrt(max / ((double) w / h));
                targetHeight = (int) scaledHeight;
                ratio = scaledHeight / h;
                int targetWidth = (int) (w * ratio);

                Matrix matrix = new Matrix();

                // The rotation is applied after scaling, so it works on the small bitmap.
                matrix.postRotate(getImageOrientation(filePath));

                Bitmap scaled = Bitmap.createScaledBitmap(sampled, targetWidth, targetHeight, true);

                bitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);

                sampled.recycle();

                System.gc();
            }

            is.close();

            Log.d(TAG,  "bitmap size - width: " +bitmap.getWidth() + ", height: " + bitmap.getHeight());

            return bitmap;

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(),e);
        }
        return null;
    }
}
