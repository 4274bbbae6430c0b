/*
 * Reads ints and strings from a JSON section without throwing: a missing or unconvertible key
 * gives 0, a missing string an empty one.
 */
package l2;

import org.json.JSONObject;

/**
 * Named settings read from a section of the config.
 */
public class ProjectSettings {
   private final JSONObject values;

   public ProjectSettings(JSONObject values) {
      this.values = values;
   }

   public int getInt(String key) {
      return this.values.optInt(key);
   }

   public String getString(String key) {
      return this.values.optString(key);
   }
}
