package com.cydara.cueme.barcode.provider.zxing;

/**
 * The luminance of an interleaved YUYV (yuv422i) preview frame: Y of pixel x is byte 2x of its
 * row; cropped to a rectangle.
 */
final class YuyvFrameSource extends YuvFrameSource {
    YuyvFrameSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        // A step of 2 skips the chroma byte after each Y. These frames are never mirrored.
        super(data, dataWidth, dataHeight, left, top, width, height, false, 2);
    }
}
