/*
 * Launches the main activity with Robolectric and lets the main looper run queued work. It then
 * checks, in one pass, the editor fragment's preview bitmap, its tab strip and the action bar
 * menu.
 */
package app.quateza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorStartTest {
   @Test
   public void startShowsQuoteOnBackgroundWithWatermarkTabsAndMenu() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      // Runs what the start posted to the main thread, so the editor and its preview are in place
      // before they are read.
      shadowOf(Looper.getMainLooper()).idle();
      QuateZaFragment editor = (QuateZaFragment)activity.getCurrentFragment();
      ImageView image = editor.requireView().findViewById(R.id.image);
      Bitmap preview = ((BitmapDrawable)image.getDrawable()).getBitmap();
      assertEquals(360, preview.getWidth());
      int background = preview.getPixel(5, 5);
      // These are the three solid background colours that AndroidBuild.makeAssets writes, with the
      // full alpha an opaque PNG decodes to. The test accepts whichever one the start quote uses.
      assertTrue(background == 0xFF1E3A5F || background == 0xFF2E5E3A || background == 0xFF5E2E3A);
      // white text above and below the middle (quote, then its reference), the watermark bottom right
      assertTrue(Tests.count(preview, 0, 0, 360, 180, Color.WHITE) > 100);
      // The two bands split the 360-wide preview at y 180, so each of the quote and its reference
      // must leave white pixels in its own half.
      assertTrue(Tests.count(preview, 0, 180, 360, 300, Color.WHITE) > 100);
      // The watermark picture is solid in this colour, so a point near the bottom right must fall
      // inside it.
      assertEquals(0xFFFFC107, preview.getPixel(330, 340));

      TabLayout tabs = editor.requireView().findViewById(R.id.tabs);
      assertEquals(9, tabs.getTabCount());
      for (int i = 0; i < tabs.getTabCount(); i++) {
         assertNotNull(tabs.getTabAt(i).getIcon());
      }

      Menu menu = ((Toolbar)activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
      // Ids 200 to 203 are the share and save items for image and video that the export tests
      // choose.
      for (int id = 200; id <= 203; id++) {
         assertNotNull(menu.findItem(id));
      }
   }
}
