/*
 * Draws a quote and its optional reference as two stacked StaticLayouts. layout builds both with
 * sizes and widths taken as percentages of the canvas width. measureText sums their heights.
 * drawText positions and rotates the block, then draw paints each layout with its effect, an
 * optional contrasting stroke, and a fill.
 */
package app.quateza;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import l2.AnchorMode;
import l2.TextEffect;
import l2.TextStyleModel;
import y1.LoadedFont;
import z2.StringUtils;

/**
 * Lays out and draws the quote and, under it, its reference as the style says. The style's
 * percentages resolve against its canvas width and height.
 */
public class TextRenderer {
   /**
    * The height in pixels of the block that drawText draws.
    */
   public int measureText(TextStyleModel style, LoadedFont font, String text, String refText) {
      return this.height(this.layout(style, font, text, refText));
   }

   /**
    * Draws the text wrapped to the style's width at its x, and at its y or centred on the canvas
    * as the anchor mode says, turned about the block's centre; returns the block's height.
    */
   public int drawText(Canvas canvas, TextStyleModel style, LoadedFont font, String text, String refText) {
      StaticLayout[] layouts = this.layout(style, font, text, refText);
      int height = this.height(layouts);
      // Takes x as a percentage of the canvas width. For example, x 10 on a 1080 px canvas gives
      // 108 px.
      float x = style.getX() * style.getCanvasWidth() / 100.0F;
      // CENTER ignores the style's y. For example, a 400 px block on a 1920 px canvas starts at
      // 760 px.
      float y = style.getAnchorMode() == AnchorMode.CENTER
         ? (style.getCanvasHeight() - height) / 2.0F
         : style.getY() * style.getCanvasHeight() / 100.0F;
      canvas.save();
      // Rotation is in hundredths of a turn, so 25 gives 90 degrees. The pivot is the centre of
      // the block, using the main layout's wrap width.
      canvas.rotate(style.getRotation() * 3.6F, x + layouts[0].getWidth() / 2.0F, y + height / 2.0F);
      canvas.translate(x, y);
      for (StaticLayout layout : layouts) {
         if (layout != null) {
            this.draw(canvas, layout, style);
            // Moving down by each layout's height places the reference directly under the quote.
            canvas.translate(0.0F, layout.getHeight());
         }
      }

      canvas.restore();
      return height;
   }

   private int height(StaticLayout[] layouts) {
      int height = 0;
      for (StaticLayout layout : layouts) {
         height += layout != null ? layout.getHeight() : 0;
      }

      return height;
   }

   /**
    * The main text's layout, then the reference's (null when there is no reference text).
    */
   private StaticLayout[] layout(TextStyleModel style, LoadedFont font, String text, String refText) {
      // For example, size 5 on a 1080 px canvas gives 54 px text, and a fontPercent of 70 makes
      // the reference 37.8 px.
      float size = style.getSize() * style.getCanvasWidth() / 100.0F;
      StaticLayout reference = StringUtils.isBlank(refText) ? null
         : this.layout(style, font, refText, size * style.getFontPercent() / 100.0F, style.isReferenceBold(), style.isReferenceItalic());
      return new StaticLayout[]{this.layout(style, font, text, size, style.isBold(), style.isItalic()), reference};
   }

   @SuppressWarnings("deprecation")
   private StaticLayout layout(TextStyleModel style, LoadedFont font, String text, float size, boolean bold, boolean italic) {
      TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      paint.setTypeface(font.getTypeface());
      paint.setTextSize(size);
      paint.setFakeBoldText(bold);
      // A negative skew slants the glyphs right, imitating italic without an italic typeface.
      paint.setTextSkewX(italic ? -0.25F : 0.0F);
      // Clamped to at least 1 px so a zero width still gives a valid layout.
      int width = Math.max(1, (int)(style.getWidth() * style.getCanvasWidth() / 100.0F));
      Layout.Alignment alignment;
      switch (style.getAlignment()) {
         case LEFT:
            alignment = Layout.Alignment.ALIGN_NORMAL;
            break;
         case RIGHT:
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
            break;
         default:
            alignment = Layout.Alignment.ALIGN_CENTER;
            break;
      }

      // Uses single line spacing with no extra spacing and no font padding, so the heights summed
      // above are exactly the drawn heights.
      return new StaticLayout(text, paint, width, alignment, 1.0F, 0.0F, false);
   }

   /**
    * The effect (a shadow down and right, or a glow in the text's colour, as wide as the strength
    * times the text size) goes under the first pass; a stroke in a contrasting colour, as wide as
    * the stroke times the text size, goes under the fill.
    */
   private void draw(Canvas canvas, StaticLayout layout, TextStyleModel style) {
      TextPaint paint = layout.getPaint();
      // Opacity 0 to 100 maps to alpha 0 to 255 with integer division. For example, 50 gives 127.
      int alpha = style.getOpacity() * 255 / 100;
      int color = style.getColor();
      // The radius scales with the text size, and the shadow is offset by half the radius on both
      // axes.
      float radius = style.getEffectStrength() * paint.getTextSize();
      if (style.getEffect() == TextEffect.SHADOW) {
         paint.setShadowLayer(radius, radius / 2.0F, radius / 2.0F, Color.argb(alpha, 0, 0, 0));
      } else if (style.getEffect() == TextEffect.GLOW) {
         paint.setShadowLayer(radius, 0.0F, 0.0F, color);
      }

      if (style.getStroke() > 0.0F) {
         // Weighted brightness with a threshold of 128 scaled by 1000. For example, yellow
         // (255,255,0) scores 225930, which counts as light and gets a black stroke.
         boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(style.getStroke() * paint.getTextSize());
         paint.setColor(light ? Color.BLACK : Color.WHITE);
         paint.setAlpha(alpha);
         layout.draw(canvas);
         // The effect is cleared after the stroke pass so the fill is drawn without it. With no
         // stroke, the effect stays on the fill instead.
         paint.clearShadowLayer();
      }

      // The paint belongs to the layout and persists between calls, so style, colour and alpha are
      // reset before the fill.
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);
      paint.setAlpha(alpha);
      layout.draw(canvas);
   }
}
