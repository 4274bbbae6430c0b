/*
 * Parses a project JSON object into its name, a set of enabled feature names and a map of entries
 * keyed by id, each entry parsed by ProjectEntry. Callers look entries up with findEntry, and
 * getChildren wraps an entry's font list.
 */
package l3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import i3.ListResult;

/**
 * A bundled project: its name, the features it enables and its entries.
 */
public class Project {
   private final String name;
   private final Features features = new Features();
   private final Map<String, ProjectEntry> entries = new HashMap<>();

   public Project(JSONObject json) throws JSONException {
      // getString throws JSONException when name is missing, so the project fails to load;
      // features may be absent.
      this.name = json.getString("name");
      JSONArray featureIds = json.optJSONArray("features");
      for (int i = 0; featureIds != null && i < featureIds.length(); i++) {
         this.features.enabled.add(featureIds.getString(i));
      }

      // entries is required, and any entry that fails to parse aborts the whole project.
      JSONObject entryList = json.getJSONObject("entries");
      for (Iterator<String> ids = entryList.keys(); ids.hasNext(); ) {
         String id = ids.next();
         this.entries.put(id, new ProjectEntry(id, entryList.getJSONObject(id)));
      }
   }

   public String getName() {
      return this.name;
   }

   public Features getFeatures() {
      return this.features;
   }

   /**
    * Null for an unknown id.
    */
   public ProjectEntry findEntry(String entryId) {
      return this.entries.get(entryId);
   }

   public String getFontName(ProjectEntry entry) {
      return entry.getFontName();
   }

   /**
    * The fonts that the entry may be shown in.
    */
   public ListResult getChildren(ProjectEntry entry) {
      // A null entry gives null, not an empty result.
      return entry != null ? new ListResult(entry.getFonts()) : null;
   }

   public static class Features {
      /**
       * Filled only by Project's constructor, which as the outer class can reach this private set.
       */
      private final Set<String> enabled = new HashSet<>();

      public boolean isEnabled(String feature) {
         return this.enabled.contains(feature);
      }
   }
}
