/*
 * Print adapter that puts one picture on one PDF page. onLayout keeps the new attributes and
 * starts a PageLayoutTask with the layout callback. onWrite then reads those attributes and the
 * bitmap field, sizes the page in points, centres the picture at the asked scale and writes the
 * PDF to the print service's descriptor, so it depends on onLayout having run first.
 */
package com.cydara.mmi.launchapp.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The print adapter of a picture: the layout prepares the picture for the chosen attributes
 * (PageLayoutTask), and the write draws it on one page, scaled as asked (0 none, 1 fit, 2 fill).
 */
public final class PrintController extends PrintDocumentAdapter {
    final String documentName;
    final Bitmap pageAttributes;
    private final int scaleMode;
    PrintAttributes printAttributes;
    PageLayoutTask task;
    Bitmap bitmap;

    public PrintController(String documentName, Bitmap picture, int scaleMode) {
        this.documentName = documentName;
        this.pageAttributes = picture;
        this.scaleMode = scaleMode;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
            LayoutResultCallback callback, Bundle extras) {
        printAttributes = newAttributes;
        task = new PageLayoutTask(this, cancellationSignal, oldAttributes, newAttributes, callback);
        task.execute();
    }

    /** The layout was cancelled: its result is no longer waited for. */
    void cancelLayout() {
        task = null;
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
            WriteResultCallback callback) {
        PrintAttributes.MediaSize size = printAttributes.getMediaSize();
        // Mils are thousandths of an inch and a PDF point is 1/72 inch, so A4's 8268 by 11693 mils
        // gives 595 by 841 points after integer division.
        int width = size.getWidthMils() * 72 / 1000;
        int height = size.getHeightMils() * 72 / 1000;
        PdfDocument document = new PdfDocument();
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
        Canvas canvas = page.getCanvas();
        float scaleX = (float) width / bitmap.getWidth();
        float scaleY = (float) height / bitmap.getHeight();
        // Mode 0 keeps the picture's size, 2 fills the page and any other value fits it whole:
        // 1000x500 on 595x841 fits at 0.595, drawn 595x297.5.
        float scale = scaleMode == 0 ? 1f : scaleMode == 2 ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        float drawnWidth = bitmap.getWidth() * scale;
        float drawnHeight = bitmap.getHeight() * scale;
        // The rectangle centres the drawing; with fill the same picture is 1682x841 and starts at
        // x = -543.5, so the page edges cut it.
        RectF target = new RectF((width - drawnWidth) / 2, (height - drawnHeight) / 2, (width + drawnWidth) / 2,
                (height + drawnHeight) / 2);
        canvas.drawBitmap(bitmap, null, target, null);
        document.finishPage(page);
        try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            document.writeTo(out);
            // Reports the whole document whatever range was asked, as it has only one page.
            callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
        } finally {
            // The stream closes with the try, and the document is closed even when writing fails.
            document.close();
        }
    }
}
