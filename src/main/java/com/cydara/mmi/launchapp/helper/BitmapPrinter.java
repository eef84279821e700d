/*
 * Collects print settings and sends a picture to the system print service as one job. The setters
 * must run before printBitmap, which reads the fields once to build the print attributes and hands
 * the picture and scale mode to PrintController.
 */
package com.cydara.mmi.launchapp.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintManager;

import com.cydara.mmi.launchapp.print.PrintController;

/**
 * Prints a picture as a one-page document: scaled not at all (0), to fit the page (1) or to fill
 * it (2), in colour (2) or monochrome (1), in portrait (2) or landscape (1).
 */
public class BitmapPrinter {
    public static final int SCALE_MODE_FIT = 1;
    public static final int COLOR_MODE_MONOCHROME = 1;
    public static final int ORIENTATION_PORTRAIT = 2;

    private final Activity activity;
    /**
     * Defaults: fit to page, colour (any value but 1) and landscape (any value but 2).
     */
    private int scaleMode = SCALE_MODE_FIT;
    private int colorMode = 2;
    private int orientation = 1;

    public BitmapPrinter(Activity activity) {
        this.activity = activity;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void printBitmap(String jobName, Bitmap bitmap) {
        // Only ORIENTATION_PORTRAIT picks portrait and only COLOR_MODE_MONOCHROME picks
        // monochrome, so a value such as 0 or 3 gives landscape in colour.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(orientation == ORIENTATION_PORTRAIT ? PrintAttributes.MediaSize.UNKNOWN_PORTRAIT
                        : PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE)
                .setColorMode(colorMode == COLOR_MODE_MONOCHROME ? PrintAttributes.COLOR_MODE_MONOCHROME
                        : PrintAttributes.COLOR_MODE_COLOR)
                .build();
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // The job name also becomes the adapter's document name.
        printManager.print(jobName, new PrintController(jobName, bitmap, scaleMode), attributes);
    }
}
