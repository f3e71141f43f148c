/*
 * Single-method callback that takes each opened Stream, so a lambda can serve as one.
 */
package com.ixledex.io;

/**
 * Told of each stream that a reader or writer opens, so that all files making up one asset can be
 * found.
 */
@FunctionalInterface
public interface IStreamAccessListener {
	void onStreamAccess(Stream stream);
}
