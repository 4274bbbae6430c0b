/*
 * Mutable status of one audio file; AudioItem makes one per item and never replaces it, so every
 * holder sees the same state.
 */
package l2;

/**
 * Where the audio of an item is on the device, whether it is ready, and why it is not.
 */
public class TextRecord {
   private String path;
   private boolean ready;
   private String errorMessage;

   public String getPath() {
      return this.path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public boolean isReady() {
      return this.ready;
   }

   /**
    * A ready record has no error left.
    */
   public void setReady(boolean ready) {
      // A later setReady(true) wipes the message, while setReady(false) leaves it alone, so an
      // error set around a failure survives until the record is ready again.
      this.ready = ready;
      if (ready) {
         this.errorMessage = null;
      }
   }

   public String getErrorMessage() {
      return this.errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }
}
