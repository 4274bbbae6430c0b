/*
 * Continues an export after the download listener's onAfterRetry fires: it reopens the progress
 * dialog for the callback's share mode, then hands the audio to ExportCallback.onReady.
 */
package app.quateza;

import r1.AudioItem;
import s1.DownloadListener;

class ExportCallbackAfter implements DownloadListener {
   final ExportCallback callback;
   final AudioItem audio;

   ExportCallbackAfter(ExportCallback callback, AudioItem audio) {
      this.callback = callback;
      this.audio = audio;
   }

   @Override
   public void onAfterRetry() {
      QuateZaFragment.showProgressDialogOf(this.callback.fragment, this.callback.share);
      this.callback.onReady(this.audio);
   }
}
