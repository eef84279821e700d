/*
 * Shrinks a picture to a size limit and, for monochrome printing, draws it in grey, giving a new
 * bitmap.
 */
package com.cydara.mmi.launchapp.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.print.PrintAttributes;

import java.io.FileNotFoundException;

/**
 * Prepares a picture for printing.
 */
final class ImagePrintHelper {

    /**
     * The picture no larger than maxSide on its longer side, in grey when the print is
     * monochrome.
     */
    static Bitmap renderBitmap(Bitmap source, PrintAttributes attributes, int maxSide) throws FileNotFoundException {
        // A missing picture comes back as a checked file error, which the caller must handle.
        if (source == null) {
            throw new FileNotFoundException("No picture to print");
        }
        // Capping the scale at 1 means small pictures are never enlarged: 4000x3000 with maxSide
        // 2000 gives 0.5, so 2000x1500.
        float scale = Math.min(1f, (float) maxSide / Math.max(source.getWidth(), source.getHeight()));
        // Each side keeps at least one pixel: 5000x1 at scale 0.2 would round its height to 0.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Null attributes mean colour; saturation 0 turns every pixel grey.
        if (attributes != null && attributes.getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME) {
            ColorMatrix grey = new ColorMatrix();
            grey.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(grey));
        }
        Canvas canvas = new Canvas(result);
        canvas.scale(scale, scale);
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }
}
