package com.vellelio.scrapital.utilidades;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Shrinks a picture to fit a box before it is uploaded.
 */
public final class BitmapScaler {

    /** FIT keeps the aspect ratio inside the box. */
    public enum ScaleMode {
        FIT
    }

    private BitmapScaler() {
    }

    /** Decodes the file sub-sampled by the largest power of two that keeps it at least the box's size. */
    public static Bitmap decodeFile(String path, int width, int height, ScaleMode mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, ScaleMode mode) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
