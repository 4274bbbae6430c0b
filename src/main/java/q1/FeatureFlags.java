/*
 * Answers whether a numbered feature is enabled and whether its storage permission is held,
 * starting the system permission request when it is not.
 */
package q1;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Set;

/**
 * The features that the config enables, and the runtime permission each one needs: 204 save
 * image, 205 share image, 206 share video and 209 save video write files, 210 picks an image
 * through the legacy request. Under scoped storage none needs a permission.
 */
public class FeatureFlags {
   private final Activity activity;
   private final Set<Integer> enabled;

   public FeatureFlags(Activity activity, Set<Integer> enabled) {
      this.activity = activity;
      this.enabled = enabled;
   }

   public boolean isEnabled(int feature) {
      return this.enabled.contains(feature);
   }

   /**
    * True when the feature's permission is granted; otherwise asks for it and answers false.
    */
   public boolean checkAccess(int feature) {
      if (PermissionUtils.isScoped()) {
         return true;
      }

      // Only 210 reads; every other number is treated as writing and asks for
      // WRITE_EXTERNAL_STORAGE.
      String permission = feature == 210 ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ContextCompat.checkSelfPermission(this.activity, permission) == PackageManager.PERMISSION_GRANTED) {
         return true;
      }

      // The feature number becomes the request code, so the activity's permission result tells
      // which feature asked; the answer stays false while that request is pending.
      ActivityCompat.requestPermissions(this.activity, new String[]{permission}, feature);
      return false;
   }

   /**
    * As checkAccess, for an enabled feature only.
    */
   public boolean requestAccess(int feature) {
      // The && short-circuits, so a disabled feature is refused without prompting the user.
      return this.isEnabled(feature) && this.checkAccess(feature);
   }
}
