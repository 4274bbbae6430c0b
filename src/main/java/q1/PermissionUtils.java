/*
 * Static checks of the Android version and of whether shared storage is mounted and writable.
 */
package q1;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

public final class PermissionUtils {
   private PermissionUtils() {
   }

   /**
    * From Android 10 (SDK 29) apps write to shared storage without a permission.
    */
   public static boolean isScoped() {
      return Build.VERSION.SDK_INT >= 29;
   }

   /**
    * True when the shared storage is mounted and the app may write to it.
    */
   public static boolean hasStorage(Context context) {
      // Example: on SDK 28 with storage mounted but the write permission denied this is false; on
      // SDK 29 only the mount state counts.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
         && (isScoped() || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
   }
}
