/*
 * Four callbacks reporting an audio item's state during an export: ready, download requested,
 * error, retry.
 */
package s1;

import r1.AudioItem;

/**
 * Told how the audio of an entry item stands when an export asks for it.
 */
public interface ExportListener {
   void onReady(AudioItem audio);

   void onDownloadRequested(AudioItem audio);

   void onError(AudioItem audio);

   void onRetry(AudioItem audio);
}
