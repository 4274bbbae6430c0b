/*
 * Draws quote text with TextRenderer on a 400 by 400 bitmap, using DejaVu Sans from the app's
 * assets and a TextStyleModel sized to that canvas. It then checks, through Tests.ink and
 * Tests.count, how each style setting moves, widens, colours or turns the drawn pixels.
 * measureText and drawText must also agree on the height of the block.
 */
package app.quateza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import l2.AnchorMode;
import l2.TextAlignment;
import l2.TextEffect;
import l2.TextSizeUnit;
import l2.TextStyleModel;
import y1.LoadedFont;

@RunWith(RobolectricTestRunner.class)
public class TextRendererTest {
   private final TextRenderer renderer = new TextRenderer();
   private TextStyleModel style;
   private LoadedFont font;
   private Bitmap bitmap;

   @Before
   public void setUp() {
      AppContext app = (AppContext)RuntimeEnvironment.getApplication();
      // DejaVu Sans is among the fonts that the build copies into the assets.
      this.font = new FontLoader().loadFont(app, app, "DejaVu Sans");
      this.style = new TextStyleModel();
      // The style's canvas size matches the bitmap that draw makes; the percent values below
      // resolve against it, so y at 50 percent means 200.
      this.style.setCanvasWidth(400);
      this.style.setCanvasHeight(400);
   }

   private int draw(String text, String refText) {
      // Each draw uses a fresh transparent bitmap, so ink and count see only the latest drawing.
      this.bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
      return this.renderer.drawText(new Canvas(this.bitmap), this.style, this.font, text, refText);
   }

   @Test
   public void measuredHeightIsTheDrawnBlockWithItsReference() {
      int alone = this.renderer.measureText(this.style, this.font, "Quote", null);
      int measured = this.renderer.measureText(this.style, this.font, "Quote", "Ref 1:1");
      assertEquals(measured, this.draw("Quote", "Ref 1:1"));
      int[] ink = Tests.ink(this.bitmap);
      // The drawn ink must fit within the measured height yet be taller than the quote alone,
      // which shows the reference line is drawn and measured.
      assertTrue(ink[3] - ink[1] <= measured && ink[3] - ink[1] > alone);
      // Raising the font percent to 100 must make the measured block taller.
      this.style.setFontPercent(100);
      assertTrue(this.renderer.measureText(this.style, this.font, "Quote", "Ref 1:1") > measured);
      // a narrower width wraps the words onto more lines
      this.style.setWidth(20.0F);
      // At a width of 20, the three words must take more height than two blocks of the single
      // word.
      assertTrue(this.renderer.measureText(this.style, this.font, "Many words here", null) > alone * 2);
   }

   @Test
   public void anchorCentresTheBlockOrPlacesItAtY() {
      int height = this.draw("Quote", null);
      int[] ink = Tests.ink(this.bitmap);
      // The default anchor centres the block. With a height of 60, for example, the ink top must
      // lie within 30 of (400 − 60) / 2 = 170.
      assertTrue(Math.abs(ink[1] - (400 - height) / 2) < height / 2);
      this.style.setAnchorMode(AnchorMode.NONE);
      // With no anchor, y is used as given: 50 percent of 400 puts the ink top at or below 200.
      this.style.setY(TextSizeUnit.PERCENT, 50.0F);
      this.draw("Quote", null);
      assertTrue(Tests.ink(this.bitmap)[1] >= 200);
   }

   @Test
   public void alignmentPlacesLinesWithinTheWidthFromX() {
      this.style.setX(10.0F);
      this.style.setWidth(80.0F);
      this.style.setAlignment(TextAlignment.LEFT);
      this.draw("Hi", null);
      int[] left = Tests.ink(this.bitmap);
      // x at 10 percent of 400 is 40, so left-aligned ink starts within 10 pixels of it. A width
      // of 80 percent ends the box at 40 + 320 = 360, where right-aligned ink must end within 10
      // pixels.
      assertTrue(left[0] >= 40 && left[0] < 50);
      this.style.setAlignment(TextAlignment.RIGHT);
      this.draw("Hi", null);
      int[] right = Tests.ink(this.bitmap);
      assertTrue(right[2] <= 360 && right[2] > 350);
   }

   @Test
   public void colourOpacityStrokeAndEffectsAreDrawn() {
      this.style.setColor(0xFFFF0000);
      this.style.setOpacity(50);
      this.draw("Quote", null);
      // Half opacity turns alpha 255 into 127 (0x7F), which getPixel reports with the red
      // unchanged.
      assertTrue(Tests.count(this.bitmap, 0, 0, 400, 400, 0x7FFF0000) > 50);
      this.style.setOpacity(100);
      // a stroke contrasting with the dark red
      this.style.setStroke(0.1F);
      this.draw("Quote", null);
      // The stroke of 0.1 comes out white around the red glyphs.
      assertTrue(Tests.count(this.bitmap, 0, 0, 400, 400, 0xFFFFFFFF) > 50);
      this.style.setStroke(0.0F);
      this.draw("Quote", null);
      // The bottom edge of the plain ink; the shadow has to reach below it.
      int plain = Tests.ink(this.bitmap)[3];
      this.style.setEffect(TextEffect.SHADOW);
      this.style.setEffectStrength(0.2F);
      this.draw("Quote", null);
      assertTrue(Tests.ink(this.bitmap)[3] > plain);
   }

   @Test
   public void boldItalicSizeAndRotationChangeTheInk() {
      this.draw("Quote", null);
      int[] plain = Tests.ink(this.bitmap);
      this.style.setBold(true);
      this.style.setItalic(true);
      this.draw("Quote", null);
      int[] styled = Tests.ink(this.bitmap);
      // Bold and italic together must widen the ink of the same word.
      assertTrue(styled[2] - styled[0] > plain[2] - plain[0]);
      // At 20 percent of the canvas, the word must come out wider than the styled one.
      this.style.setSize(TextSizeUnit.PERCENT, 20.0F);
      this.draw("Quote", null);
      assertTrue(Tests.ink(this.bitmap)[2] - Tests.ink(this.bitmap)[0] > styled[2] - styled[0]);
      this.style.setSize(TextSizeUnit.PERCENT, 10.0F);
      // Twenty-five percent of a full turn is the quarter turn that the check below expects.
      this.style.setRotation(TextSizeUnit.PERCENT, 25);
      this.draw("Quote", null);
      int[] turned = Tests.ink(this.bitmap);
      // a quarter turn stands the line upright
      assertTrue(turned[3] - turned[1] > turned[2] - turned[0]);
   }
}
