/*
 * Wraps SharedPreferences with fallbacks from the config and maps audio items to files in one
 * folder.
 */
package r1;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.File;

import b2.ExportCallbackType;

/**
 * The app's stored settings over the config's defaults, and the folder that downloaded audio is
 * kept in.
 */
public class SettingsStore {
   private final SharedPreferences preferences;
   private final JSONObject defaults;
   private final File audioDir;

   public SettingsStore(SharedPreferences preferences, JSONObject defaults, File audioDir) {
      this.preferences = preferences;
      this.defaults = defaults;
      this.audioDir = audioDir;
   }

   /**
    * The stored value, else the config's, else defaultValue.
    */
   public String get(String key, String defaultValue) {
      // Example: with no stored theme and config theme "dark", get("theme", "light") gives "dark";
      // with neither, "light".
      return this.preferences.getString(key, this.defaults.optString(key, defaultValue));
   }

   /**
    * Records that a download has been saved.
    */
   public void setSaved(boolean saved) {
      // apply writes in the background and returns at once.
      this.preferences.edit().putBoolean("saved", saved).apply();
   }

   /**
    * Where the audio item is kept on the device.
    */
   public File getAudioFile(AudioItem audio) {
      // Built from the folder and file name on every call; nothing is created on disk.
      return new File(this.audioDir, audio.getFileName());
   }

   /**
    * The path of the audio item's saved file, or defaultValue while it is not on the device.
    */
   public String getSavedPath(ExportCallbackType audio, String defaultValue) {
      File file = this.getAudioFile(audio);
      // isFile is false for a missing file and for a folder; both give defaultValue.
      return file.isFile() ? file.getPath() : defaultValue;
   }
}
