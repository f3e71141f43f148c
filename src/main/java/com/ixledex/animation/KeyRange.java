package com.ixledex.animation;

import com.ixledex.util.IData;

/**
 * This class is an options container giving more precise informations about a
 * {@link KeyFrame} section.
 *
 * @param <T> The type of object this {@link KeyRange} targets.
 */
public class KeyRange<T extends IData<T>> implements Cloneable {
	
	/** Contains the next T object. */
	private T next;
	
	/** Contains the next T id in the key frame object array. */
	private int nextId;
	
	/** Contains the prev T object. */
	private T previous;
	
	/** Contains the prev T id in the key frame object array. */
	private int previousId;
	
	/** Interpolation value between the two T objects. */
	private float t;
	
	/**
	 * Default constructor.
	 */
	public KeyRange() {
		// Starts with no values, both ids -1 and t 0, so hasValue is false.
		this.reset();
		
		return;
	}
	
	/**
	 * Tests this range and the given object for equality.
	 *
	 * @param obj
	 * @return True if they are equal, false otherwise.
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (this.getClass() != obj.getClass()) { return false; }
		KeyRange<?> r = (KeyRange<?>)obj;
		// previous and next are compared by reference, not with equals.
		if (this.previous != r.previous ||
			this.next != r.next ||
			this.previousId != r.previousId ||
			this.nextId != r.nextId ||
			this.t != r.t) { return false; }
		
		return true;
	}
	
	/**
	 * Returns to the next T object.
	 *
	 * @return The next T object.
	 */
	public final T getNext() { return this.next; }
	
	/**
	 * Returns to the next T object ID.
	 *
	 * @return The next T object ID.
	 */
	public final int getNextID() { return this.nextId; }
	
	/**
	 * Returns to the previous T object.
	 *
	 * @return The previous T object.
	 */
	public final T getPrevious() { return this.previous; }
	
	/**
	 * Returns to the previous T object ID.
	 *
	 * @return The previous T object ID.
	 */
	public final int getPreviousID() { return this.previousId; }
	
	/**
	 * Returns the unique value of this range.<br>
	 *   When this range doesn't have a unique value, we return the "closest" value.
	 *
	 * @return The unique T value.
	 */
	public final T getSingleValue() {
		// Only t exactly 1 selects next; any other t, including values between 0 and 1, returns
		// previous.
		if (this.t == 1.f) { // Can we shorten the path by choosing another T?
			return this.getNext();
		}
		// Else, we return the default value, previous.
		return this.getPrevious();
	}
	
	/**
	 * Returns to the unique value ID of this range.<br>
	 *   When this range doesn't have a unique value, we return the "closest" value.
	 *
	 * @return The unique value ID.
	 */
	public final int getSingleValueID() {
		if (this.t == 1.f) { // Can we shorten the path by choosing another T?
			return this.nextId;
		}
		// Else, we return the default value, previous.
		return this.previousId;
	}
	
	/**
	 * Returns to the interpolation value between the two T objects.
	 *
	 * @return The interpolation value between the two T objects.
	 */
	public final float getT() { return this.t; }
	
	/**
	 * Returns an interpolation value between the two T objects.
	 *
	 * @return The interpolation value between the two T objects or the unique value.
	 */
	public final T getValue() {
		// Returns a new object in both cases, so the range's own values are never handed out.
		return (this.isSingleValue() ?
			this.getSingleValue().clone() :
			this.previous.clone().interpolate(this.previous, this.next, this.t));
	}
	
	/**
	 * Returns an interpolation value between the two T objects.
	 *
	 * @param value2Update The object to update with the new interpolated value.
	 * @return The updated object.
	 */
	public final T getValue(T value2Update) {
		if (this.isSingleValue()) {
			value2Update.set(this.getSingleValue());
		} else { // We need to interpolate in between.
			value2Update.interpolate(this.previous, this.next, this.t);
		}
		return value2Update;
	}
	
	/**
	 * Returns true when at least one of the two values is set, false otherwise.
	 *
	 * @return True when the previous or the next value is set.
	 */
	public final boolean hasValue() { return this.previous != null || this.next != null; }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int hashCode() {
		// The T objects are left out, only ids and t are hashed, so ranges equal under equals
		// always get equal hashes.
		final int prime = 31;
		long result = 1;
		result = prime * result + this.previousId;
		result = prime * result + this.nextId;
		result = prime * result + Float.floatToIntBits(this.t);
		
		// Folds the 64-bit accumulator into an int by xoring its high and low halves.
		return (int)(result ^ (result >> 32));
	}
	
	/**
	 * Returns true in case the returned value is the same, false otherwise.<br>
	 *
	 * @return True in case the returned value is the same, false otherwise.
	 */
	public final boolean isSingleValue() { return this.previous == this.next || this.t == 0 || this.t == 1; }
	
	/**
	 * Resets this range.
	 */
	public final void reset() {
		this.previous = null;
		this.previousId = -1;
		this.next = null;
		this.nextId = -1;
		this.t = 0;
		
		return;
	}
	
	/**
	 * Applies input range to this range.
	 *
	 * @param range Input range containing data to set in this range.
	 * @return This range.
	 */
	public final KeyRange<T> set(KeyRange<T> range) {
		this.previous = range.previous;
		this.previousId = range.previousId;
		this.next = range.next;
		this.nextId = range.nextId;
		this.t = range.t;
		
		return this;
	}
	
	/**
	 * Sets the values of this range.
	 *
	 * @param prevId The previous object ID.
	 * @param prev Previous object.
	 * @param nextId The next object ID.
	 * @param next Next object.
	 * @param t The interpolation value between the two objects.
	 * @return True whether we changed something, false otherwise.
	 * @see #equals(Object)
	 */
	public final boolean set(int prevId, T prev, int nextId, T next, float t) {
		// Reference comparison: a new but equal object still counts as a change.
		final boolean hasChanged =
			(t != this.t ||
			prev != this.previous ||
			next != this.next ||
			prevId != this.previousId ||
			nextId != this.nextId);
		this.previousId = prevId;
		this.previous = prev;
		this.nextId = nextId;
		this.next = next;
		this.t = t;
		
		return hasChanged;
	}
	
	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return super.toString() + "("+this.previousId+","+this.nextId+","+this.t+")";
	}
	
}
// EOF
