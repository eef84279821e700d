/*
 * Extends ZXing's LuminanceSource so a frame source can also be turned back into an Android
 * Bitmap.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public abstract class BitmapLuminanceSource extends LuminanceSource
{
	/**
	 * Should create the corresponding Bitmap 
	 * @return Bitmap
	 */
	public abstract Bitmap toBitmap();

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	BitmapLuminanceSource(final int width, final int height) 
	{
		super(width, height);
	} 
}
