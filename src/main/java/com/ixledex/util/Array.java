/*
 * Implements a growable list over an Object array. The first size slots hold the elements, and
 * every slot past size is kept null, so removed elements are not retained. Every insertion path
 * calls ensureCapacity before writing; it grows the array by a fixed increment or by doubling.
 * Reads check the index against size rather than the backing length, so get never returns a slot
 * beyond the elements.
 */
package com.ixledex.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.RandomAccess;
import java.util.function.Function;

/**
 * The engine's growable list, backed by an object array. It also serves as a stack: push, pop and
 * peek work on its end.
 * <p>
 * Its iterators don't fail fast: changing the array while iterating it is not detected.
 */
public class Array<T> extends AbstractList<T> implements RandomAccess, Cloneable {
	/**
	 * Shared by every array built with capacity 0, so an empty array allocates nothing until its
	 * first add. ensureCapacity replaces it before any element is stored.
	 */
	private static final Object[] EMPTY = {};
	
	private Object[] items;
	private int size;
	/** The number of slots added when the array is full; 0 doubles the capacity. */
	private final int increment;
	
	
	public Array() {
		this(0, 0);
	}
	
	public Array(int capacity) {
		this(capacity, 0);
	}
	
	/**
	 * @param capacity
	 * 		the number of slots allocated up front
	 * @param increment
	 * 		the number of slots added each time the array is full; 0 doubles its capacity
	 */
	public Array(int capacity, int increment) {
		if (capacity < 0 || increment < 0) {
			throw new IllegalArgumentException("capacity " + capacity + ", increment " + increment);
		}
		this.items = capacity == 0 ? EMPTY : new Object[capacity];
		this.increment = increment;
	}
	
	
	@SafeVarargs
	public static <T> Array<T> of(T... values) {
		// The backing array is sized exactly to the values, so the first add after of must grow
		// it.
		Array<T> a = new Array<>(values.length);
		System.arraycopy(values, 0, a.items, 0, values.length);
		a.size = values.length;
		return a;
	}
	
	/**
	 * Applies a function to each element and collects the results in a new array, in order.
	 */
	public static <A, R> Array<R> map(Iterable<A> values, Function<? super A, ? extends R> f) {
		Array<R> a = new Array<>();
		for (A value : values) {
			a.add(f.apply(value));
		}
		return a;
	}
	
	
	private void ensureCapacity(int minCapacity) {
		if (minCapacity > items.length) {
			// With increment 0 the capacity doubles with a floor of 4, so 0 grows to 4, then 8,
			// then 16. With increment 3, a full capacity of 5 becomes 8. The max with minCapacity
			// covers bulk growth: addAll of 20 elements into a full capacity of 4 needs 24, which
			// beats the doubled 8.
			int grown = increment > 0 ? items.length + increment : Math.max(items.length * 2, 4);
			items = Arrays.copyOf(items, Math.max(grown, minCapacity));
		}
	}
	
	private void checkIndex(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
	}
	
	
	@Override
	public boolean add(T value) {
		ensureCapacity(size + 1);
		items[size++] = value;
		return true;
	}
	
	@Override
	public void add(int index, T value) {
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		ensureCapacity(size + 1);
		// Shifts the tail one slot to the right, starting at index. When index equals size the
		// copy length is 0, and this becomes an append.
		System.arraycopy(items, index, items, index + 1, size - index);
		items[index] = value;
		size++;
	}
	
	@Override
	public boolean addAll(Collection<? extends T> values) {
		// Reserves room for the whole collection once, so the loop can write slots without further
		// capacity checks.
		ensureCapacity(size + values.size());
		for (T value : values) {
			items[size++] = value;
		}
		return !values.isEmpty();
	}
	
	/**
	 * Appends all elements of an iterable, in its order.
	 */
	public void addElements(Iterable<? extends T> values) {
		for (T value : values) {
			add(value);
		}
	}
	
	@Override
	public void clear() {
		// Nulls only the used slots so their elements can be collected. The capacity is kept for
		// reuse.
		Arrays.fill(items, 0, size, null);
		size = 0;
	}
	
