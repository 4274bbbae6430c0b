/*
 * One mutable set of text style values with getters and setters, together with the canvas size
 * they are measured against and a background source and path. copyFrom turns this model into a
 * copy of another, and isMaskEnabled derives from the blur and offset values whether the
 * background needs the mask. No setter checks ranges, so any value given is stored as is.
 */
package l2;

import android.graphics.Color;

/**
 * How the text stands on the picture. Size, x, width and y are percentages: x, width and size of
 * the canvas width, y of the canvas height. Rotation is a percentage of a full turn. Stroke and
 * effect strength are fractions of the text size, and fontPercent is the reference text's size as
 * a percentage of the main text's.
 */
public class TextStyleModel {
   private int canvasWidth;
   private int canvasHeight;
   private String fontName;
   /**
    * Default 10 percent of the canvas width: on a 1080 px wide canvas the text is 108 px.
    */
   private float size = 10.0F;
   /**
    * With width 90 the default box spans 5 to 95 percent, leaving equal margins; on 1080 px that
    * is 54 px in and 972 px wide.
    */
   private float x = 5.0F;
   private float width = 90.0F;
   /**
    * 0 puts the text at the top edge of the canvas.
    */
   private float y = 0.0F;
   private AnchorMode anchorMode = AnchorMode.CENTER;
   private TextAlignment alignment = TextAlignment.CENTER;
   private boolean bold;
   private boolean italic;
   private boolean referenceBold;
   private boolean referenceItalic;
   private TextEffect effect = TextEffect.NONE;
   /**
    * Default 0.05 of the text size: 5.4 px for 108 px text.
    */
   private float effectStrength = 0.05F;
   /**
    * A packed ARGB colour int; the default is opaque white.
    */
   private int color = Color.WHITE;
   private int opacity = 100;
   private float stroke;
   /**
    * Rotation 25 is a quarter turn, 90 degrees; the default 0 leaves the text upright.
    */
   private int rotation;
   /**
    * Reference text at 70 percent of the main size: 108 px main text gives 75.6 px.
    */
   private int fontPercent = 70;
   private int blur;
   private int shadowOffsetX;
   private int shadowOffsetY;
   private int glowOffset;
   private MediaSource backgroundSource = MediaSource.ASSETS;
   /**
    * Null until setBackground gives a path, so the default ASSETS source names no file.
    */
   private String backgroundPath;

   /**
    * Copies every field one by one; a field added to this class must be added here too, or copies
    * keep their own old value. All fields are primitives, enums or strings, so the two models
    * share no mutable state afterwards.
    */
   public void copyFrom(TextStyleModel other) {
      this.canvasWidth = other.canvasWidth;
      this.canvasHeight = other.canvasHeight;
      this.fontName = other.fontName;
      this.size = other.size;
      this.x = other.x;
      this.width = other.width;
      this.y = other.y;
      this.anchorMode = other.anchorMode;
      this.alignment = other.alignment;
      this.bold = other.bold;
      this.italic = other.italic;
      this.referenceBold = other.referenceBold;
      this.referenceItalic = other.referenceItalic;
      this.effect = other.effect;
      this.effectStrength = other.effectStrength;
      this.color = other.color;
      this.opacity = other.opacity;
      this.stroke = other.stroke;
      this.rotation = other.rotation;
      this.fontPercent = other.fontPercent;
      this.blur = other.blur;
      this.shadowOffsetX = other.shadowOffsetX;
      this.shadowOffsetY = other.shadowOffsetY;
      this.glowOffset = other.glowOffset;
      this.backgroundSource = other.backgroundSource;
      this.backgroundPath = other.backgroundPath;
   }

   public int getCanvasWidth() {
      return this.canvasWidth;
   }

   public void setCanvasWidth(int canvasWidth) {
      this.canvasWidth = canvasWidth;
   }

   public int getCanvasHeight() {
      return this.canvasHeight;
   }

   public void setCanvasHeight(int canvasHeight) {
      this.canvasHeight = canvasHeight;
   }

   public String getFontName() {
      return this.fontName;
   }

   public void setFontName(String fontName) {
      this.fontName = fontName;
   }

   public float getSize() {
      return this.size;
   }

