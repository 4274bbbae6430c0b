/*
 * Two anchoring modes for text; TextStyleModel defaults to CENTER.
 */
package l2;

public enum AnchorMode {
   CENTER, NONE
}
