/*
 * Base for the app's activities. It finds the fragment placed in the content container, measures
 * the system bars and the action bar in pixels, and keeps the screen on through BusyState while
 * long work runs.
 */
package app.quateza;

import android.util.TypedValue;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * An activity that shows one fragment in its content area, below the action bar, and keeps the
 * screen on while it is busy.
 */
public class BaseActivity extends AppCompatActivity {
   private final BusyState busyState = new BusyState();

   public Fragment getCurrentFragment() {
      // Finds whichever fragment was last placed in the window's content container, or null if
      // none is there.
      return this.getSupportFragmentManager().findFragmentById(android.R.id.content);
   }

   public BusyState getBusyState() {
      return this.busyState;
   }

   /**
    * The status bar and the action bar.
    */
   public int getTopBarHeight() {
      TypedValue actionBarSize = new TypedValue();
      // The action bar height comes from the theme attribute as a complex dimension, and the line
      // below converts it to pixels.
      this.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, actionBarSize, true);
      return this.systemDimen("status_bar_height")
         + TypedValue.complexToDimensionPixelSize(actionBarSize.data, this.getResources().getDisplayMetrics());
   }

   /**
    * The navigation bar.
    */
   public int getBottomBarHeight() {
      return this.systemDimen("navigation_bar_height");
   }

   private int systemDimen(String name) {
      int id = this.getResources().getIdentifier(name, "dimen", "android");
      // getIdentifier returns 0 when the platform has no dimen of that name, and the bar then
      // counts as 0 px.
      return id != 0 ? this.getResources().getDimensionPixelSize(id) : 0;
   }

   /**
    * Set and clear are not counted. A single clear turns the flag off no matter how many sets came
    * before it.
    */
   public class BusyState {
      public void set() {
         BaseActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      public void clear() {
         BaseActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
   }
}
