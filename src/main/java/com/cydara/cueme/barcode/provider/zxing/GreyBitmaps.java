/*
 * Turns a row-major luminance array of at least width*height bytes into an opaque greyscale ARGB
 * Bitmap.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.graphics.Bitmap;

/**
 * Greyscale pictures of luminance frames.
 */
final class GreyBitmaps {

    static Bitmap of(byte[] luminance, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = luminance[i] & 0xff;
            // Multiplying by 0x010101 copies the grey into red, green and blue, so 0x80 gives
            // 0xff808080.
            pixels[i] = 0xff000000 | (grey * 0x00010101);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
