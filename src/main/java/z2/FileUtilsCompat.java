/*
 * Path helpers: turn a string into a File and create the folder a file will be written into.
 */
package z2;

import java.io.File;

public final class FileUtilsCompat {
   private FileUtilsCompat() {
   }

   public static File toFile(String path) {
      return new File(path);
   }

   /**
    * Creates the folder that the file goes into.
    */
   public static void ensureDir(File file) {
      File parent = file.getParentFile();
      // A bare file name has no parent, so nothing is created.
      if (parent != null) {
         parent.mkdirs();
      }
   }
}
