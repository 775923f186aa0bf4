/*
 * Converts an Android bitmap into a one-bit, column-major byte buffer and wraps that buffer in
 * printer command byte sequences. Each constructor gets a bitmap and calls load, which sizes the
 * buffer through initData and sets bits for black pixels through setPixel. The createCommand
 * methods then read the shared width, height and data fields, so load must run first.
 */
package mibeto.alena;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitImage {
	static final String TAG = "BitImage";

	private Bitmap mBitmap;
	private byte[] mData;
	private int mWidth;
	private int mHeight;
	private int mPitch;

	public Bitmap getBitmap() {
		return mBitmap;
	}

	private void load(Bitmap bmp) {
		mBitmap = bmp;

		int w = bmp.getWidth();
		int h = bmp.getHeight();

		// Width is rounded up to whole 8-pixel units and capped at 255 units so it fits one header
		// byte. For example, a 100x50 bitmap gives 13 and 7 units, which is a 104x56 buffer.
		int bw = (w + 7) / 8;
		if (bw > 255)
			bw = 255;
		int bh = (h + 7) / 8;
		if (bh > 30)
			bh = 30;

		initData(bw * 8, bh * 8);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (bmp.getPixel(x, y) == Color.BLACK) {
					setPixel(x, y);
				}
			}
		}
	}

	private void initData(int w, int h) {
		mWidth = w;
		mHeight = h;
		mPitch = h / 8;
		mData = new byte[mPitch * w];
		Log.d(TAG,
				String.format("alloc %d, %d, %d, %d", mWidth, mHeight, mPitch,
						mData.length));
	}

	private void setPixel(int x, int y) {
		if (x >= mWidth || y >= mHeight)
			return;

		// Each byte holds 8 vertical pixels, with the top pixel in the high bit. For example, x=10
		// and y=13 with pitch 7 sets bit 0x04 of byte 71.
		int mask = 0x80 >> (y % 8);
		mData[mPitch * x + (y / 8)] |= mask;
	}

	public BitImage(Bitmap bmp) {
		super();
		load(bmp);
	}

	public BitImage(Context c, String name) throws IOException {
		super();
		Bitmap bmp;
		if (name.startsWith("/")) {
			bmp = BitmapFactory.decodeFile(name);
			load(bmp);
		} else {
			InputStream is = c.getAssets().open(name);
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			load(bmp);
		}
	}

	public byte[] createCommand_UploadNvLogo() throws IOException {

		byte[] CMD_UPLOAD_NV = { 0x1C, 0x71, 0x01, (byte) (mWidth / 8), 0x00,
				(byte) (mHeight / 8), 0x00 };

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(CMD_UPLOAD_NV);
		os.write(mData);
		return os.toByteArray();
	}

	public byte[] createCommand_PrintImage() throws IOException {

		byte[] CMD_UPLOAD_IMAGE = { 0x1D, 0x2A, (byte) (mWidth / 8),
				(byte) (mHeight / 8) };

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(CMD_UPLOAD_IMAGE);
		os.write(mData);
		
		// print the uploaded image
		byte[] CMD_ESC = { 0x1D, 0x2F, 0x00};
		os.write(CMD_ESC);
		
		return os.toByteArray();
	}

}
