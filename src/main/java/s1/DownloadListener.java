/*
 * Single callback for a finished download; ExportCallbackType's done callback calls it.
 */
package s1;

/**
 * Told when the download of an audio item has finished.
 */
public interface DownloadListener {
   void onAfterRetry();
}
