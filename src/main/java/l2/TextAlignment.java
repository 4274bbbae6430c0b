/*
 * Horizontal alignment of the text; TextStyleModel defaults to CENTER.
 */
package l2;

public enum TextAlignment {
   LEFT, CENTER, RIGHT
}
