/*
 * Pairs a tag name with its Version; sorting puts tags in the order of their versions' dates, and
 * tags that tie there, such as several tags on one commit, in name order.
 */
package ixledex.editor.version;

/**
 * A git tag and the version it marks; ordered by version date, then by name.
 */
public final class VersionTag implements Comparable<VersionTag> {

	public final String tag;
	public final Version version;

	VersionTag(String tag, Version version) {
		this.tag = tag;
		this.version = version;
	}

	@Override
	public int compareTo(VersionTag o) {
		int c = version.compareTo(o.version);
		return c != 0 ? c : tag.compareTo(o.tag);
	}

	@Override
	public String toString() {
		return tag;
	}
}
