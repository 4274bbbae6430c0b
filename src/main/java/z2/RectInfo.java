/*
 * Immutable pixel position: the x and y of a rectangle's top left corner.
 */
package z2;

/**
 * The top left corner of a placed rectangle, in pixels.
 */
public class RectInfo {
   private final int x;
   private final int y;

   public RectInfo(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }
}
