/*
 * Holds the EntryReference of the item being edited, fixed for the session's life.
 */
package l3;

/**
 * The item that the editor works on.
 */
public class EditorSession {
   private final EntryReference reference;

   public EditorSession(EntryReference reference) {
      this.reference = reference;
   }

   public EntryReference getReference() {
      return this.reference;
   }
}
