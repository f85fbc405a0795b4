/*
 * Handles one photo file through a fixed order of calls. createImageFile makes a temp file in the
 * app's pictures folder. resizeImg reads the EXIF orientation, downsamples the image by a power of
 * two, and writes it as a quality-40 JPEG to a "resized_" file that replaces the original.
 * rotateAndEncodeImage then decodes that file, turns it by the saved orientation, and returns it
 * as Base64 PNG. The img and orientation fields carry state from one step to the next.
 */
package com.welvomex.ichecker.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

	/**
	 * Used as the temp-file prefix, so the real name becomes this prefix, some generated digits,
	 * and ".jpg".
	 */
	private String fileName = "image.png";
	private File img = null;
	private Context context;
	private int orientation;

	public ImageHelper(Context context) {
		this.context = context;
	}

	public ImageHelper setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public File getImage() {
		return img;
	}

	public File createImageFile() throws IOException {

		File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		img = File.createTempFile(fileName, ".jpg", storageDir);
		// The generated name is kept so that the resized copy is named "resized_" plus this name.
		fileName = img.getName();
		return img;
	}

	public void resizeImg(int width) {
		if (img == null) return;

		// Orientation is read here because the original file is deleted further down.
		orientation = getPhotoRotation();

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(img.getAbsolutePath(), options);

		// For example, a 4000 px wide image with width 800: half is 2000, and the loop goes 1, 2,
		// 4, stopping at 4 because 2000/4 = 500 is below 800. The decode is then about 1000 px
		// wide.
		options.inSampleSize = calculateInSampleSize(options, width);
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), options);

		// If decoding fails, the original file is left as it is.
		if (bitmap == null) return;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

		img.delete();

		// From here on img refers to the resized file, so getImage, rotateAndEncodeImage and
		// deleteImage all work on it.
		img = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+File.separator + "resized_" + fileName);

		FileOutputStream fo = null;
		try {
			img.createNewFile();
			fo = new FileOutputStream(img);
			fo.write(bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException ignored) {}
			}
		}

	}

	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth) {
		// Raw width of image
		final int width = options.outWidth;
		// Stays at 1 when the width is already at or below reqWidth, so the image is never
		// upscaled.
		int inSampleSize = 1;

		if (width > reqWidth) {

			final int halfWidth = width / 2;

			// Largest power of two that keeps half the width at or above the requested width
			while ((halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}


	private int getPhotoRotation() {
		ExifInterface exif;
		try {
			exif = new ExifInterface(img.getPath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

		} catch (IOException e) {
			e.printStackTrace();
			// Matches no rotation case, so the image stays as it is.
			orientation = ExifInterface.ORIENTATION_UNDEFINED;
		}

		return orientation;
	}

	/**
	 * orientation is set only by resizeImg. If that hasn't run, the field is 0, which equals
	 * ORIENTATION_UNDEFINED, and no rotation is applied.
	 */
	public String rotateAndEncodeImage() {
		Bitmap bitmap = BitmapFactory.decodeFile(img.getPath());
		if (bitmap == null) return "";
		// Any other value, mirrored orientations included, leaves the bitmap as it is.
		switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = ImageHelper.rotateImage(bitmap, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = ImageHelper.rotateImage(bitmap, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = ImageHelper.rotateImage(bitmap, 270);
				break;
		}

		return encodeImage(bitmap);

	}

	public void deleteImage() {
		if (img == null) return;
		if (!img.exists()) return;
		img.delete();
	}

	private static String encodeImage(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect. Base64.DEFAULT adds line breaks
		// to the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		byte[] b = bytes.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}
}
