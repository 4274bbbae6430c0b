/*
 * Where a background comes from; TextStyleModel starts with ASSETS.
 */
package l2;

public enum MediaSource {
   ASSETS, STORAGE
}
