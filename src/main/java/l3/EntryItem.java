/*
 * Builds one item from its JSON object and gives it its own audio item, named by the object's
 * audio field.
 */
package l3;

import org.json.JSONObject;

import b2.ExportCallbackType;

/**
 * One quote: its text, its reference text, its language and its audio.
 */
public class EntryItem {
   private final String id;
   private final String text;
   private final String referenceText;
   private final String language;
   private final ExportCallbackType audio;

   public EntryItem(String id, JSONObject json) {
      this.id = id;
      // optString gives an empty string for a missing key, so text, reference and language are
      // never null.
      this.text = json.optString("text");
      this.referenceText = json.optString("reference");
      this.language = json.optString("language");
      // Each item gets its own audio object, so its record and download listener belong to this
      // item alone.
      this.audio = new ExportCallbackType(json.optString("audio"));
   }

   public String getId() {
      return this.id;
   }

   public String getText() {
      return this.text;
   }

   public String getReferenceText() {
      return this.referenceText;
   }

   public String getLanguage() {
      return this.language;
   }

   public ExportCallbackType getAudio() {
      return this.audio;
   }

   /**
    * Items are kept in one version, so the latest is the item itself.
    */
   public EntryItem getLatest() {
      return this;
   }
}
