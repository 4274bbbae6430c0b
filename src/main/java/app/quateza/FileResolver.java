/*
 * Converts between uris and local files using the cache's "picked" folder as a scratch area.
 * getFileName copies content uris there, getUriFor exposes files through the manifest's
 * FileProvider authority, and clearTempCache empties the folder.
 */
package app.quateza;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import y1.FileUtils;

/**
 * Turns uris into readable files and files into uris that other apps may open.
 */
public class FileResolver {
   private final Context context;

   public FileResolver(Context context) {
      this.context = context;
   }

   /**
    * A readable file for the uri: a content uri is copied into the temp cache. Null when it cannot
    * be read.
    */
   public String getFileName(Uri uri) {
      if ("file".equals(uri.getScheme())) {
         // A file uri is already a local path and is returned as it is, with no copy made.
         return uri.getPath();
      }

      // The copy is named after the uri's last path segment, so two uris ending in the same
      // segment overwrite each other's copy.
      File file = new File(this.getTempCache(), uri.getLastPathSegment());
      // try-with-resources closes both streams. A read or write failure gives null, which callers
      // must handle.
      try (InputStream in = this.context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
         FileUtils.copy(in, out);
         return file.getPath();
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * A content uri for a file under the app's cache, through the FileProvider of the manifest.
    */
   public Uri getUriFor(File file) {
      return FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".files", file);
   }

   public void clearTempCache() {
      // Deletes only the files directly in the folder; a subfolder that still holds files is not
      // deleted.
      for (File file : this.getTempCache().listFiles()) {
         file.delete();
      }
   }

   public String getMimeType(String name) {
      // Guesses from the file extension alone and gives null when the extension is unknown.
      return URLConnection.guessContentTypeFromName(name);
   }

   private File getTempCache() {
      File dir = new File(this.context.getCacheDir(), "picked");
      // The folder is created on every call if it is missing, so callers never see a missing
      // folder.
      dir.mkdirs();
      return dir;
   }
}
