/*
 * Pairs one tab's page view with a resource id; the id stays 0 until setTitleRes is called.
 */
package a2;

import android.view.ViewGroup;

/**
 * The page of one tab, with the drawable that stands for it in the tab strip.
 */
public class TabContent {
   private final ViewGroup view;
   private int titleRes;

   public TabContent(ViewGroup view) {
      this.view = view;
   }

   public ViewGroup getView() {
      return this.view;
   }

   public int getTitleRes() {
      return this.titleRes;
   }

   public void setTitleRes(int titleRes) {
      this.titleRes = titleRes;
   }
}
