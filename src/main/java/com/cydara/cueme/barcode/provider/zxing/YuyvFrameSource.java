package com.cydara.cueme.barcode.provider.zxing;

import android.graphics.Bitmap;

/**
 * The luminance of an interleaved YUYV (yuv422i) preview frame: Y of pixel x is byte 2x of its
 * row; cropped to a rectangle.
 */
final class YuyvFrameSource extends BitmapLuminanceSource {
    private final byte[] data;
    private final int dataWidth;
    private final int left;
    private final int top;

    YuyvFrameSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.data = data;
        this.dataWidth = dataWidth;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        int offset = (y + top) * dataWidth + left;
        for (int x = 0; x < width; x++) {
            row[x] = data[2 * (offset + x)];
        }
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        byte[] matrix = new byte[width * getHeight()];
        byte[] row = new byte[width];
        for (int y = 0; y < getHeight(); y++) {
            System.arraycopy(getRow(y, row), 0, matrix, y * width, width);
        }
        return matrix;
    }

    @Override
    public Bitmap toBitmap() {
        return GreyBitmaps.of(getMatrix(), getWidth(), getHeight());
    }
}
