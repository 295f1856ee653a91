package com.galritro.doznut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image files for upload: copies into the cache folder, the camera photo scaled down, and bitmaps
 * saved as JPEG.
 */
public class ClsImageUtil {
    /** The longer side of a camera photo is scaled down to at most this many pixels. */
    private static final int MAX_SIZE = 1280;

    private Context imageCon;

    public ClsImageUtil(Context context) {
        imageCon = context;
    }

    /** Returns the path of a copy of the image in folder, or "" when it can't be copied. */
    public String copyImg(String path, String folder) {
        File src = new File(path);
        File dst = new File(folder, "up_" + System.currentTimeMillis() + "_" + src.getName());
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return dst.getAbsolutePath();
    }

    /** The photo behind uri, halved until its longer side is at most MAX_SIZE; null if unreadable. */
    public Bitmap resizeImg(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = imageCon.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = imageCon.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Saves bitmap as a JPEG in folder and returns its path, or "" when it can't be written. */
    public String saveBitmapToImg(Bitmap bitmap, String folder) {
        File file = new File(folder, "dn_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return file.getAbsolutePath();
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