   public void setSize(TextSizeUnit unit, float size) {
      this.size = size;
   }

   public float getX() {
      return this.x;
   }

   public void setX(float x) {
      this.x = x;
   }

   public float getWidth() {
      return this.width;
   }

   public void setWidth(float width) {
      this.width = width;
   }

   public float getY() {
      return this.y;
   }

   public void setY(TextSizeUnit unit, float y) {
      this.y = y;
   }

   public AnchorMode getAnchorMode() {
      return this.anchorMode;
   }

   public void setAnchorMode(AnchorMode anchorMode) {
      this.anchorMode = anchorMode;
   }

   public TextAlignment getAlignment() {
      return this.alignment;
   }

   public void setAlignment(TextAlignment alignment) {
      this.alignment = alignment;
   }

   public boolean isBold() {
      return this.bold;
   }

   public void setBold(boolean bold) {
      this.bold = bold;
   }

   public boolean isItalic() {
      return this.italic;
   }

   public void setItalic(boolean italic) {
      this.italic = italic;
   }

   public boolean isReferenceBold() {
      return this.referenceBold;
   }

   public void setReferenceBold(boolean referenceBold) {
      this.referenceBold = referenceBold;
   }

   public boolean isReferenceItalic() {
      return this.referenceItalic;
   }

   public void setReferenceItalic(boolean referenceItalic) {
      this.referenceItalic = referenceItalic;
   }

   public TextEffect getEffect() {
      return this.effect;
   }

   public void setEffect(TextEffect effect) {
      this.effect = effect;
   }

   public float getEffectStrength() {
      return this.effectStrength;
   }

   public void setEffectStrength(float effectStrength) {
      this.effectStrength = effectStrength;
   }

   public int getColor() {
      return this.color;
   }

   public void setColor(int color) {
      this.color = color;
   }

   /**
    * The colour as #AARRGGBB.
    */
   public String getColorHex() {
      // %08X prints the int as eight unsigned hex digits, alpha first: Color.WHITE gives
      // #FFFFFFFF.
      return String.format("#%08X", this.color);
   }

   public int getOpacity() {
      return this.opacity;
   }

   public void setOpacity(int opacity) {
      this.opacity = opacity;
   }

   public float getStroke() {
      return this.stroke;
   }

   public void setStroke(float stroke) {
      this.stroke = stroke;
   }

   public int getRotation() {
      return this.rotation;
   }

   public void setRotation(TextSizeUnit unit, int rotation) {
      this.rotation = rotation;
   }

   public int getFontPercent() {
      return this.fontPercent;
   }

   public void setFontPercent(int fontPercent) {
      this.fontPercent = fontPercent;
   }

   public int getBlur() {
      return this.blur;
   }

   public void setBlur(int blur) {
      this.blur = blur;
   }

   public int getShadowOffsetX() {
      return this.shadowOffsetX;
   }

   public void setShadowOffsetX(int shadowOffsetX) {
      this.shadowOffsetX = shadowOffsetX;
   }

   public int getShadowOffsetY() {
      return this.shadowOffsetY;
   }

   public void setShadowOffsetY(int shadowOffsetY) {
      this.shadowOffsetY = shadowOffsetY;
   }

   public int getGlowOffset() {
      return this.glowOffset;
   }

   public void setGlowOffset(int glowOffset) {
      this.glowOffset = glowOffset;
   }

   /**
    * Source and path are set together, so a path always stays paired with the source it came with.
    */
   public void setBackground(MediaSource source, String path) {
      this.backgroundSource = source;
      this.backgroundPath = path;
   }

   public MediaSource getBackgroundSource() {
      return this.backgroundSource;
   }

   public boolean hasBackgroundPath() {
      return this.backgroundPath != null;
   }

   public String getBackgroundPath() {
      return this.backgroundPath;
   }

   /**
    * The background goes through the mask while it is blurred or adjusted.
    */
   public boolean isMaskEnabled() {
      // Any non-zero value counts, negative offsets included: shadowOffsetY -2 with all else 0
      // gives true.
      return this.blur != 0 || this.shadowOffsetX != 0 || this.shadowOffsetY != 0 || this.glowOffset != 0;
   }
}
