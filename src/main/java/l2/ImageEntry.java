/*
 * Holds one image's path, fixed when the entry is made.
 */
package l2;

/**
 * A bundled picture, by its asset path.
 */
public class ImageEntry {
   private final String path;

   public ImageEntry(String path) {
      this.path = path;
   }

   public String getPath() {
      return this.path;
   }
}
