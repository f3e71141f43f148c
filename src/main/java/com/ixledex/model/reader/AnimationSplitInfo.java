/*
 * Immutable value that describes one cut of an animation, given either in key indexes or in times.
 * Each constructor sets one group of fields and fills the other group with -1, and the index flag
 * records which group holds the range. Equality and the hash cover every field, the flag included.
 * An index-based split and a time-based split therefore never match, even with equal names.
 */
package com.ixledex.model.reader;

import java.util.Objects;

/**
 * One animation to cut out of a model's single motion when it is read: its name, its range, its
 * loop point and loop duration. The range is given either by key indexes or by times.
 */
public final class AnimationSplitInfo {
	public final String animationName;
	/** Key indexes of the range and loop point; used when {@link #useIndex()} is true. */
	public final int startIndex, endIndex, loopIndex;
	/** Times of the range and loop point; used when {@link #useIndex()} is false. */
	public final float startTime, endTime, loopTime;
	/** Duration of the blend from the end back to the loop point. */
	public final float loopDuration;
	/**
	 * Set only by the constructors: true for the index form, false for the time form.
	 */
	private final boolean index;

	/**
	 * A range given by key indexes.
	 */
	public AnimationSplitInfo(String animationName, int startIndex, int endIndex, int loopIndex, float loopDuration) {
		this.animationName = animationName;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.loopIndex = loopIndex;
		// -1 fills the unused time fields; useIndex(), not these values, tells which group holds
		// the range.
		this.startTime = -1;
		this.endTime = -1;
		this.loopTime = -1;
		this.loopDuration = loopDuration;
		this.index = true;
	}

	/**
	 * A range given by times.
	 */
	public AnimationSplitInfo(String animationName, float startTime, float endTime, float loopTime, float loopDuration) {
		this.animationName = animationName;
		this.startIndex = -1;
		this.endIndex = -1;
		this.loopIndex = -1;
		this.startTime = startTime;
		this.endTime = endTime;
		this.loopTime = loopTime;
		this.loopDuration = loopDuration;
		this.index = false;
	}

	/**
	 * Returns true if the range is given by key indexes, false if by times.
	 */
	public final boolean useIndex() {
		return index;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		// instanceof also rejects null, so equals(null) returns false.
		if (!(o instanceof AnimationSplitInfo)) return false;
		AnimationSplitInfo other = (AnimationSplitInfo) o;
		return index == other.index &&
				Objects.equals(animationName, other.animationName) &&
				startIndex == other.startIndex && endIndex == other.endIndex && loopIndex == other.loopIndex &&
				startTime == other.startTime && endTime == other.endTime && loopTime == other.loopTime &&
				loopDuration == other.loopDuration;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(animationName, index, startIndex, endIndex, loopIndex, startTime, endTime, loopTime, loopDuration);
	}
}
