/*
 * View ids of the preview image, tab strip and pager, copied from R.id.
 */
package z1;

import app.quateza.R;

public final class ViewIds {
   public static final int image = R.id.image;
   public static final int tabs = R.id.tabs;
   public static final int view_pager = R.id.view_pager;

   private ViewIds() {
   }
}
