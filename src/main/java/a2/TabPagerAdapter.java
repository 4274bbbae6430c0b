/*
 * Lets a ViewPager show prebuilt pages. Each tab's view is added to the container when its page is
 * needed and removed when the page is dropped, and the view itself serves as the page's key
 * object.
 */
package a2;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Shows the page of each tab.
 */
public class TabPagerAdapter extends PagerAdapter {
   private final List<TabContent> tabs;

   public TabPagerAdapter(List<TabContent> tabs) {
      this.tabs = tabs;
   }

   @Override
   public int getCount() {
      return this.tabs.size();
   }

   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      View page = this.tabs.get(position).getView();
      // The same view instance is reused every time. destroyItem must remove it before it is added
      // again, because a view that still has a parent cannot be added to another.
      container.addView(page);
      return page;
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object page) {
      container.removeView((View)page);
   }

   @Override
   public boolean isViewFromObject(View view, Object page) {
      // The key object that instantiateItem returns is the page view itself, so identity is enough
      // to match them.
      return view == page;
   }
}
