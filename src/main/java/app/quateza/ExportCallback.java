/*
 * Relays the outcome of one audio export back to QuateZaFragment, for a fixed entry item and share
 * mode. A ready audio's path goes on to saveAndShareOf. A download request registers an
 * ExportCallbackAfter and asks the fragment to download. An error hides the progress and shows the
 * record's error message.
 */
package app.quateza;

import l3.EntryItem;
import r1.AudioItem;
import s1.ExportListener;

class ExportCallback implements ExportListener {
   final QuateZaFragment fragment;
   final EntryItem item;
   final int share;

   ExportCallback(QuateZaFragment fragment, EntryItem item, int share) {
      this.fragment = fragment;
      this.item = item;
      this.share = share;
   }

   @Override
   public void onReady(AudioItem audio) {
      String path = audio.getRecord().getPath();
      QuateZaFragment.saveAndShareOf(this.fragment, this.item, path, this.share);
   }

   @Override
   public void onDownloadRequested(AudioItem addedItem) {
      this.fragment.hideProgress();
      addedItem.setDownloadListener(new ExportCallbackAfter(this, addedItem));
      QuateZaFragment.requestAudioDownloadOf(this.fragment, addedItem);
   }

   @Override
   public void onError(AudioItem audio) {
      this.fragment.hideProgress();
      String msg = audio.getRecord().getErrorMessage();
      this.fragment.showError(msg);
   }

   @Override
   public void onRetry(AudioItem audio) {
      // A retry takes the same path as a first download request, so a fresh ExportCallbackAfter is
      // registered on the audio each time.
      this.onDownloadRequested(audio);
   }
}
