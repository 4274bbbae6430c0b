/*
 * Static helpers for joining folder paths, opening a file in another app through a content uri,
 * and copying one stream into another.
 */
package y1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.quateza.FileResolver;

public final class FileUtils {
   private FileUtils() {
   }

   /**
    * Joins a folder and a name. An image MIME type in place of the folder stands for the shared
    * Pictures folder, where the media store keeps images.
    */
   public static String buildName(String folder, String name) {
      // For example, buildName("image/jpeg", "q.jpg") gives "Pictures/q.jpg", while
      // buildName("exports", "q.jpg") gives "exports/q.jpg".
      String dir = folder.startsWith("image/") ? Environment.DIRECTORY_PICTURES : folder;
      return dir + File.separator + name;
   }

   /**
    * Shows the file in an app that views its type.
    */
   public static void open(Activity activity, String path) {
      FileResolver resolver = new FileResolver(activity);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      Uri uri = resolver.getUriFor(new File(path));
      intent.setDataAndType(uri, resolver.getMimeType(path));
      // Without this grant, the viewing app could not read the content uri that FileResolver hands
      // out.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(intent);
   }

   /**
    * Copies in 8 KiB chunks until read returns no bytes. Neither stream is flushed or closed, so
    * the caller owns both.
    */
   public static void copy(InputStream in, OutputStream out) throws IOException {
      byte[] buffer = new byte[8192];
      for (int count; (count = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, count);
      }
   }
}
