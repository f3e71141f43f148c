package collada;

import java.util.Iterator;
import java.util.Map;

/**
 * Value iterator
 *
 */
final class ValueIterator implements Iterator {

  /**
   * Underlying entry iterator
   */
  private Iterator ref=null;

  /**
   * Value collection
   */
  private SoftHashMapValues values;

  /**
   * Create a new value iterator
   *
   * @param values the value collection
   */
  ValueIterator(final SoftHashMapValues values) {
    this.values=values;
    // Iterates over the map's entries and exposes only their values.
    this.ref=this.values.map.iterator();
  }

  /**
   * @see java.util.Iterator#hasNext()
   */
  @Override public final boolean hasNext() {
    return this.ref.hasNext();
  }

  /**
   * @see java.util.Iterator#next()
   */
  @Override public final Object next() {
    return ((Map.Entry)this.ref.next()).getValue();
  }

  /**
   * @see java.util.Iterator#remove()
   */
  @Override public final void remove() {
    // Removes the current entry from the underlying map, not only from this view.
    this.ref.remove();
  }
}
