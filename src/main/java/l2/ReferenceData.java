/*
 * Holds the EntryItem a reference resolved to, exactly as given, possibly null.
 */
package l2;

import l3.EntryItem;

/**
 * The item that a project reference resolves to; null when it names none.
 */
public class ReferenceData {
   private final EntryItem item;

   public ReferenceData(EntryItem item) {
      this.item = item;
   }

   public EntryItem getItem() {
      return this.item;
   }
}
