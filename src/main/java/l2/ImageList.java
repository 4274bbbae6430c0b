/*
 * A plain ArrayList of ImageEntry values with no behaviour added.
 */
package l2;

import java.util.ArrayList;

public class ImageList extends ArrayList<ImageEntry> {
}
