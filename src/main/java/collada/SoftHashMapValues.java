package collada;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Value collection
 *
 */
public final class SoftHashMapValues extends AbstractCollection {

  final SoftHashMap map;

  /**
   * Create a new value collection
   *
   * @param map the hash map
   */
  public SoftHashMapValues(final SoftHashMap map) {
    // The map is held directly rather than copied, so this collection always reflects the current
    // contents of the map.
    this.map=map;
  }

  /* (non-Javadoc)
   * @see java.util.Collection#contains(java.lang.Object)
   */
  @Override public final boolean contains(final Object o) {
    // Delegates to the map; the cost is that of containsValue on it.
    return this.map.containsValue(o);
  }

  /**
   * @see java.util.Collection#iterator()
   */
  @Override public final Iterator iterator() {
    return new ValueIterator(this);
  }

  /**
   * @see java.util.Collection#size()
   */
  @Override public final int size() {
    // The size always matches the map, since each map entry yields exactly one value.
    return this.map.size();
  }
}
