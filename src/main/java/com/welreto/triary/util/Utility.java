package com.welreto.triary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.util.Log;

import com.welreto.triary.property.PropertyDefine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Bitmap, avatar file and language helpers shared by the screens and managers.
 */
public class Utility {

    private static final String LOG_TAG = "Utility";

    /**
     * Returns the image scaled to exactly height x width pixels. Note the order: height first,
     * as SplashActivity passes TEXT_HEIGHT, TEXT_WIDTH.
     */
    public static Drawable resizeDrawable(Context context, Drawable image, int height, int width) {
        Bitmap bitmap;
        if (image instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) image).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            image.setBounds(0, 0, width, height);
            image.draw(canvas);
        }
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return new BitmapDrawable(context.getResources(), resized);
    }

    /**
     * The device language as a tag such as "en-US" or "zh-TW" (just "en" when the locale has no
     * country). Sent as the server's "language" and as the Places "language=" parameter.
     */
    public static String getCurrentLanguage(Context context) {
        Locale locale = Locale.getDefault();
        if (locale.getCountry().isEmpty()) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * A width x height thumbnail, centre-cropped, of the image file; null when it cannot be
     * decoded. The file is read subsampled so large photos are not decoded at full size.
     */
    public static Bitmap getphotoThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Downloads and decodes the image at url. Blocking; an empty url or any failure gives null.
     */
    public static Bitmap GetURLBitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20 * 1000);
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "GetURLBitmap: " + url + " " + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Writes the avatar as PNG to getAvatarPath. A null bitmap (no avatar downloaded) stores
     * nothing.
     */
    public static void storeAvatarImage(Bitmap avatar, Context context) {
        if (avatar == null) {
            return;
        }
        File file = new File(getAvatarPath(context));
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "storeAvatarImage: " + e.toString());
        }
    }

    /**
     * The same file as StatusCtl.getAvatarPhotoPath: <files dir>/photo/Avatar.png.
     */
    public static String getAvatarPath(Context context) {
        return context.getFilesDir().toString() + "/" + PropertyDefine.AVATAR_PHOTO_FOLDER + "/"
                + PropertyDefine.AVATAR_PHOTO_FILE;
    }

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap getBitmapFromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static void delAvatarImage(Context context) {
        File file = new File(getAvatarPath(context));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * PNG bytes of the bitmap in Base64 on one line (no line breaks), for the JSON "base64Img".
     */
    public static String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * JPEG bytes of the image file at COMPRESS_PICTURE_QUALITY, no larger than MAX_PICTURE_SIZE:
     * the file is read subsampled by the ratio of its size to the limit, and the picture is
     * halved again until the JPEG fits. Null when the file cannot be decoded.
     */
    public static byte[] imageFileCompressBitmap(Context context, String path) {
        long fileSize = new File(path).length();
        int sample = 1;
        while (fileSize / ((long) sample * sample) > PropertyDefine.MAX_PICTURE_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, PropertyDefine.COMPRESS_PICTURE_QUALITY, out);
        while (out.size() > PropertyDefine.MAX_PICTURE_SIZE && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            Bitmap smaller = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            bitmap.recycle();
            bitmap = smaller;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, PropertyDefine.COMPRESS_PICTURE_QUALITY, out);
        }
        bitmap.recycle();
        return out.toByteArray();
    }
}
