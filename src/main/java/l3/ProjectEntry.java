/*
 * Parses one entry's JSON: an optional default font, an optional list of offered fonts and a
 * required object of items keyed by id, each turned into an EntryItem.
 */
package l3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An entry of a project: the font it is shown in, the fonts it offers and its items.
 */
public class ProjectEntry {
   private final String id;
   private final String fontName;
   private final List<String> fonts = new ArrayList<>();
   private final Map<String, EntryItem> items = new HashMap<>();

   public ProjectEntry(String id, JSONObject json) throws JSONException {
      this.id = id;
      // A missing font key gives an empty name, not null.
      this.fontName = json.optString("font");
      JSONArray fontNames = json.optJSONArray("fonts");
      for (int i = 0; fontNames != null && i < fontNames.length(); i++) {
         this.fonts.add(fontNames.getString(i));
      }

      // getJSONObject throws when items is missing, failing this entry and with it the project.
      JSONObject itemList = json.getJSONObject("items");
      for (Iterator<String> ids = itemList.keys(); ids.hasNext(); ) {
         String itemId = ids.next();
         this.items.put(itemId, new EntryItem(itemId, itemList.getJSONObject(itemId)));
      }
   }

   public String getId() {
      return this.id;
   }

   public String getFontName() {
      return this.fontName;
   }

   public List<String> getFonts() {
      // Returns the live list, so a caller that changes it changes this entry.
      return this.fonts;
   }

   public EntryItem findItem(String itemId) {
      // Null for an unknown id.
      return this.items.get(itemId);
   }
}
