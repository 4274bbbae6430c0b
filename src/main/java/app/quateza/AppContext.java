/*
 * Serves the bundled JSON assets to the rest of the app and loads each one only on first use.
 * getConfig parses assets/config.json. getSettings builds the settings store from that config's
 * defaults, so asking for settings loads the config first. Projects are parsed from
 * assets/projects and kept in a map by id. getShareText joins a project's entry item text with its
 * reference.
 */
package app.quateza;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import l3.EntryItem;
import l3.EntryReference;
import l3.Project;
import l3.ProjectEntry;
import r1.SettingsStore;
import y1.FileUtils;

/**
 * The app: reads the bundled config and projects from assets and holds the settings.
 */
public class AppContext extends Application {
   private Config config;
   private SettingsHolder settings;
   private final Map<String, Project> projects = new HashMap<>();

   public Config getConfig() {
      if (this.config == null) {
         try {
            // A read or parse failure becomes an unchecked IllegalStateException, so callers never
            // handle the checked exceptions. Nothing is cached on failure, so the next call tries
            // again.
            this.config = new Config(this.readJson("config.json"), this.getAssets());
         } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the config", e);
         }
      }

      return this.config;
   }

   public SettingsHolder getSettings() {
      if (this.settings == null) {
         SettingsStore store = new SettingsStore(
            this.getSharedPreferences("settings", Context.MODE_PRIVATE), this.getConfig().getSettingDefaults(), this.getExternalFilesDir("audio"));
         this.settings = new SettingsHolder(store);
      }

      return this.settings;
   }

   /**
    * The project bundled as assets/projects/ID.json, opened once; null for a null or unknown id.
    */
   public Project openProject(String id) {
      if (id != null && !this.projects.containsKey(id)) {
         try {
            // A missing asset returns null below without caching anything, so a later call for the
            // same id reads the assets again.
            this.projects.put(id, new Project(this.readJson("projects/" + id + ".json")));
         } catch (FileNotFoundException e) {
            return null;
         } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read project " + id, e);
         }
      }

      return id != null ? this.projects.get(id) : null;
   }

   /**
    * The quote and its reference, as shared beside the image; blank for an unknown item.
    */
   public String getShareText(EntryReference reference) {
      // The reference itself must not be null; only its parts may fail to resolve. For example,
      // text "Be kind" with reference text "Book 1:2" gives "Be kind (Book 1:2)".
      Project project = this.openProject(reference.getProjectId());
      ProjectEntry entry = project != null ? project.findEntry(reference.getEntryId()) : null;
      EntryItem item = entry != null ? entry.findItem(reference.getItemId()) : null;
      return item != null ? item.getText() + " (" + item.getReferenceText() + ")" : "";
   }

   /**
    * The folder, under the shared media folders, that saved images go to.
    */
   public String getMediaDir() {
      return this.getConfig().getString("app", "media-dir");
   }

   private JSONObject readJson(String path) throws IOException, JSONException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The whole asset is copied into memory first, and try-with-resources closes the stream
      // before parsing starts.
      try (InputStream in = this.getAssets().open(path)) {
         FileUtils.copy(in, out);
      }

      // The asset bytes are decoded as UTF-8 before they are parsed as JSON.
      return new JSONObject(out.toString("UTF-8"));
   }
}
