/*
 * Static fallback for onOption that ignores the choice and closes the dialog.
 */
package t1;

/**
 * Defaults for dialog listeners.
 */
public final class DialogListenerDefaults {
   private DialogListenerDefaults() {
   }

   /**
    * A dialog without options has nothing to choose, so an option closes it.
    */
   public static void onOption(DialogListener listener, DialogHandle dialog, int which, boolean checked) {
      dialog.dismiss();
   }
}
