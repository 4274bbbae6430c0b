/*
 * Unit tag passed to TextStyleModel's size, y and rotation setters.
 */
package l2;

public enum TextSizeUnit {
   PERCENT
}
