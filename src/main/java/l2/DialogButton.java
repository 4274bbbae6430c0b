/*
 * Buttons a DialogBuilder can show; YES becomes positive, the others negative.
 */
package l2;

public enum DialogButton {
   CANCEL, YES, NO
}
