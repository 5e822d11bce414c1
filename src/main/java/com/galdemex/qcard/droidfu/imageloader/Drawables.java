/*
 * Static bitmap helpers: decoding from bytes, resources and files with downsampling, PNG encoding,
 * watermark overlay, grayscale, rounded corners, scaling and rotation. bytes2Bitmap and
 * getBitmapResource catch OutOfMemoryError, log it through ELog.d and return null; the other
 * decoders let such errors propagate.
 */
package com.galdemex.qcard.droidfu.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;

public final class Drawables {

  public static final Bitmap bytes2Bitmap(byte[] bis) {
	    Bitmap bitMap = null;
	    try {
	    	BitmapFactory.Options opt = new BitmapFactory.Options();
	    	// Gives the decoder a 16 KB scratch buffer.
	    	opt.inTempStorage = new byte[16384];
	        bitMap=BitmapFactory.decodeByteArray(bis, 0, bis.length, opt);
	    }catch(OutOfMemoryError e) {
	         ELog.d("failed to allocate memory for bitmap "+e);
	    }
	    return bitMap;
  }
  
  public static final byte[] bitMap2Bytes(Bitmap bitMap
	   ) {
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  // PNG is lossless, so the quality value 100 has no effect on the output.
	  bitMap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	  return baos.toByteArray();
  }
  
  public static final  Bitmap getBitmapResource(Context c, int res) {
	    Bitmap bitMap = null;
	    try {
	    	bitMap =  BitmapFactory.decodeResource(c.getResources(), res);
	    } catch(OutOfMemoryError e) {
	         ELog.d("failed to allocate memory for res "+e);
	    }
	    return bitMap;
  }
  
  	/**
	 * 压缩上传的图片
	 * @param mPath
	 * @return
	 */
	public static Bitmap imagesZoom(String mPath){
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // Sample size 4 decodes a quarter of the width and height, about 1/16 of the pixels; e.g.
	    // 2000x1600 becomes 500x400.
	    options.inSampleSize = 4;  
	    
		return BitmapFactory.decodeFile(mPath, options);
		
	}
	
	// 图片叠加
	public static Bitmap combineBitmap(Bitmap bmpOriginal, Bitmap waterMark) {
		Bitmap newb = null;
		// A null original returns null; when the original is present waterMark must be non-null.
		if (bmpOriginal == null) {
		} else {
			int w = bmpOriginal.getWidth();
			int h = bmpOriginal.getHeight();
			int ww = waterMark.getWidth();
			int wh = waterMark.getHeight();
			
			newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//创建一个新的和SRC长度宽度一样的位图 
			// The result matches the original's size and the watermark sits 5 pixels in from the
			// bottom-right, e.g. a 100x100 original with a 20x10 mark places it at (75, 85).
			Canvas cv = new Canvas(newb);
			cv.drawBitmap(bmpOriginal, 0, 0, null);//在 0，0坐标开始画入原图片 
			
			//在原图片的右下角画入水印 
			cv.drawBitmap(waterMark, w-ww-5,h-wh-5, null); 
			// Restoring right after saving leaves the canvas state as it was.
			cv.save(Canvas.ALL_SAVE_FLAG);//保存 
			cv.restore();//恢复 
		}
		return newb;
	}
	
	/**
	 * 得到变为灰色的图片
	 * */
	public static Bitmap getGrayBitmap(Bitmap bmpOriginal) {

		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();
		
		// RGB_565 has no alpha channel, so the grayscale result is always opaque.
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		
		Canvas c =  new Canvas(bmpGrayscale);
		Paint mPaint = new Paint();
				
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps every pixel to its luminance, giving gray while keeping brightness.
		cm.setSaturation(0);
		mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(bmpOriginal, 0, 0, mPaint);
		return bmpGrayscale;
	}
	
	/** 圆角bitmapdrawable */
	public static BitmapDrawable getCornersBitmapDrawable(
			BitmapDrawable bitmapDrawable,
			int radius) {
		// Unwraps the drawable's bitmap, rounds it through getCornersBitmap and wraps the result
		// in a new drawable.
		Bitmap bmpOriginal = bitmapDrawable.getBitmap();
		return new BitmapDrawable(getCornersBitmap(bmpOriginal, radius));
	}
		
