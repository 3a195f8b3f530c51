/*
 * Interface that returns an ImageBank for an index and a sub-index.
 */
package unnamed;

public interface ElementSource {
   ImageBank getElement(int index, int subIndex);
}
