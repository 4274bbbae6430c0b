/*
 * Holds an audio file name, one status record made with the item, and an optional download
 * listener.
 */
package r1;

import l2.TextRecord;
import s1.DownloadListener;

/**
 * The audio of an entry item: its file name, its record and who waits for its download.
 */
public class AudioItem {
   private final String fileName;
   private final TextRecord record = new TextRecord();
   /**
    * Protected so ExportCallbackType's done callback can read it; null until setDownloadListener
    * is called.
    */
   protected DownloadListener downloadListener;

   public AudioItem(String fileName) {
      this.fileName = fileName;
   }

   public String getFileName() {
      return this.fileName;
   }

   public TextRecord getRecord() {
      return this.record;
   }

   public void setDownloadListener(DownloadListener listener) {
      this.downloadListener = listener;
   }
}
