/*
 * Robolectric tests that pin down the editor's numeric rules: slider-to-value mappings, the width
 * cap that keeps the aligned edge fixed, colour picking by touch, and where dragging stops. Each
 * test starts a fresh activity with no reference and reads the live TextStyleModel.
 */
package app.quateza;

import static app.quateza.EditingTest.click;
import static app.quateza.EditingTest.drag;
import static app.quateza.Tests.editor;
import static app.quateza.Tests.field;
import static app.quateza.Tests.idle;
import static app.quateza.Tests.slide;
import static app.quateza.Tests.start;
import static app.quateza.Tests.style;
import static app.quateza.Tests.touch;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import l2.TextStyleModel;

@RunWith(RobolectricTestRunner.class)
public class EditingRulesTest {
   @Test
   public void slidersMapProgressOntoTheirRangesAndCodeWritesNothingBack() {
      QuateZaFragment editor = editor(start(null));
      TextStyleModel style = style(editor);
      // the fragment set every slider's progress, which wrote nothing back
      assertEquals(90.0F, style.getWidth(), 0.0F);
      assertEquals(10.0F, style.getSize(), 0.0F);
      // Each assertion is one point of a mapping: rotation 0→-20, shadow Y 33→-27, opacity 75→87,
      // size 0→3.0 and reference size 0→40 percent.
      slide(field(editor, "rotationSlider"), 0);
      assertEquals(-20, style.getRotation());
      slide(field(editor, "shadowOffsetYSlider"), 33);
      assertEquals(-27, style.getShadowOffsetY());
      slide(field(editor, "opacitySlider"), 75);
      assertEquals(87, style.getOpacity());
      slide(field(editor, "sizeSlider"), 0);
      assertEquals(3.0F, style.getSize(), 0.0F);
      slide(field(editor, "referenceSizeSlider"), 0);
      assertEquals(40, style.getFontPercent());
   }

   @Test
   public void widthIsCappedAndKeepsTheAnchoredEdge() {
      QuateZaFragment editor = editor(start(null));
      TextStyleModel style = style(editor);
      // Centred, the 95 percent cap leaves equal margins of 2.5 percent.
      slide(field(editor, "widthSlider"), 100);
      assertEquals(95.0F, style.getWidth(), 0.001F);
      assertEquals(2.5F, style.getX(), 0.001F);
      click(editor, "alignLeftButton");
      // Left-aligned, x stays at 2.5 while the width changes to 60.
      slide(field(editor, "widthSlider"), 50);
      assertEquals(60.0F, style.getWidth(), 0.001F);
      assertEquals(2.5F, style.getX(), 0.001F);
      click(editor, "alignRightButton");
      // Right-aligned, the right edge 2.5 + 60 = 62.5 stays put: width 20 gives x 42.5, and the
      // capped width 57.5 gives x 5.0.
      slide(field(editor, "widthSlider"), 0);
      assertEquals(42.5F, style.getX(), 0.001F);
      slide(field(editor, "widthSlider"), 100);
      assertEquals(57.5F, style.getWidth(), 0.001F);
      assertEquals(5.0F, style.getX(), 0.001F);
   }

   @Test
   public void colourSquareAndHueStripMapPositions() {
      QuateZaFragment editor = editor(start(null));
      ImageView square = field(editor, "colorMapView");
      ImageView hue = field(editor, "hueView");
      int margin = editor.dp(8);
      // The square is inset by 8 dp per side; its centre gives hue 0 with saturation and value
      // both 0.5.
      touch(square, MotionEvent.ACTION_DOWN, margin + (square.getWidth() - 2 * margin) / 2.0F, margin + (square.getHeight() - 2 * margin) / 2.0F);
      assertEquals(Color.HSVToColor(new float[]{0, 0.5F, 0.5F}), style(editor).getColor());
      int padding = editor.dp(16);
      // The hue strip is inset by 16 dp; a quarter of the way along gives about 90 degrees, within
      // 2 for pixel rounding.
      touch(hue, MotionEvent.ACTION_DOWN, padding + (hue.getWidth() - 2 * padding) / 4, 10);
      int quarter = field(editor, "hue");
      assertEquals(90.0F, quarter, 2.0F);
      assertEquals(Color.HSVToColor(new float[]{quarter, 0.5F, 0.5F}), style(editor).getColor());
      // Touches outside are clamped: past the strip's end gives 360, and beyond the square's top
      // left gives saturation 0 and value 1, which is white.
      touch(hue, MotionEvent.ACTION_DOWN, hue.getWidth() + 50, 10);
      assertEquals(360, (int)field(editor, "hue"));
      touch(square, MotionEvent.ACTION_DOWN, -50, -50);
      assertEquals(Color.WHITE, style(editor).getColor());
   }

   @Test
   public void dragStopsThreePercentFromTheEdges() {
      QuateZaFragment editor = editor(start(null));
      TextStyleModel style = style(editor);
      ImageView image = editor.requireView().findViewById(R.id.image);
      // Far up and left stops at 10 pixels of the 360-pixel preview, 10 * 100 / 360 ≈ 2.78
      // percent. Far down and right stops x at 100 - 90 - 3 = 7, with the text's bottom 10 pixels
      // above the preview's bottom.
      drag(image, -1000, -1000);
      assertEquals(10 * 100.0F / 360, style.getX(), 0.001F);
      assertEquals(10 * 100.0F / 360, style.getY(), 0.001F);
      drag(image, 1000, 1000);
      idle();
      assertEquals(7.0F, style.getX(), 0.001F);
      assertEquals((360 - (int)field(editor, "renderedHeight") - 10) * 100.0F / 360, style.getY(), 0.001F);
   }
}
