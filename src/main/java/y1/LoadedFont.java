/*
 * Pairs a configured font's name with its loaded Typeface; both are fixed at construction.
 */
package y1;

import android.graphics.Typeface;

/**
 * A configured font, loaded.
 */
public class LoadedFont {
   private final String name;
   private final Typeface typeface;

   public LoadedFont(String name, Typeface typeface) {
      this.name = name;
      this.typeface = typeface;
   }

   public String getName() {
      return this.name;
   }

   public Typeface getTypeface() {
      return this.typeface;
   }
}
