package com.cydara.cueme.barcode.provider.zxing;

import android.graphics.Bitmap;

/**
 * The luminance of a YUV semi-planar preview frame (its Y plane), cropped to a rectangle and
 * mirrored when asked. Frames whose Y samples lie further apart (YUYV) give their step.
 */
class YuvFrameSource extends BitmapLuminanceSource {
    private final byte[] data;
    private final int dataWidth;
    private final int left;
    private final int top;
    private final boolean reverseHorizontal;
    private final int step;

    YuvFrameSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height,
            boolean reverseHorizontal) {
        this(data, dataWidth, dataHeight, left, top, width, height, reverseHorizontal, 1);
    }

    /** The Y sample of pixel n is byte step * n of the frame. */
    YuvFrameSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height,
            boolean reverseHorizontal, int step) {
        super(width, height);
        // The crop must lie inside the frame. A frame smaller than the crop is refused here rather
        // than failing later.
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.data = data;
        this.dataWidth = dataWidth;
        this.left = left;
        this.top = top;
        this.reverseHorizontal = reverseHorizontal;
        this.step = step;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        // The caller's row is reused when it is long enough. It may be longer than width, and only
        // the first width bytes are written.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // For example, with dataWidth 640, left 10 and top 20, row 0 starts at pixel 20 * 640 + 10
        // = 12810.
        int offset = (y + top) * dataWidth + left;
        for (int x = 0; x < width; x++) {
            // step scales the whole pixel index. With step 2, pixel 12810 is read from byte 25620.
            // When mirroring, the crop is read right to left.
            row[x] = data[step * (offset + (reverseHorizontal ? width - 1 - x : x))];
        }
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        byte[] matrix = new byte[width * getHeight()];
        // One row buffer serves every row, because getRow fills it and the content is copied out
        // at once.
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
