package app.quateza;

import android.graphics.Bitmap;

/**
 * Pixel counts for the tests.
 */
final class Tests {
   private Tests() {
   }

   /** Pixels of the colour in the rectangle [left, right) x [top, bottom). */
   static int count(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
      int count = 0;
      for (int x = left; x < right; x++) {
         for (int y = top; y < bottom; y++) {
            count += bitmap.getPixel(x, y) == color ? 1 : 0;
         }
      }
      return count;
   }

   /** Left, top, right and bottom of the pixels that are not transparent; all -1 when none. */
   static int[] ink(Bitmap bitmap) {
      int[] bounds = {-1, -1, -1, -1};
      for (int x = 0; x < bitmap.getWidth(); x++) {
         for (int y = 0; y < bitmap.getHeight(); y++) {
            if (bitmap.getPixel(x, y) >>> 24 != 0) {
               bounds[0] = bounds[0] < 0 ? x : bounds[0];
               bounds[1] = bounds[1] < 0 ? y : Math.min(bounds[1], y);
               bounds[2] = x;
               bounds[3] = Math.max(bounds[3], y);
            }
         }
      }
      return bounds;
   }
}
