/*
 * Ties an audio item's readiness to its record and turns the end of its work into a call on the
 * download listener it inherits from AudioItem.
 */
package b2;

import r1.AudioItem;

/**
 * The audio item that an export waits on: done once its record is ready, when its done callback
 * tells the download listener.
 */
public class ExportCallbackType extends AudioItem {
   public ExportCallbackType(String fileName) {
      super(fileName);
   }

   public boolean isDone() {
      return this.getRecord().isReady();
   }

   public DoneCallback getDoneCallback() {
      // The listener is read when the callback runs, not when it is made, so one set later is
      // still called; with none set the callback does nothing.
      return () -> {
         if (this.downloadListener != null) {
            this.downloadListener.onAfterRetry();
         }
      };
   }

   public interface DoneCallback {
      void onDone();
   }
}
