package com.ixledex.util;

/**
 * A mutable value that copies itself and takes the value of another instance of its kind.
 */
public interface IValueCopy<T> {
	/**
	 * Copies the value of another instance into this one.
	 * 
	 * @return this instance
	 */
	T set(T other);
	
	/**
	 * Returns a new instance holding the same value.
	 */
	T clone();
}
