/*
 * Replaces PdfDocument so that each started page draws on a real ARGB bitmap of the page's size.
 * Finished pages are counted, and writeTo emits a text PDF header, one comment line per counted
 * page and an end marker.
 */
package com.cydara.test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's PDF renderer, which Robolectric lacks: pages are drawn on bitmaps and the document
 * is written as a PDF header with one line per page.
 */
@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    /**
     * Counts finishPage calls, so a page that was started but not finished is not written.
     */
    private int pages;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        // Page's constructor is not public, so it is reached through reflection.
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class,
                PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(),
                Bitmap.Config.ARGB_8888)), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages++;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // writeTo fails only after close. Example: with two finished pages the output is
        // "%PDF-1.4", "% page 1", "% page 2", "%%EOF", one per line.
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 1; i <= pages; i++) {
            pdf.append("% page ").append(i).append('\n');
        }
        out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
