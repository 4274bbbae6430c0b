/*
 * Constants holding the drawable ids for the style buttons, slider icons and tabs. Each is copied
 * from its R.drawable field, so callers in other packages can use these names instead of importing
 * R. The class holds only static constants.
 */
package z1;

import app.quateza.R;

/**
 * Drawables of the buttons, sliders and tabs, handed on from R.
 */
public final class IconIds {
   public static final int ic_bold = R.drawable.ic_bold;
   public static final int ic_italic = R.drawable.ic_italic;
   public static final int ic_align_left = R.drawable.ic_align_left;
   public static final int ic_align_center = R.drawable.ic_align_center;
   public static final int ic_align_right = R.drawable.ic_align_right;
   public static final int ic_effect_none = R.drawable.ic_effect_none;
   public static final int ic_effect_shadow = R.drawable.ic_effect_shadow;
   public static final int ic_effect_glow = R.drawable.ic_effect_glow;
   public static final int ic_color = R.drawable.ic_color;
   public static final int ic_opacity = R.drawable.ic_opacity;
   public static final int ic_width = R.drawable.ic_width;
   public static final int ic_shadow_offset_x = R.drawable.ic_shadow_offset_x;
   public static final int ic_shadow_offset_y = R.drawable.ic_shadow_offset_y;
   public static final int ic_glow_offset = R.drawable.ic_glow_offset;
   public static final int ic_reference = R.drawable.ic_reference;
   public static final int ic_blur = R.drawable.ic_blur;
   public static final int ic_effect_strength = R.drawable.ic_effect_strength;
   public static final int ic_stroke = R.drawable.ic_stroke;
   public static final int ic_background = R.drawable.ic_background;

   /**
    * Private, so that no instances are ever made.
    */
   private IconIds() {
   }
}
