/*
 * Names the four picture corners and turns one of them into the offset of a box placed there.
 */
package i3;

import java.util.Locale;

import z2.RectInfo;

/**
 * Corners of the picture where the watermark may stand.
 */
public enum TextPosition {
   TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

   /**
    * "bottom-right" gives BOTTOM_RIGHT.
    */
   public static TextPosition fromName(String name) {
      // Locale.ROOT keeps upper-casing the same on every device locale; an unknown name makes
      // valueOf throw IllegalArgumentException, and a null name throws too.
      return valueOf(name.replace('-', '_').toUpperCase(Locale.ROOT));
   }

   /**
    * Places a w x h rectangle in the given corner of the canvas, margin pixels from its edges.
    */
   public static RectInfo computeRect(TextPosition position, int canvasWidth, int canvasHeight, int w, int h, int margin) {
      boolean left = position == TOP_LEFT || position == BOTTOM_LEFT;
      boolean top = position == TOP_LEFT || position == TOP_RIGHT;
      // Example: BOTTOM_RIGHT on a 1000 x 800 canvas with a 200 x 50 box and margin 10 gives
      // 1000-200-10 = 790 and 800-50-10 = 740.
      return new RectInfo(left ? margin : canvasWidth - w - margin, top ? margin : canvasHeight - h - margin);
   }
}
