/*
 * Builds iterables whose iterators are created from the sources each time a pass starts. Later
 * changes to the sources therefore show in the next pass, and a function given to map runs once
 * per element per pass.
 */
package com.ixledex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Lazy views of iterables: nothing is copied, every iteration reads the sources again.
 */
public final class Iterables {
	private Iterables() {}
	
	
	/**
	 * Returns the elements of the first iterable followed by those of the second one.
	 */
	public static <T> Iterable<T> concat(Iterable<? extends T> first, Iterable<? extends T> second) {
		return () -> new Iterator<T>() {
			private Iterator<? extends T> current = first.iterator();
			private boolean onSecond;
			
			@Override
			public boolean hasNext() {
				// Loops because the second iterable may itself be empty. The flag stops the loop
				// from asking second for a new iterator once it too is exhausted.
				while (!current.hasNext()) {
					if (onSecond) {
						return false;
					}
					current = second.iterator();
					onSecond = true;
				}
				return true;
			}
			
			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return current.next();
			}
			
			@Override
			public void remove() {
				current.remove();
			}
		};
	}
	
	/**
	 * Returns the results of a function applied to each element, computed while iterating.
	 */
	public static <A, B> Iterable<B> map(Iterable<A> values, Function<? super A, ? extends B> f) {
		return () -> new Iterator<B>() {
			private final Iterator<A> source = values.iterator();
			
			@Override
			public boolean hasNext() {
				return source.hasNext();
			}
			
			@Override
			public B next() {
				// The function runs lazily, on each call to next, and its result is not cached.
				return f.apply(source.next());
			}
			
			@Override
			public void remove() {
				source.remove();
			}
		};
	}
}
