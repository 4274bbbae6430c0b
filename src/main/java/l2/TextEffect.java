/*
 * Effect drawn around the text; TextStyleModel starts with NONE.
 */
package l2;

public enum TextEffect {
   NONE, SHADOW, GLOW
}
