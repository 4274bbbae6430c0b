/*
 * Blank checks: null, empty and whitespace-only text all count as blank.
 */
package z2;

public final class StringUtils {
   private StringUtils() {
   }

   public static boolean isBlank(String text) {
      return text == null || text.trim().isEmpty();
   }

   public static boolean isNotBlank(String text) {
      return !isBlank(text);
   }
}