	/** 圆角图片 bitmap */
	public static Bitmap getCornersBitmap(Bitmap bmpOriginal, int pixels) {
		Bitmap output = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bmpOriginal.getWidth(), bmpOriginal
				.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		// Starts from a fully transparent canvas so the cut-away corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// pixels is used as both the x and y corner radius.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the rounded mask was drawn, so the mask colour
		// never shows and the corners outside it become transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmpOriginal, rect, rect, paint);

		return output;
	}
	
	/**
	 * 缩小图片
	 * @param bmpOriginal
	 * @param destWidth
	 * @param destHeigth
	 * @return
	 */
	public static Bitmap getLessenBitmap (Bitmap bmpOriginal, int destWidth, int destHeigth) {
	    int width = bmpOriginal.getWidth();
	    int height = bmpOriginal.getHeight();
	    // The x and y factors are independent, so aspect ratio is not kept; e.g. 400x200 to
	    // 100x100 gives factors 0.25 and 0.5.
	    float sw = (float)destWidth / width;
	    float sh = (float)destHeigth / height;
	    Matrix matrix = new Matrix();  
	    matrix.postScale(sw, sh); 
	    // filter true smooths the scaled pixels instead of picking nearest neighbours.
	    Bitmap resizeBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0, width, height, matrix, true);
		return resizeBitmap;
	}
	
	
	/**
	 * 缩放到300x300并旋转图片
	 * @param bmpOriginal
	 * @param rotate
	 * @return
	 */
	public static Bitmap getZoomRotateBitmap (Bitmap bmpOriginal, int rotate) {
	    int width = bmpOriginal.getWidth();
	    int height = bmpOriginal.getHeight();
	    
	    int newWidth =300;
	    int newheight =300;
	    // Scales to 300x300 first, then rotates, so the output is the rotated square's bounding
	    // box; e.g. 45 degrees gives about 424 pixels per side, while 90 keeps 300x300.
	    float sw = (float)newWidth / width;
	    float sh = (float)newheight / height;
	    Matrix matrix = new Matrix();  
	    matrix.postScale(sw, sh); 
	    matrix.postRotate(rotate);
	    Bitmap resizeBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0, width, height, matrix, true);
		return resizeBitmap;
	}
	
	/**
	 * 旋转图片
	 * @param mBitmap
	 * @param isLeft
	 * @return
	 */
	private static Bitmap rotation(Bitmap mBitmap, boolean isLeft) {
		// The 1x1 scale leaves the matrix as identity; left turns -90 degrees, otherwise +90,
		// swapping width and height.
		Matrix mMatrix = new Matrix();
		mMatrix.postScale(1F, 1F);
		if (isLeft) {
			mMatrix.postRotate(-90F);
		} else {
			mMatrix.postRotate(90F);
		}
		return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap
				.getHeight(), mMatrix, true);

	}
	
	/**
	 * 压缩图片
	 * @param imageData
	 * @param scale
	 * @return
	 */
	public static Bitmap compressBitmap(byte[] imageData, int scale) {
		    Bitmap  m_OutBitmap = null;
			BitmapFactory.Options  opts = new BitmapFactory.Options();
		    // The bounds-only pass fills outWidth and outHeight without allocating pixels.
		    opts.inJustDecodeBounds = true;
		    BitmapFactory.decodeByteArray(imageData,0,imageData.length,opts);
		    int MAX_SIZE= 480;//图片经过压缩后的最大边长
		    // A side over 480 halves both sides once, e.g. 1280x960 becomes 640x480, so large
		    // inputs can still exceed 480 after decoding.
		    if (opts.outHeight > MAX_SIZE || opts.outWidth > MAX_SIZE) {
		    	opts.inSampleSize = 2; 
		    	opts.inJustDecodeBounds = false;
		        m_OutBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts); 
		    }else {
		    	m_OutBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length); 
		    }
		    return m_OutBitmap;
	}
	
}
