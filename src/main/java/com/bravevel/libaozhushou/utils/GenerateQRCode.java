/*
 * Encodes the text as a QR code of w by h pixels with ZXing and puts the result into the target
 * ImageView.
 */
package com.bravevel.libaozhushou.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws a QR code of a text into an ImageView.
 */
public class GenerateQRCode {

	public static void createImage(String content, ImageView target, int w, int h) {
		// Any exception, for example from encoding, is caught, and the target keeps its old image.
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h);
			// One int per pixel, row by row: pixel (x, y) is at index y * w + x.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			target.setImageBitmap(bitmap);
		} catch (Exception e) {
		}
	}
}
