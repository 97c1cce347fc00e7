/*
 * File-based image helpers on Android. They decode an image from a path, re-encode it in place at
 * a smaller size, lower quality or under a size limit, and draw text lines onto it as a watermark.
 * Where the caller gives no format, getCompressFormat picks one from the file extension, and the
 * methods that write a file overwrite the source path.
 */
package fox.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapUtil {

  private static Logger logger = LoggerFactory.getLogger(BitmapUtil.class);

  /**
   * Case-insensitive: jpeg and jpg map to JPEG, webp to WEBP, and anything else, including null,
   * to PNG.
   */
  public static Bitmap.CompressFormat getCompressFormat(String format){
    if("jpeg".equalsIgnoreCase(format)){
      return Bitmap.CompressFormat.JPEG;
    }
    if("jpg".equalsIgnoreCase(format)){
      return Bitmap.CompressFormat.JPEG;
    }
    if("webp".equalsIgnoreCase(format)){
      return Bitmap.CompressFormat.WEBP;
    }
    return Bitmap.CompressFormat.PNG;
  }

  public static Bitmap loadBitmap(String imagePath) {
    Bitmap bitmap;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = false;
    bitmap = BitmapFactory.decodeFile(imagePath, options);
    return bitmap;
  }

  public static File saveBitmap(Bitmap image, String imagePath) throws Exception {
    String format = "png";
    // The text after the last dot picks the format, so photo.JPG saves as JPEG. A path like
    // dir.v2/image has no dot in the file name, so it yields "v2/image" and falls back to PNG.
    int index = imagePath.lastIndexOf(".");
    if (index != -1) {
      format = imagePath.substring(index + 1);
    }
    Bitmap.CompressFormat compressFormat = getCompressFormat(format);
    File file = new File(imagePath);
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file));
      image.compress(compressFormat, 100, out);
      out.flush();
    } finally {
      if (out != null) {
        out.close();
      }
    }
    return file;
  }


  public static void compressImage(String path, double scale, double quality) throws Exception {
    // At full size and full quality there is nothing to change, so the file is left untouched.
    if (scale == 1.0 && quality == 100.0) {
      return;
    }
    String format = "jpg";
    int index = path.lastIndexOf(".");
    if (index != -1) {
      format = path.substring(index + 1);
    }
    Bitmap.CompressFormat compressFormat = getCompressFormat(format);
    Bitmap bmp = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first pass reads only the dimensions, without allocating pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    int height = options.outHeight;
    int width = options.outWidth;
    options.outHeight = (int) (height * scale);
    options.outWidth = (int) (width * scale);
    // The sample size is 1/scale rounded to the nearest integer: scale 0.5 gives 2, and scale 0.3
    // gives 3 (3.33 + 0.5, truncated).
    options.inSampleSize = (int) (1.0 / scale + 0.5);
    options.inJustDecodeBounds = false;
    bmp = BitmapFactory.decodeFile(path, options);
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(path));
      bmp.compress(compressFormat, (int) quality, out);
      out.flush();
    } finally {
      if (out != null) {
        out.close();
      }
      if (bmp != null) {
        bmp.recycle();
      }
    }
  }

  public static void compressImage(String imagePath, Bitmap.CompressFormat compressFormat, int limitSize) throws Exception {
    Bitmap srcImg = null;
    try {
      srcImg = loadBitmap(imagePath);
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      srcImg.compress(compressFormat, 100, byteOut);
      // Size is counted in whole kilobytes (bytes / 1024, truncated), so limitSize is in KB too.
      int count = (byteOut.toByteArray().length / 1024);
      int quality = 100;
      // Lower the JPEG quality step by step until the size fits or quality reaches 0
      while (count > limitSize && quality > 0) {
        byteOut.reset();
        quality = quality-10;
        // Every retry encodes as JPEG whatever compressFormat was, so once the first encoding
        // exceeds the limit the saved file holds JPEG data. At most ten retries run, the last at
        // quality 0.
        srcImg.compress(Bitmap.CompressFormat.JPEG, quality, byteOut);
        count = (byteOut.toByteArray().length / 1024);
      }
      File file = new File(imagePath);
      OutputStream out = null;
      try {
        out = new BufferedOutputStream(new FileOutputStream(file));
        out.write(byteOut.toByteArray());
        out.flush();
      } finally {
        if (out != null) {
          out.close();
        }
      }
    } finally {
      if (srcImg != null) {
        srcImg.recycle();
      }
    }
  }

  public static void compressImage(String imagePath, Bitmap.CompressFormat compressFormat, int limitWidth, int limitHeight, int quality) throws Exception {
    BitmapFactory.Options opts = null;
    // The limit values are not compared with the image size: any positive pair decodes at half
    // width and height (sample size 2), and otherwise the image is decoded at full size.
    if (limitWidth > 0 && limitHeight > 0) {
      opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(imagePath, opts);
      opts.inSampleSize = 2;
      opts.inJustDecodeBounds = false;
      opts.inInputShareable = true;
      opts.inPurgeable = true;
    }
    Bitmap bm = null;
    try {
      bm = BitmapFactory.decodeFile(imagePath, opts);
      // Saved in the caller's format and quality, not those of saveBitmap.
      OutputStream out = null;
      try {
        out = new BufferedOutputStream(new FileOutputStream(imagePath));
        bm.compress(compressFormat, quality, out);
        out.flush();
      } finally {
        if (out != null) {
          out.close();
        }
      }
    } catch (OutOfMemoryError e) {
      logger.error(e.getMessage(), e);
    } finally {
      if (bm != null) {
        bm.recycle();
      }
    }
  }

  public static boolean addWatermark(String path, String[] marks, float x,
                                     float y, float fontSize) throws Exception {
    Bitmap srcBitmap = loadBitmap(path);
    // Decoded bitmaps are immutable by default and a Canvas needs a mutable one, so the pixels are
    // copied into a mutable ARGB_8888 bitmap before drawing.
    Bitmap bitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
    srcBitmap.recycle();
    addWatermark(bitmap, marks, x, y, fontSize);
    saveBitmap(bitmap, path);
    bitmap.recycle();
    return true;
  }

  public static Bitmap addWatermark(Bitmap target, String[] marks, float x, float y, float fontSize) {
    int w = target.getWidth();
    int h = target.getHeight();
    Canvas cv = new Canvas(target);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The default font size scales with the shorter side in steps of 800 px: for 1080x1920,
    // 1080/800 = 1.35 rounds up to 2, giving size 20.
    int n = w > h ? h : w;
    double scale = n * 1.0 / 800;
    scale = Math.ceil(scale);
    if (fontSize == -1) {
      fontSize = (int) (10 * scale);
    }
    textPaint.setTextSize(fontSize);
    Paint.FontMetrics fm = textPaint.getFontMetrics();
    textPaint.setARGB(200, 255, 0, 0);
    float fontHeight = (float) Math.ceil(fm.bottom - fm.top);
    // With y = -1 the first baseline is placed so the last line's baseline sits 5 px above the
    // bottom. Otherwise, subtracting the ascent puts the top of the first line at y. x = -1 means
    // a 10 px left margin.
    float y1 = (y == -1) ? h - (marks.length - 1) * fontHeight - 5 : y + (-fm.ascent);
    float x1 = (x == -1) ? 10 : x;
    for (int i = 0; i < marks.length; i++) {
      cv.drawText(marks[i], x1, y1, textPaint);
      y1 += fontHeight;
    }
    cv.save(Canvas.ALL_SAVE_FLAG);
    cv.restore();
    return target;
  }

  /**
   * The width of a fixed four-character sample string divided by its length.
   */
  public float getFontAvgWidth(Paint paint) {
    String text = "我是王五";
    float w = paint.measureText(text);
    float avgWidth = w / text.length();
    return avgWidth;
  }

}
