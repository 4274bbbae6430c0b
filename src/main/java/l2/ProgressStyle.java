/*
 * Progress styles; DialogBuilder adds a spinning bar for INDETERMINATE.
 */
package l2;

public enum ProgressStyle {
   INDETERMINATE
}
