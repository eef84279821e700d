package com.cydara.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images shipped on the classpath beside the code that shows them.
 */
public class ViewHelper {

    /**
     * The image at the classpath location (relative to the anchor class's package unless it
     * starts with "/"), or null when there is none. With the density rule, the image (drawn for
     * a medium-density screen) is scaled to the screen's density.
     */
    public static BitmapDrawable getBitmapDrawable(String location, Class<?> anchor, Context context,
            boolean applyDensityRule) {
        // The stream is closed on every path. A location with no resource gives null rather than
        // throwing.
        try (InputStream in = anchor.getResourceAsStream(location)) {
            if (in == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (applyDensityRule) {
                // For example, at 320 dpi an image of 100 x 100 is decoded as 200 x 200, since the
                // source is taken to be 160 dpi.
                options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
                options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // Data that cannot be decoded gives a null bitmap, and so null.
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }
}
