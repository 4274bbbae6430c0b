/*
 * Robolectric tests that drive the editor through its controls and touch events, then check the
 * TextStyleModel and the rendered preview pixels. The helpers find lists by adapter type, click
 * cells or buttons, read an icon's colour, build PNGs and picker uris, and synthesise drags. Two
 * RenderScript shadows force the plain-Java blur, and one holds each blur at a fair semaphore so a
 * test can order them. Every action is followed by idle() or Tests.await before pixels are read.
 */
package app.quateza;

import static app.quateza.Tests.editor;
import static app.quateza.Tests.field;
import static app.quateza.Tests.find;
import static app.quateza.Tests.idle;
import static app.quateza.Tests.preview;
import static app.quateza.Tests.slide;
import static app.quateza.Tests.start;
import static app.quateza.Tests.style;
import static app.quateza.Tests.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import a2.ImageAdapter;
import l2.AnchorMode;
import l2.TextAlignment;
import l2.TextEffect;
import l2.TextStyleModel;
import s1.FontListAdapter;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {
   /**
    * Icon colours that tint() should read for a button that is on (ACCENT) and off (INACTIVE);
    * both are opaque.
    */
   static final int ACCENT = 0xFF1976D2;
   static final int INACTIVE = 0xFF888888;

   /** As on a device without RenderScript, so that the blur runs in plain Java. */
   @Implements(RenderScript.class)
   public static class NoRenderScript {
      @Implementation
      protected static RenderScript create(Context context) {
         throw new RSRuntimeException("no RenderScript");
      }
   }

   /** As NoRenderScript, but each blur first waits until the test lets it go, in the order they came. */
   @Implements(RenderScript.class)
   public static class HeldRenderScript {
      /**
       * Starts with no permits and is fair, so each create blocks and each release lets one
       * waiting blur through, in arrival order. getQueueLength tells the test how many are
       * waiting. It is static and so is shared by every test using this shadow.
       */
      static final Semaphore GATE = new Semaphore(0, true);

      @Implementation
      protected static RenderScript create(Context context) {
         GATE.acquireUninterruptibly();
         throw new RSRuntimeException("no RenderScript");
      }
   }

   static RecyclerView list(QuateZaFragment editor, Class<?> adapter) {
      // The predicate matches a RecyclerView by its adapter's class, which tells the background
      // grid and the font list apart.
      return find(editor.requireView(), v -> v instanceof RecyclerView && adapter.isInstance(((RecyclerView)v).getAdapter()));
   }

   static void click(RecyclerView list, int position) {
      // The position must already be laid out; otherwise findViewHolderForAdapterPosition returns
      // null and this throws.
      list.findViewHolderForAdapterPosition(position).itemView.performClick();
      idle();
   }

   static void click(QuateZaFragment editor, String button) {
      ((View)field(editor, button)).performClick();
      idle();
   }

   /** The colour of the button's icon above its word, where the shape is solid. */
   static int tint(QuateZaFragment editor, String button) {
      Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
      ImageButton view = field(editor, button);
      // The bounds give the drawable a 24 by 24 area in the bitmap. The sampled pixel includes
      // alpha, so it equals the opaque constants only where the icon fully covers it.
      view.getDrawable().setBounds(0, 0, 24, 24);
      view.getDrawable().draw(new Canvas(icon));
      return icon.getPixel(12, 2);
   }

   /** A PNG whose left half is one colour and right half another. */
   static byte[] png(int left, int right) {
      Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
      picture.eraseColor(left);
      Canvas canvas = new Canvas(picture);
      // Clipping to x 50–99 makes drawColor fill only the right half, so column 48 lies 2 pixels
      // inside the left colour.
      canvas.clipRect(50, 0, 100, 100);
      canvas.drawColor(right);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
      return out.toByteArray();
   }

   static Uri photo(Activity activity, String name, int color) {
      Uri uri = Uri.parse("content://media/picked/" + name);
      // Robolectric's content resolver hands out this single-colour PNG when the uri is opened; a
      // ByteArrayInputStream can be read through only once.
      shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(color, color)));
      return uri;
   }

   static void drag(View view, float dx, float dy) {
      // Press at (150, 100), move a quarter of the way four times, then lift at the end point. For
      // dx 0 and dy 40, the moves land at y 110, 120, 130 and 140.
      touch(view, MotionEvent.ACTION_DOWN, 150, 100);
      for (int step = 1; step <= 4; step++) {
         touch(view, MotionEvent.ACTION_MOVE, 150 + dx * step / 4, 100 + dy * step / 4);
      }
      touch(view, MotionEvent.ACTION_UP, 150 + dx, 100 + dy);
      idle();
   }

   @Test
   public void backgroundCellBecomesThePicture() throws Exception {
      MainActivity activity = start(null);
      QuateZaFragment editor = editor(activity);
      RecyclerView grid = list(editor, ImageAdapter.class);
      ImageAdapter adapter = (ImageAdapter)grid.getAdapter();
      // The grid has 4 columns and 4 cells. Cells 1–3 are bundled pictures whose top left pixel
      // must appear at (5, 5) of the preview, while cell 0 opens the picker.
      assertEquals(4, ((GridLayoutManager)grid.getLayoutManager()).getSpanCount());
      assertEquals(4, adapter.getItemCount());
      for (int position = 1; position <= 3; position++) {
         click(grid, position);
         Bitmap chosen = BitmapFactory.decodeStream(activity.getAssets().open(adapter.getItem(position).getPath()));
         assertEquals(chosen.getPixel(0, 0), preview(editor).getPixel(5, 5));
      }
   }

   @Test
   public void photoFromPickerOrLegacyRequestBecomesThePicture() {
      MainActivity activity = start(null);
      QuateZaFragment editor = editor(activity);
      click(list(editor, ImageAdapter.class), 0);
      Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
      // Cell 0 launches the system photo picker action. The second photo arrives through
      // onActivityResult with request code 2000, the legacy route.
      assertEquals("android.provider.action.PICK_IMAGES", pick.getAction());
      shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(activity, "one", 0xFF336699)));
      idle();
      assertEquals(0xFF336699, preview(editor).getPixel(5, 5));
      activity.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(photo(activity, "two", 0xFF996633)));
      idle();
      assertEquals(0xFF996633, preview(editor).getPixel(5, 5));
   }

   @Test
   public void fontFromTheProjectListRedrawsTheText() {
      QuateZaFragment editor = editor(start(null));
      Bitmap before = preview(editor);
      RecyclerView fonts = list(editor, FontListAdapter.class);
      // The project lists two fonts; picking the first must set its name on the style and change
      // the preview.
      assertEquals(2, fonts.getAdapter().getItemCount());
      click(fonts, 0);
      assertEquals("DejaVu Sans", style(editor).getFontName());
      assertFalse(before.sameAs(preview(editor)));
   }

   @Test
   public void textTabTogglesBoldAndItalicAndSizesAndStrokesTheText() {
      QuateZaFragment editor = editor(start(null));
      TextStyleModel style = style(editor);
      // Bold starts on, so its icon shows ACCENT. After toggling bold off and italic on, the two
      // tints swap.
      assertEquals(ACCENT, tint(editor, "boldButton"));
      click(editor, "boldButton");
      click(editor, "italicButton");
      assertFalse(style.isBold());
      assertTrue(style.isItalic());
      assertEquals(INACTIVE, tint(editor, "boldButton"));
      assertEquals(ACCENT, tint(editor, "italicButton"));
      Bitmap before = preview(editor);
      slide(field(editor, "sizeSlider"), 100);
      assertEquals((float)field(editor, "maxFontSize"), style.getSize(), 0.01F);
      assertFalse(before.sameAs(preview(editor)));
      slide(field(editor, "strokeSlider"), 100);
      // Stroke 100 maps to 0.2. More than 100 black pixels in the 360 by 360 preview shows that a
      // black outline is drawn.
      assertEquals(0.2F, style.getStroke(), 0.001F);
      assertTrue(Tests.count(preview(editor), 0, 0, 360, 360, Color.BLACK) > 100);
   }

   @Test
   public void alignTabAlignsTurnsAndWidensTheText() {
      QuateZaFragment editor = editor(start(null));
      TextStyleModel style = style(editor);
      Bitmap centred = preview(editor);
      click(editor, "alignLeftButton");
      assertEquals(TextAlignment.LEFT, style.getAlignment());
      assertFalse(centred.sameAs(preview(editor)));
      click(editor, "alignRightButton");
      assertEquals(TextAlignment.RIGHT, style.getAlignment());
      click(editor, "alignCenterButton");
      // Returning to centre must give a pixel-identical preview. Rotation 25 then maps to 10, and
      // width 0 maps to 20.
      assertTrue(centred.sameAs(preview(editor)));
      slide(field(editor, "rotationSlider"), 25);
      assertEquals(10, style.getRotation());
      slide(field(editor, "widthSlider"), 0);
      assertEquals(20.0F, style.getWidth(), 0.01F);
      assertFalse(centred.sameAs(preview(editor)));
   }

   @Test
   public void colourTabPicksColourHueAndOpacity() {
      QuateZaFragment editor = editor(start(null));
      ImageView square = field(editor, "colorMapView");
      ImageView hue = field(editor, "hueView");
      // x maps to saturation and y to value from the top, so the square's top right corner is hue
      // 0 at full saturation and value: pure red.
      touch(square, MotionEvent.ACTION_DOWN, square.getWidth(), 0);
      idle();
      assertEquals(Color.RED, style(editor).getColor());
      assertTrue(Tests.count(preview(editor), 0, 0, 360, 360, Color.RED) > 100);
      // Halfway along the hue strip gives 180 degrees, which is cyan.
      touch(hue, MotionEvent.ACTION_DOWN, hue.getWidth() / 2, 10);
      idle();
      assertEquals(180, (int)field(editor, "hue"));
      assertEquals(Color.CYAN, style(editor).getColor());
      // At opacity 50 the text blends with the background, so no pixel stays pure cyan.
      slide(field(editor, "opacitySlider"), 0);
      assertEquals(50, style(editor).getOpacity());
      assertEquals(0, Tests.count(preview(editor), 0, 0, 360, 360, Color.CYAN));
   }

   @Test
   public void effectTabDrawsShadowOrGlowWithItsStrength() {
      QuateZaFragment editor = editor(start(null));
      Bitmap plain = preview(editor);
      // Shadow must change the preview, and strength 100 (0.2) must change it again. Turning the
      // effect off must restore the plain preview exactly.
      click(editor, "shadowButton");
      assertEquals(TextEffect.SHADOW, style(editor).getEffect());
      Bitmap shadow = preview(editor);
      assertFalse(plain.sameAs(shadow));
      slide(field(editor, "effectStrengthSlider"), 100);
      assertEquals(0.2F, style(editor).getEffectStrength(), 0.001F);
      assertFalse(shadow.sameAs(preview(editor)));
      click(editor, "glowButton");
      assertEquals(TextEffect.GLOW, style(editor).getEffect());
      click(editor, "noEffectButton");
      assertTrue(plain.sameAs(preview(editor)));
   }

   @Test
   public void backgroundAdjustSlidersChangeThePictureAndZeroRestoresIt() {
      QuateZaFragment editor = editor(start(null));
      int corner = preview(editor).getPixel(5, 5);
      // Judged by pixel (5, 5), these sliders adjust the background picture. shadowOffsetY 100
      // gives 80 and a redder corner, shadowOffsetX 0 gives -100 and a changed corner, and
      // glowOffset 0 turns it grey. Putting each slider back to 50 restores the original pixel.
      slide(field(editor, "shadowOffsetYSlider"), 100);
      assertEquals(80, style(editor).getShadowOffsetY());
      assertTrue(Color.red(preview(editor).getPixel(5, 5)) > Color.red(corner));
      slide(field(editor, "shadowOffsetYSlider"), 50);
      slide(field(editor, "shadowOffsetXSlider"), 0);
      assertEquals(-100, style(editor).getShadowOffsetX());
      assertNotEquals(corner, preview(editor).getPixel(5, 5));
      slide(field(editor, "shadowOffsetXSlider"), 50);
      slide(field(editor, "glowOffsetSlider"), 0);
      int grey = preview(editor).getPixel(5, 5);
      assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
      slide(field(editor, "glowOffsetSlider"), 50);
      assertEquals(corner, preview(editor).getPixel(5, 5));
   }

   @Test
   @Config(shadows = NoRenderScript.class)
   public void blurTabBlursThePicture() throws Exception {
      MainActivity activity = start(null);
      QuateZaFragment editor = editor(activity);
      File halves = new File(activity.getCacheDir(), "halves.png");
      try (FileOutputStream out = new FileOutputStream(halves)) {
         out.write(png(Color.BLACK, Color.WHITE));
      }
      // The file's left half is black and its right half white, so pixel (48, 2), two columns left
      // of the seam, starts pure black.
      activity.onImageFileSelected(halves.getPath());
      idle();
      assertEquals(Color.BLACK, preview(editor).getPixel(48, 2));
      slide(field(editor, "blurSlider"), 100);
      assertEquals(10, style(editor).getBlur());
      // The test waits for the blurred result. A red channel strictly between 0 and 255 shows that
      // white has bled across the seam.
      Tests.await(() -> preview(editor).getPixel(48, 2) != Color.BLACK);
      int edge = preview(editor).getPixel(48, 2);
      assertTrue(Color.red(edge) > 0 && Color.red(edge) < 255);
   }

   @Test
   @Config(shadows = HeldRenderScript.class)
   public void backgroundChosenDuringABlurIsShownBlurredAndTheOldOneStaysValidMeanwhile() throws Exception {
      MainActivity activity = start(null);
      QuateZaFragment editor = editor(activity);
      RecyclerView grid = list(editor, ImageAdapter.class);
      ImageView image = editor.requireView().findViewById(R.id.image);
      click(grid, 1);
      slide(field(editor, "blurSlider"), 100);
      // Waits until exactly one blur, for background 1, is held at the gate before background 2 is
      // chosen.
      Tests.await(() -> HeldRenderScript.GATE.getQueueLength() == 1);
      click(grid, 2);
      // Recorded while the first blur is still held, which is when the old background must still
      // be drawable.
      boolean recycled = ((BitmapDrawable)image.getDrawable()).getBitmap().isRecycled();
      // the old background's blur ends first, then the new one's
      HeldRenderScript.GATE.release();
      // A fixed 500 ms allowance for the first blur to complete before idle() and the second
      // release.
      Thread.sleep(500);
      idle();
      HeldRenderScript.GATE.release();
      int chosen = BitmapFactory.decodeStream(activity.getAssets().open(((ImageAdapter)grid.getAdapter()).getItem(2).getPath())).getPixel(0, 0);
      // Passes once the preview's corner shows background 2's top left pixel, so the later choice
      // wins.
      Tests.await(() -> preview(editor).getPixel(5, 5) == chosen);
      assertFalse(recycled);
   }

   @Test
   public void referenceTabStylesAndSizesTheReference() {
      QuateZaFragment editor = editor(start(null));
      Bitmap before = preview(editor);
      click(editor, "referenceBoldButton");
      click(editor, "referenceItalicButton");
      assertTrue(style(editor).isReferenceBold() && style(editor).isReferenceItalic());
      assertEquals(ACCENT, tint(editor, "referenceItalicButton"));
      Bitmap styled = preview(editor);
      assertFalse(before.sameAs(styled));
      // Reference size 100 maps to 100 percent, against 40 percent at slider 0.
      slide(field(editor, "referenceSizeSlider"), 100);
      assertEquals(100, style(editor).getFontPercent());
      assertFalse(styled.sameAs(preview(editor)));
   }

   @Test
   public void dragMovesTheTextAndPinchNarrowsIt() {
      QuateZaFragment editor = editor(start(null));
      TextStyleModel style = style(editor);
      View image = editor.requireView().findViewById(R.id.image);
      Bitmap before = preview(editor);
      drag(image, 0, 40);
      // A free drag sets the anchor to NONE and moves the text down.
      assertEquals(AnchorMode.NONE, style.getAnchorMode());
      assertTrue(style.getY() > 0);
      assertFalse(before.sameAs(preview(editor)));
      long down = SystemClock.uptimeMillis();
      // Each row's first value is the gap between the fingers. Pointer 0 sits at 160 - span / 2
      // and pointer 1 at 160 + span / 2, so the pinch closes from 300 to 200 pixels around x 160.
      // The first event carries pointer 0 only.
      float[][] spans = {{300}, {300, 300}, {280}, {250}, {220}, {200}, {200, 200}};
      // The index shift marks pointer 1 as the finger going down or up.
      int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
         MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
         MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
      for (int i = 0; i < actions.length; i++) {
         int pointers = i == 0 ? 1 : 2;
         MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
         MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
         for (int p = 0; p < pointers; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = p;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = 160 + (p == 0 ? -1 : 1) * spans[i][0] / 2;
            coords[p].y = 100;
         }
         image.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, actions[i], pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
      }
      idle();
      // The narrowed width must fall between 50 and 80 percent, with the centre staying at 50
      // percent.
      float center = style.getX() + style.getWidth() / 2;
      assertTrue(style.getWidth() < 80.0F && style.getWidth() > 50.0F);
      assertEquals(50.0F, center, 0.01F);
   }

   @Test
   public void doubleTapEditsTheTextOnlyWhereTheProjectAllowsIt() {
      // A null reference gives an editable quote. The given reference must open no edit dialog, so
      // the latest dialog stays the earlier one.
      for (String reference : new String[]{null, "proverbs/proverbs-3/5"}) {
         QuateZaFragment editor = editor(start(reference));
         View image = editor.requireView().findViewById(R.id.image);
         AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
         Bitmap before = preview(editor);
         long now = SystemClock.uptimeMillis();
         int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
         for (int i = 0; i < 4; i++) {
            // Event times are 0, 50, 150 and 200 ms, so the second press comes 100 ms after the
            // first release.
            image.dispatchTouchEvent(MotionEvent.obtain(now + (i / 2) * 100, now + i * 50 + (i / 2) * 50, actions[i], 100, 100, 0));
         }
         idle();
         AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
         if (reference != null) {
            assertSame(earlier, dialog);
            continue;
         }
         EditText input = (EditText)shadowOf(dialog).getView();
         // The dialog starts with the quote's current text, and confirming new text must redraw
         // the preview.
         assertEquals("The Lord is my shepherd; I shall not want.", input.getText().toString());
         input.setText("Be still");
         dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
         idle();
         assertFalse(before.sameAs(preview(editor)));
      }
   }
}
