/*
 * Captures the current local time as seven int fields, from year down to milliseconds. compareTo
 * orders two ids field by field, most significant first. equals and hashCode use the whole field
 * array. toString prints a fixed-width text, toDate rebuilds a java.util.Date, and the same-day,
 * previous-day and same-month checks compare only the leading fields.
 */
package ixledex.editor.version;

import com.ixledex.math.MathFunc;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Timestamp based id with millisecond precision, ordered by date and time.
 */
public class DateID implements Comparable<DateID> {

	private static final int NUM_FIELDS = 7;

	/**
	 * Indices 0 to 6 hold year, month (from 1), day of month, hour of day, minute, second and
	 * millisecond.
	 */
	private final int[] date;

	public DateID() {
		Calendar calendar = Calendar.getInstance();
		date = new int[NUM_FIELDS];
		date[0] = calendar.get(Calendar.YEAR);
		// Calendar counts months from 0, so one is added and January is stored as 1; toDate
		// subtracts it again.
		date[1] = calendar.get(Calendar.MONTH) + 1;
		date[2] = calendar.get(Calendar.DAY_OF_MONTH);
		date[3] = calendar.get(Calendar.HOUR_OF_DAY);
		date[4] = calendar.get(Calendar.MINUTE);
		date[5] = calendar.get(Calendar.SECOND);
		date[6] = calendar.get(Calendar.MILLISECOND);
	}

	/**
	 * Accepts only arrays of length 7.
	 */
	DateID(int[] dateIn) {
		if (dateIn.length != NUM_FIELDS) {
			throw new IllegalArgumentException();
		}
		// The array is stored as given, without a copy.
		this.date = dateIn;
	}

	@Override
	public final int compareTo(final DateID o) {
		// Each field is compared only when all earlier fields are equal; for example, with equal
		// years and months 3 and 11 the result is negative, and day and time are not read.
		int c = 0;
		c = MathFunc.compare(getYear(), o.getYear());
		if (c != 0) {
			return c;
		}
		c = MathFunc.compare(getMonth(), o.getMonth());
		if (c != 0) {
			return c;
		}
		c = MathFunc.compare(getDay(), o.getDay());
		if (c != 0) {
			return c;
		}
		c = MathFunc.compare(getHour(), o.getHour());
		if (c != 0) {
			return c;
		}
		c = MathFunc.compare(getMinute(), o.getMinute());
		if (c != 0) {
			return c;
		}
		c = MathFunc.compare(getSecond(), o.getSecond());
		if (c != 0) {
			return c;
		}
		c = MathFunc.compare(getMillis(), o.getMillis());
		return c;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Using getClass makes an instance of a subclass never equal to a DateID.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DateID other = (DateID) obj;
		boolean equal = true;
		for (int i = 0; equal && i < NUM_FIELDS; i++) {
			equal &= date[i] == other.date[i];
		}
		return equal;
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(date);
	}

	@Override
	public final String toString() {
		// Fields are zero-padded to a fixed width; for example, 7 milliseconds prints as 007.
		return String.format("%04d/%02d/%02d %02d:%02d:%02d %03d", getYear(), getMonth(), getDay(),
			getHour(), getMinute(), getSecond(), getMillis());
	}

	public final Date toDate() {
		// This Date constructor takes the year minus 1900 and a month counted from 0, read in the
		// local time zone; it has no millisecond argument, so the milliseconds are added
		// afterwards.
		Date date = new Date(getYear() - 1900, getMonth() - 1, getDay(), getHour(), getMinute(),
			getSecond());
		date.setTime(date.getTime() + getMillis());
		return date;
	}

	public final boolean isSameDay(DateID second) {
		return isSameMonth(second) && getDay() == second.getDay();
	}

	public final boolean isPreviousDay(DateID second) {
		// True only inside one month and year when this day is exactly one after the other's; for
		// example, day 5 against day 4 is true, but day 1 against the last day of the previous
		// month is false.
		return isSameMonth(second) && (getDay() - 1) == second.getDay();
	}

	public final boolean isSameMonth(DateID second) {
		return isSameYear(second) && getMonth() == second.getMonth();
	}

	private boolean isSameYear(DateID second) {
		return getYear() == second.getYear();
	}

	private int getYear() {
		return date[0];
	}

	private int getMonth() {
		return date[1];
	}

	private int getDay() {
		return date[2];
	}

	private int getHour() {
		return date[3];
	}

	private int getMinute() {
		return date[4];
	}

	private int getSecond() {
		return date[5];
	}

	private int getMillis() {
		return date[6];
	}
}
