/*
 * Pairs a name with a value, ordered and printed by name alone.
 */
package com.ixledex.serialize;

public final class XmlEntry<T> implements Comparable<XmlEntry<T>> {
   public final String name;
   public final T value;

   public XmlEntry(String name, T value) {
      this.name = name;
      this.value = value;
   }

   @Override
   public final int compareTo(XmlEntry<T> entry) {
      // Values are ignored, so equal names compare as zero; a null name throws.
      return this.name.compareTo(entry.name);
   }

   @Override
   public final String toString() {
      return this.name;
   }
}
