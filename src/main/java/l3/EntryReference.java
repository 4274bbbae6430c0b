/*
 * Splits a slash-separated reference into up to three ids.
 */
package l3;

/**
 * Names one item as "project/entry/item". A null value names nothing, and its ids are null.
 */
public class EntryReference {
   private final String value;
   private final String[] parts;

   public EntryReference(String value) {
      this.value = value;
      // Example: "p1/e2/i3" gives three ids; "p1/e2" has no third, so getItemId returns null;
      // parts past the third are ignored.
      this.parts = value != null ? value.split("/") : new String[0];
   }

   public String getValue() {
      return this.value;
   }

   public String getProjectId() {
      return this.part(0);
   }

   public String getEntryId() {
      return this.part(1);
   }

   public String getItemId() {
      return this.part(2);
   }

   private String part(int index) {
      return index < this.parts.length ? this.parts[index] : null;
   }
}
