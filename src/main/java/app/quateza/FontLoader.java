/*
 * Resolves a font name through the config's font list and caches one typeface per resolved font.
 */
package app.quateza;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import y1.LoadedFont;

/**
 * Loads the configured fonts from assets/fonts, each once.
 */
public class FontLoader {
   private final Map<String, LoadedFont> loaded = new HashMap<>();

   /**
    * The font of that name; the config's default font for a name it does not list.
    */
   public LoadedFont loadFont(Context context, AppContext appContext, String name) {
      Config.Font font = appContext.getConfig().getFonts().find(name);
      // The cache key is the resolved font name, so every unknown name shares the default font's
      // entry.
      LoadedFont result = this.loaded.get(font.getName());
      if (result == null) {
         // The typeface is read from assets/fonts with the file name that the config gives.
         result = new LoadedFont(font.getName(), Typeface.createFromAsset(context.getAssets(), "fonts/" + font.getFile()));
         this.loaded.put(font.getName(), result);
      }

      return result;
   }
}
