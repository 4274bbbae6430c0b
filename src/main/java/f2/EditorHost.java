/*
 * Callback through which the editor reports a saved image's path and Uri.
 */
package f2;

import android.net.Uri;

/**
 * The screen that hosts the editor; told where a saved image went.
 */
public interface EditorHost {
   void onImageSaved(String path, Uri uri);
}