	/**
	 * Returns a shallow copy: a new array holding the same elements.
	 */
	@Override
	public Array<T> clone() {
		try {
			@SuppressWarnings("unchecked")
			Array<T> copy = (Array<T>) super.clone();
			// super.clone copies the reference to items, so the backing array must be copied here.
			// Without this, both arrays would write into the same slots.
			copy.items = Arrays.copyOf(items, items.length);
			return copy;
		}
		catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Returns the backing array itself, for fast reads and in-place sorting. Only the first
	 * {@link #size()} slots hold elements, and it is replaced when the array grows.
	 */
	public final Object[] fastAccess() {
		return items;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public T get(int index) {
		checkIndex(index);
		return (T) items[index];
	}
	
	@Override
	public int indexOf(Object value) {
		for (int i = 0; i < size; i++) {
			if (value == null ? items[i] == null : value.equals(items[i])) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public int lastIndexOf(Object value) {
		for (int i = size - 1; i >= 0; i--) {
			if (value == null ? items[i] == null : value.equals(items[i])) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public boolean isEmpty() {
		return size == 0;
	}
	
	/**
	 * Returns the last element without removing it.
	 * 
	 * @throws IndexOutOfBoundsException if the array is empty
	 */
	public T peek() {
		return get(size - 1);
	}
	
	/**
	 * Removes and returns the last element.
	 * 
	 * @throws IndexOutOfBoundsException if the array is empty
	 */
	public T pop() {
		return remove(size - 1);
	}
	
	/**
	 * Appends an element at the end, where {@link #pop()} and {@link #peek()} find it.
	 */
	public void push(T value) {
		add(value);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public T remove(int index) {
		checkIndex(index);
		T value = (T) items[index];
		// Closes the gap by shifting the tail left, then nulls the vacated last slot. Removing
		// index 1 of [a, b, c] copies c into slot 1, clears slot 2 and leaves size 2.
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		items[--size] = null;
		return value;
	}
	
	@Override
	public boolean remove(Object value) {
		int index = indexOf(value);
		if (index < 0) {
			return false;
		}
		remove(index);
		return true;
	}
	
	/**
	 * Removes and returns the last element.
	 * 
	 * @throws IndexOutOfBoundsException if the array is empty
	 */
	public T removeLast() {
		return remove(size - 1);
	}
	
	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		// Moves the tail from toIndex down to fromIndex, then clears the freed end. With size 6,
		// removing [1, 3) copies 3 elements from slot 3 to slot 1, newSize is 4, and slots 4 and 5
		// are nulled.
		System.arraycopy(items, toIndex, items, fromIndex, size - toIndex);
		int newSize = size - (toIndex - fromIndex);
		Arrays.fill(items, newSize, size, null);
		size = newSize;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public T set(int index, T value) {
		checkIndex(index);
		T old = (T) items[index];
		items[index] = value;
		return old;
	}
	
	/**
	 * Replaces the content of this array with the elements of another one.
	 */
	public void set(Array<? extends T> values) {
		// Returns early when given itself, because clear would otherwise empty the source before
		// it is copied.
		if (values == this) {
			return;
		}
		clear();
		ensureCapacity(values.size);
		System.arraycopy(values.items, 0, items, 0, values.size);
		size = values.size;
	}
	
	/**
	 * Grows or shrinks the array to the given size. New slots hold {@code null}, so they can be
	 * filled with {@link #set(int, Object)}.
	 */
	public void setSize(int newSize) {
		if (newSize < 0) {
			throw new IllegalArgumentException("size " + newSize);
		}
		if (newSize < size) {
			// Shrinking nulls the dropped slots. Growing only ensures capacity: the new slots read
			// null because every method that shrinks the array nulls the slots it frees, and
			// Arrays.copyOf pads with null.
			Arrays.fill(items, newSize, size, null);
		}
		else {
			ensureCapacity(newSize);
		}
		size = newSize;
	}
	
	@Override
	public int size() {
		return size;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void sort(Comparator<? super T> c) {
		// Sorts only the used prefix, leaving the null slots past size untouched.
		Arrays.sort((T[]) items, 0, size, c);
	}
	
	@Override
	public Object[] toArray() {
		return Arrays.copyOf(items, size);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <A> A[] toArray(A[] a) {
		if (a.length < size) {
			// A too-small array is replaced by a new one with the same runtime component type.
			// Otherwise the elements are copied in, and the slot right after them is set to null,
			// as the Collection contract asks.
			return (A[]) Arrays.copyOf(items, size, a.getClass());
		}
		System.arraycopy(items, 0, a, 0, size);
		if (a.length > size) {
			a[size] = null;
		}
		return a;
	}
}
