/*
 * Tracks one project revision through its lifecycle: a working revision, createNextSnapshot for
 * editable snapshots after it, and commit or snapshot to freeze it as read-only with a fresh date.
 * toName gives the text stored as a git commit message, and fromName parses that text back;
 * Version uses fromName, and ofCommitDate when parsing fails, to rebuild revisions from commits.
 * equals and hashCode cover every field including readOnly, while isIdentical ignores readOnly.
 */
package ixledex.editor.version;

import java.util.Objects;

/**
 * Revision of a project: repository.commit numbers, plus a snapshot number for unsaved work
 * ("1.3" is a commit, "1.3.2" the second snapshot after it), and the date it was made. A revision
 * that is stored in git is read-only; editing goes on in the next snapshot. The name written as
 * commit message can be read back with {@link #fromName(String)}.
 */
public final class Revision {

	/**
	 * Written after the id in snapshot names; fromName recognises a snapshot only by this word in
	 * the second token.
	 */
	private static final String SNAPSHOT_MARK = "snapshot";

	private final int repositoryVersion;
	/**
	 * commitVersion, snapshotVersion, snapshot, readOnly and dateId change in place through commit
	 * and snapshot.
	 */
	private int commitVersion;
	private int snapshotVersion;
	private boolean snapshot;
	private boolean readOnly;
	private DateID dateId;

	/**
	 * The first revision of a new project: commit 1.0, not stored yet.
	 */
	public Revision() {
		this(1, 0, 0, false, false, new DateID());
	}

	private Revision(int repositoryVersion, int commitVersion, int snapshotVersion, boolean snapshot, boolean readOnly, DateID dateId) {
		this.repositoryVersion = repositoryVersion;
		this.commitVersion = commitVersion;
		this.snapshotVersion = snapshotVersion;
		this.snapshot = snapshot;
		this.readOnly = readOnly;
		this.dateId = dateId;
	}

	/**
	 * @return an editable snapshot following this revision, dated now.
	 */
	public Revision createNextSnapshot() {
		// From commit 1.3 the next snapshot is 1.3.1; from snapshot 1.3.1 it is 1.3.2. This
		// revision is left unchanged, and the new one starts editable.
		return new Revision(repositoryVersion, commitVersion, snapshot ? snapshotVersion + 1 : 1, true, false, new DateID());
	}

	/**
	 * Turns this revision into the stored commit: a snapshot becomes the next commit number.
	 */
	public void commit() {
		// Snapshot 1.3.2 becomes commit 1.4; a revision that is already a commit, such as the
		// initial 1.0, keeps its numbers and is only frozen. Nothing checks readOnly, so a second
		// call dates the revision again.
		if (snapshot) {
			commitVersion++;
			snapshotVersion = 0;
			snapshot = false;
		}
		readOnly = true;
		dateId = new DateID();
	}

	/**
	 * Marks this snapshot as stored.
	 */
	public void snapshot() {
		// The numbers stay as they are: 1.3.2 is stored as 1.3.2.
		if (!snapshot) {
			throw new IllegalStateException("Not a snapshot");
		}
		readOnly = true;
		dateId = new DateID();
	}

	public boolean isSnapshot() {
		return snapshot;
	}

	public boolean isCommit() {
		return !snapshot;
	}

	/**
	 * @return true once the revision is stored in the repository.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	public int getRepositoryVersion() {
		return repositoryVersion;
	}

	public int getCommitVersion() {
		return commitVersion;
	}

	public DateID getDateId() {
		return dateId;
	}

	/**
	 * @return the id as shown to the user, e.g. "1.3" or "1.3.2".
	 */
	public String getRevisionId() {
		return toDisplayString();
	}

	public String toDisplayString() {
		String id = repositoryVersion + "." + commitVersion;
		return snapshot ? id + "." + snapshotVersion : id;
	}

	/**
	 * @return the name stored as commit message, e.g. "1.3 2000/01/02 03:04:05 006" or
	 *         "1.3.2 snapshot 2000/01/02 03:04:05 006".
	 */
	public String toName() {
		// The date part is whatever DateID's toString prints, and fromName expects the
		// seven-number form shown above.
		return toDisplayString() + (snapshot ? " " + SNAPSHOT_MARK : "") + " " + dateId;
	}

	/**
	 * Reads a name written by {@link #toName()} back into a read-only revision.
	 *
	 * @return the revision, or null if the text is no revision name.
	 */
	static Revision fromName(String name) {
		if (name == null) {
			return null;
		}
		// Splitting on runs of spaces, slashes and colons turns "1.3.2 snapshot 2000/01/02
		// 03:04:05 006" into the id, the mark and seven date numbers.
		String[] parts = name.trim().split("[ /:]+");
		try {
			String[] ids = parts[0].split("\\.");
			boolean snapshot = parts.length > 1 && SNAPSHOT_MARK.equals(parts[1]);
			int d = snapshot ? 2 : 1;
			// A commit name must have two id numbers and 8 tokens, a snapshot name three id
			// numbers and 9 tokens; any other text, such as a free commit message, is no revision
			// name.
			if (ids.length != (snapshot ? 3 : 2) || parts.length != d + 7) {
				return null;
			}
			int[] date = new int[7];
			for (int i = 0; i < 7; i++) {
				// Leading zeros are accepted: "006" parses to 6.
				date[i] = Integer.parseInt(parts[d + i]);
			}
			return new Revision(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]), snapshot ? Integer.parseInt(ids[2]) : 0, snapshot, true, new DateID(date));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * A read-only revision for a stored commit whose message is no revision name.
	 */
	static Revision ofCommitDate(DateID dateId) {
		// 0.0 marks a commit whose message fromName could not read; it is read-only because the
		// commit already exists.
		return new Revision(0, 0, 0, false, true, dateId);
	}

	/**
	 * @return true if the version holds this revision: same numbers, kind and date.
	 */
	public boolean isIdentical(Version version) {
		if (version == null) {
			return false;
		}
		// Compares with the version's revision field by field but skips readOnly, which equals
		// does compare.
		Revision other = version.getRevisionId();
		return repositoryVersion == other.repositoryVersion && commitVersion == other.commitVersion
			&& snapshotVersion == other.snapshotVersion && snapshot == other.snapshot
			&& dateId.equals(other.dateId);
	}

	Revision copy() {
		// The copy shares the DateID reference; commit and snapshot assign a new DateID instead of
		// changing it, so they leave the original's date as it was.
		return new Revision(repositoryVersion, commitVersion, snapshotVersion, snapshot, readOnly, dateId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Revision other = (Revision) obj;
		return repositoryVersion == other.repositoryVersion && commitVersion == other.commitVersion
			&& snapshotVersion == other.snapshotVersion && snapshot == other.snapshot
			&& readOnly == other.readOnly && dateId.equals(other.dateId);
	}

	@Override
	public int hashCode() {
		// readOnly is hashed, so commit or snapshot changes the hash of a revision that was
		// editable; do not keep such a revision in a hashed collection across those calls.
		return Objects.hash(repositoryVersion, commitVersion, snapshotVersion, snapshot, readOnly, dateId.toString());
	}

	@Override
	public String toString() {
		return toDisplayString() + " (" + dateId + ")";
	}
}
