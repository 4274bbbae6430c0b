/*
 * Holds the layout id of the text-on-image screen, copied from R.layout.
 */
package z1;

import app.quateza.R;

public final class LayoutIds {
   public static final int text_on_image = R.layout.text_on_image;

   private LayoutIds() {
   }
}
