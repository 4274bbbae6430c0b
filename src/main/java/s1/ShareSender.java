/*
 * Each share builds a fresh intent; the target package, fixed at construction, decides whether the
 * chooser appears.
 */
package s1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends a JPEG image to another app: the configured one, or the one the user picks from
 * Android's share chooser when none is configured.
 */
public class ShareSender {
   private final Activity activity;
   private final String targetPackage;

   public ShareSender(Activity activity, String targetPackage) {
      this.activity = activity;
      this.targetPackage = targetPackage;
   }

   public void share(String chooserTitle, Uri uri, String shareText) {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("image/jpeg");
      send.putExtra(Intent.EXTRA_STREAM, uri);
      send.putExtra(Intent.EXTRA_TEXT, shareText);
      // Lets the receiving app read the content Uri without a storage permission of its own.
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (this.targetPackage != null) {
         // The named app must be installed: with setPackage and no chooser, startActivity throws
         // ActivityNotFoundException otherwise.
         send.setPackage(this.targetPackage);
         this.activity.startActivity(send);
      } else {
         this.activity.startActivity(Intent.createChooser(send, chooserTitle));
      }
   }
}
