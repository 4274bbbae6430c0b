/*
 * Stand-in for the ViewPager of a UI component library that cannot be had here: a ViewPager whose
 * swiping between pages can be turned off, while its tabs still change the page.
 */
package org.sil.app.android.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
   private boolean swipeable = true;

   public CustomViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setSwipeable(boolean swipeable) {
      this.swipeable = swipeable;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      return this.swipeable && super.onInterceptTouchEvent(event);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      return this.swipeable && super.onTouchEvent(event);
   }
}
