/*
 * Lets a listener close the dialog without holding the dialog itself.
 */
package t1;

/**
 * The dialog that a DialogListener is told about.
 */
public interface DialogHandle {
   void dismiss();
}
