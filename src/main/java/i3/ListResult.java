/*
 * Wraps a list of strings, held as given and not copied.
 */
package i3;

import java.util.List;

public class ListResult {
   private final List<String> items;

   public ListResult(List<String> items) {
      this.items = items;
   }

   public List<String> getItems() {
      return this.items;
   }
}
