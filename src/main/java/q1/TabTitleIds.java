/*
 * Exposes three drawable resource ids from R as constants in this package.
 */
package q1;

import app.quateza.R;

/**
 * Drawables of the tab titles, handed on from R.
 */
public final class TabTitleIds {
   public static final int ic_rotation = R.drawable.ic_rotation;
   public static final int ic_text_size = R.drawable.ic_text_size;
   public static final int ic_font = R.drawable.ic_font;

   private TabTitleIds() {
   }
}
