/*
 * Wraps the parsed config JSON. Fonts are read eagerly in the constructor, so a bad font list
 * fails the whole config. All other sections are read lazily with the lenient opt getters, which
 * give null, 0 or an empty set when a value is missing. Fonts is a list that falls back to a
 * default font. Assets lists the images in an assets folder as an ImageList.
 */
package app.quateza;

import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import l2.ImageEntry;
import l2.ImageList;
import l2.ProjectSettings;

/**
 * The app's bundled config (assets/config.json): named sections of settings, the fonts, the
 * enabled feature ids, the largest download and the project settings.
 */
public class Config {
   private final JSONObject json;
   private final Assets assets;
   private final Fonts fonts = new Fonts();

   public Config(JSONObject json, AssetManager assetManager) throws JSONException {
      this.json = json;
      this.assets = new Assets(assetManager);
      // getJSONArray and getString throw JSONException when "fonts", "name" or "file" is missing.
      // AppContext turns that into an IllegalStateException.
      JSONArray fontList = json.getJSONArray("fonts");
      for (int i = 0; i < fontList.length(); i++) {
         JSONObject font = fontList.getJSONObject(i);
         // A font without a "default" entry counts as not default.
         this.fonts.add(new Font(font.getString("name"), font.getString("file"), font.optBoolean("default")));
      }
   }

   public Fonts getFonts() {
      return this.fonts;
   }

   public Assets getAssets() {
      return this.assets;
   }

   /**
    * The value of key in section, or null when either is missing.
    */
   public String getString(String section, String key) {
      JSONObject values = this.json.optJSONObject(section);
      // The has check separates a missing key, which gives null, from a present but empty value.
      return values != null && values.has(key) ? values.optString(key) : null;
   }

   public String getValue(String section, String key) {
      return this.getString(section, key);
   }

   public long getMaxSize() {
      // Gives 0 when "max-size" is absent or not a number.
      return this.json.optLong("max-size");
   }

   public Set<Integer> getFeatures() {
      Set<Integer> features = new HashSet<>();
      JSONArray ids = this.json.optJSONArray("features");
      // A missing "features" array gives an empty set, and non-numeric entries are added as 0.
      for (int i = 0; ids != null && i < ids.length(); i++) {
         features.add(ids.optInt(i));
      }

      return features;
   }

   /**
    * The settings that the app starts with.
    */
   public JSONObject getSettingDefaults() {
      // Null when the config has no "settings" object.
      return this.json.optJSONObject("settings");
   }

   public ProjectSettings getProjectSettings() {
      return new ProjectSettings(this.json.optJSONObject("project-settings"));
   }

   public static class Font {
      private final String name;
      private final String file;
      private final boolean isDefault;

      Font(String name, String file, boolean isDefault) {
         this.name = name;
         this.file = file;
         this.isDefault = isDefault;
      }

      public String getName() {
         return this.name;
      }

      public String getFile() {
         return this.file;
      }
   }

   public static class Fonts extends ArrayList<Font> {
      /**
       * The font marked default, else the first.
       */
      public Font getDefault() {
         // The first font marked default wins when several are marked. An empty list makes get(0)
         // throw IndexOutOfBoundsException.
         for (Font font : this) {
            if (font.isDefault) {
               return font;
            }
         }

         return this.get(0);
      }

      /**
       * The font of that name, else the default.
       */
      public Font find(String name) {
         for (Font font : this) {
            // The match is exact and case-sensitive. A null name never matches and gives the
            // default font.
            if (font.name.equals(name)) {
               return font;
            }
         }

         return this.getDefault();
      }
   }

   /**
    * The pictures bundled in an assets folder.
    */
   public static class Assets {
      private final AssetManager manager;

      Assets(AssetManager manager) {
         this.manager = manager;
      }

      public ImageList list(String folder) {
         ImageList images = new ImageList();
         try {
            // For example, folder "backgrounds" holding "a.jpg" gives the entry path
            // "backgrounds/a.jpg". An IOException while listing becomes an IllegalStateException.
            for (String name : this.manager.list(folder)) {
               images.add(new ImageEntry(folder + "/" + name));
            }
         } catch (IOException e) {
            throw new IllegalStateException("Cannot list assets/" + folder, e);
         }

         return images;
      }
   }
}
