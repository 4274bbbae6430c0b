/*
 * Callbacks for a dialog's button presses and option toggles.
 */
package t1;

import l2.DialogButton;

public interface DialogListener {
   void onButton(DialogHandle dialog, DialogButton button);

   void onOption(DialogHandle dialog, int which, boolean checked);
}
