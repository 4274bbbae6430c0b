/*
 * Static bitmap and colour helpers. They load bundled assets, adjust brightness, contrast and
 * saturation through one colour matrix, tint drawables, convert dp to pixels, and write JPEGs to a
 * file or into the media store. The loading, parsing and saving methods report failure by
 * returning null, false or a fallback instead of throwing.
 */
package y1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImageUtils {
   private ImageUtils() {
   }

   /**
    * The bundled picture at an asset path, or null when it cannot be read.
    */
   public static Bitmap loadBitmap(AssetManager assets, String path) {
      try (InputStream in = assets.open(path)) {
         return BitmapFactory.decodeStream(in);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * A new picture adjusted by brightness, contrast and saturation, each from -100 to 100 where 0
    * leaves the picture as it is.
    */
   public static Bitmap applyMask(Bitmap source, int brightness, int contrast, int saturation) {
      ColorMatrix matrix = new ColorMatrix();
      // Saturation is applied first: -100 gives a factor of 0, which is fully grey, and 100
      // doubles it.
      matrix.setSaturation(1.0F + saturation / 100.0F);
      float scale = 1.0F + contrast / 100.0F;
      // Contrast scales each channel around 128, so mid-grey stays put, and brightness adds up to
      // ±255. Example: contrast 50 and brightness 20 give scale 1.5 and shift -64 + 51 = -13, so a
      // channel of 128 becomes 179 and 200 becomes 287, clamped to 255.
      float shift = (1.0F - scale) * 128.0F + brightness * 255.0F / 100.0F;
      // postConcat places this matrix after the saturation one, so contrast and brightness act on
      // the desaturated colours; alpha passes through unchanged.
      matrix.postConcat(new ColorMatrix(new float[]{
         scale, 0, 0, 0, shift, 0, scale, 0, 0, shift, 0, 0, scale, 0, shift, 0, 0, 0, 1, 0
      }));
      Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
      Paint paint = new Paint();
      paint.setColorFilter(new ColorMatrixColorFilter(matrix));
      new Canvas(result).drawBitmap(source, 0.0F, 0.0F, paint);
      return result;
   }

   /**
    * The colour of a #RRGGBB or #AARRGGBB string, or fallback when it is blank or malformed.
    */
   public static int parseColor(String color, int fallback) {
      try {
         // Any runtime exception from the parse, such as for a blank or unrecognised string,
         // yields fallback.
         return Color.parseColor(color);
      } catch (RuntimeException e) {
         return fallback;
      }
   }

   /**
    * mutate gives this drawable its own state, so the filter does not recolour other drawables
    * loaded from the same resource. SRC_IN keeps the drawable's alpha shape and fills it with
    * color.
    */
   public static Drawable tint(Drawable drawable, int color) {
      Drawable tinted = drawable.mutate();
      tinted.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
      return tinted;
   }

   /**
    * For example, 8 dp on a screen of density 2.0 gives 16.0 pixels.
    */
   public static float dpToPx(Context context, float dp) {
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
   }

   /**
    * Writes the picture as a JPEG into the media store, in folder (relative to the shared
    * storage), and returns its uri, or null when it could not be written.
    */
   public static Uri saveToUri(ContentResolver resolver, Bitmap bitmap, String name, int quality, String folder) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
      // A null uri means the media store did not create the row, so nothing is written.
      Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
         return null;
      }

      try (OutputStream out = resolver.openOutputStream(uri)) {
         // quality runs from 0 to 100, as for Bitmap.compress.
         return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? uri : null;
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Writes the picture as a JPEG file; false when it could not be written.
    */
   public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
      try (FileOutputStream out = new FileOutputStream(path)) {
         return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
      } catch (IOException e) {
         return false;
      }
   }
}
