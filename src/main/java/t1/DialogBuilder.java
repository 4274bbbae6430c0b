/*
 * Collects a dialog's text, optional spinner and button set; build turns them into an AlertDialog,
 * not yet shown, whose buttons report to the listener with a handle that dismisses it.
 */
package t1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import java.util.EnumSet;

import l2.DialogButton;
import l2.ProgressStyle;

/**
 * Describes a dialog: title, message, an optional progress indicator, its buttons and who hears
 * them.
 */
public class DialogBuilder {
   private final String title;
   private final String message;
   private ProgressStyle progressStyle;
   /**
    * Empty by default, so a dialog built without setButtons has no buttons.
    */
   private EnumSet<DialogButton> buttons = EnumSet.noneOf(DialogButton.class);
   private DialogListener listener;

   public DialogBuilder(String title, String message) {
      this.title = title;
      this.message = message;
   }

   public void setProgressStyle(ProgressStyle progressStyle) {
      this.progressStyle = progressStyle;
   }

   public void setButtons(EnumSet<DialogButton> buttons) {
      this.buttons = buttons;
   }

   public void setListener(DialogListener listener) {
      this.listener = listener;
   }

   /**
    * YES is the positive button; NO and CANCEL are the negative one.
    */
   public AlertDialog build(Context context) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(this.title).setMessage(this.message);
      // Only INDETERMINATE adds a view; null shows the title and message alone.
      if (this.progressStyle == ProgressStyle.INDETERMINATE) {
         ProgressBar bar = new ProgressBar(context);
         bar.setIndeterminate(true);
         builder.setView(bar);
      }

      AlertDialog dialog = builder.create();
      for (DialogButton button : this.buttons) {
         // NO and CANCEL share the negative slot and setButton replaces it; EnumSet iterates in
         // declaration order CANCEL, YES, NO, so with both present NO is the one shown.
         int which = button == DialogButton.YES ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
         int label = button == DialogButton.YES ? android.R.string.yes : button == DialogButton.NO ? android.R.string.no : android.R.string.cancel;
         dialog.setButton(which, context.getString(label), (d, w) -> {
            // The listener is read at click time, so one set after build is still used; with none,
            // clicks call nothing.
            if (this.listener != null) {
               // dialog::dismiss serves as the DialogHandle the listener may use to close the
               // dialog.
               this.listener.onButton(dialog::dismiss, button);
            }
         });
      }

      return dialog;
   }
}
