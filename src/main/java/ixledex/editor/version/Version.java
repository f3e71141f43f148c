/*
 * Pairs a JGit commit with the Revision read from its message, falling back to a 0.0 revision
 * dated with the commit time. Equality and hash follow the commit alone, while compareTo sorts by
 * revision date and then by commit time. getRevisionId exposes the shared revision, and toRevision
 * hands out a copy for editing.
 */
package ixledex.editor.version;

import java.util.Calendar;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A stored version of the project: a git commit and the revision named by its message. Ordered by
 * date.
 */
public final class Version implements Comparable<Version> {

	private final RevCommit revCommit;
	private final Revision revision;

	private Version(RevCommit revCommit, Revision revision) {
		this.revCommit = revCommit;
		this.revision = revision;
	}

	/**
	 * A commit whose message is no revision name (e.g. made outside the editor) becomes revision
	 * 0.0 dated with its commit time.
	 */
	static Version fromCommit(RevCommit commitRev) {
		Revision revision = Revision.fromName(commitRev.getFullMessage());
		if (revision == null) {
			Calendar calendar = Calendar.getInstance();
			// getCommitTime is in seconds since the epoch, so it is scaled to milliseconds; the
			// calendar uses the default time zone.
			calendar.setTimeInMillis(commitRev.getCommitTime() * 1000L);
			// Calendar months start at 0, hence the +1; the seven values follow the year, month,
			// day, hour, minute, second, millisecond order that fromName parses.
			revision = Revision.ofCommitDate(new DateID(new int[] {
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
				calendar.get(Calendar.MILLISECOND) }));
		}
		return new Version(commitRev, revision);
	}

	public RevCommit getRevCommit() {
		return revCommit;
	}

	/**
	 * @return the revision of this version; do not change it, use {@link #toRevision()}.
	 */
	public Revision getRevisionId() {
		return revision;
	}

	public DateID getDateId() {
		return revision.getDateId();
	}

	/**
	 * @return the author of the commit.
	 */
	public PersonIdent getPersonIdent() {
		return revCommit.getAuthorIdent();
	}

	/**
	 * @return a copy of the (read-only) revision, to become the current revision of the project.
	 */
	public Revision toRevision() {
		// Editing the returned copy through commit or snapshot leaves this version's revision
		// untouched.
		return revision.copy();
	}

	@Override
	public int compareTo(Version o) {
		int c = getDateId().compareTo(o.getDateId());
		if (c == 0) {
			// Versions with equal dates fall back to the commit time, which has only one-second
			// resolution and may tie as well.
			c = Integer.compare(revCommit.getCommitTime(), o.revCommit.getCommitTime());
		}
		return c;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && revCommit.equals(((Version) obj).revCommit);
	}

	@Override
	public int hashCode() {
		return revCommit.hashCode();
	}

	@Override
	public String toString() {
		return revision.toString();
	}
}
