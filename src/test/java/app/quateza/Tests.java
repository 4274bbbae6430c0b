/*
 * Helpers shared by the Robolectric tests. start builds MainActivity with an optional reference
 * extra and idles the main looper, and menu fires an action bar item and idles again. await
 * alternates sleeping and idling until work on other threads shows its result. The other helpers
 * read the editor's private fields by reflection, copy its preview, send synthetic touches and
 * scan bitmaps for a colour or for the bounds of drawn pixels.
 */
package app.quateza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import l2.TextStyleModel;
import s1.ProgressSlider;

/**
 * Starts the app and drives it as a person would, and reads what it shows.
 */
final class Tests {
   private Tests() {
   }

   /** The launcher on the config's start quote, or on the quote that reference names. */
   static MainActivity start(String reference) {
      // An explicit component in the app's own package, with ACTION_MAIN, so the activity sees a
      // launcher start.
      Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("app.quateza", MainActivity.class.getName());
      // Without the extra, the app opens its config's start quote; a value looks like
      // demo/psalm-23/3.
      if (reference != null) {
         intent.putExtra("reference", reference);
      }
      // setup takes the activity through create, start, resume and visible; the idle after it runs
      // what those steps posted.
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
      idle();
      return activity;
   }

   static QuateZaFragment editor(MainActivity activity) {
      // The cast assumes the editor is the current fragment; any other fragment throws
      // ClassCastException.
      return (QuateZaFragment)activity.getCurrentFragment();
   }

   /** Chooses the item of that id in the action bar's menu. */
   static void menu(MainActivity activity, int id) {
      ((Toolbar)activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
      // Work the item posted to the main thread runs here, so its toast, dialog or writes are
      // visible on return; work on other threads needs await.
      idle();
   }

   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Idles the main thread until the condition holds, for work on other threads. */
   static void await(BooleanSupplier condition) {
      // The deadline is ten seconds of wall clock. The condition is tested before each 20 ms
      // sleep, so one that already holds returns at once. Each round then idles, so results posted
      // back from other threads get to run.
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
         idle();
      }
   }

   /** A field of the editor: a control it built, or its style. */
   @SuppressWarnings("unchecked")
   static <T> T field(Object owner, String name) {
      try {
         // The field is always looked up on QuateZaFragment, whatever owner is passed; a name not
         // declared there ends in an AssertionError.
         Field field = QuateZaFragment.class.getDeclaredField(name);
         field.setAccessible(true);
         // The unchecked cast is only tested where the caller assigns the result, so a wrong type
         // fails there.
         return (T)field.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static TextStyleModel style(QuateZaFragment editor) {
      return field(editor, "textStyle");
   }

   /** A copy of the preview bitmap as it is now. */
   static Bitmap preview(QuateZaFragment editor) {
      ImageView image = editor.requireView().findViewById(R.id.image);
      // The copy keeps later redraws of the shown bitmap from changing what a test compares, and
      // ARGB_8888 keeps the getPixel values exact.
      return ((BitmapDrawable)image.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
   }

   static void touch(View view, int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      // A single pointer at (x, y) in the view's own coordinates, with no meta state; it is
      // recycled because obtain takes events from a pool.
      MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
      view.dispatchTouchEvent(event);
      event.recycle();
   }

   /** Touches the slider where its progress is the given one. */
   static void slide(ProgressSlider slider, int progress) {
      // Maps progress 0 to 100 linearly onto the track between the paddings. For example, width
      // 300, padding 10 on each side and progress 50 give x = 10 + 0.5 × 280 = 150. A down then an
      // up at the vertical middle make a tap.
      float x = slider.getPaddingLeft() + progress / 100.0F * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
      touch(slider, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2.0F);
      touch(slider, MotionEvent.ACTION_UP, x, slider.getHeight() / 2.0F);
      idle();
   }

   /**
    * Searches depth first, root before children and children in order, and returns the first match
    * or null; the cast to T is unchecked.
    */
   static <T extends View> T find(View root, Predicate<View> match) {
      if (match.test(root)) {
         return (T)root;
      }
      if (root instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
            T found = find(((ViewGroup)root).getChildAt(i), match);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** Pixels of the colour in the rectangle [left, right) x [top, bottom). */
   static int count(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
      int count = 0;
      for (int x = left; x < right; x++) {
         for (int y = top; y < bottom; y++) {
            // Equality is exact, so anti-aliased edge pixels in another shade are not counted.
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
            // The top byte is alpha; any nonzero value counts as ink.
            if (bitmap.getPixel(x, y) >>> 24 != 0) {
               // Columns run left to right, so the first hit fixes the left edge and the last hit
               // the right. Top and bottom need min and max because rows restart in every column.
               // For example, ink at (3, 7) and (5, 2) gives {3, 2, 5, 7}.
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
