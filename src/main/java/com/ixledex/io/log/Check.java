/*
 * Argument and state guards that throw IllegalArgumentException or IllegalStateException, or only
 * log, when a condition is false. Every overload with a message builds its text through the
 * private format helper, and only when the check fails. Placeholders are filled left to right by a
 * plain text search for "%s", not by String.format, so other format specifiers stay literal.
 */
package com.ixledex.io.log;

/**
 * Checks of arguments and states. A message template takes its arguments in place of each
 * "%s"; arguments left over are appended in square brackets.
 */
public final class Check {
	private Check() {}
	
	
	private static String format(String template, Object... args) {
		String text = String.valueOf(template);
		if (args == null || args.length == 0) {
			return text;
		}
		// Presized for the template plus about 16 characters per argument; the builder still grows
		// if that is too small.
		StringBuilder sb = new StringBuilder(text.length() + 16 * args.length);
		int start = 0;
		int i = 0;
		while (i < args.length) {
			int at = text.indexOf("%s", start);
			if (at < 0) {
				break;
			}
			// Copies the text up to the placeholder, then the argument through
			// StringBuilder.append(Object), so a null argument appears as null.
			sb.append(text, start, at).append(args[i++]);
			start = at + 2;
		}
		sb.append(text, start, text.length());
		// Arguments without a placeholder are appended: template x=%s y=%s with arguments 1, 2, 3
		// gives x=1 y=2 [3]. With fewer arguments than placeholders, the remaining %s stay as
		// written.
		if (i < args.length) {
			sb.append(" [").append(args[i++]);
			while (i < args.length) {
				sb.append(", ").append(args[i++]);
			}
			sb.append(']');
		}
		return sb.toString();
	}
	
	
	/**
	 * @throws IllegalArgumentException
	 * 		if the condition is false
	 */
	public static void checkArgument(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * @throws IllegalArgumentException
	 * 		with the formatted message if the condition is false
	 */
	public static void checkArgument(boolean condition, String message, Object... args) {
		if (!condition) {
			throw new IllegalArgumentException(format(message, args));
		}
	}
	
	/**
	 * @throws IllegalStateException
	 * 		if the condition is false
	 */
	public static void checkState(boolean condition) {
		if (!condition) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * @throws IllegalStateException
	 * 		with the formatted message if the condition is false
	 */
	public static void checkState(boolean condition, String message, Object... args) {
		if (!condition) {
			throw new IllegalStateException(format(message, args));
		}
	}
	
	/**
	 * Logs the formatted message, with the calling place, if the condition is false.
	 * 
	 * @return the condition
	 */
	public static boolean logState(boolean condition, String message, Object... args) {
		if (!condition) {
			// The exception is never thrown; it only captures the stack, so the log shows where
			// the check failed.
			Log.printStack(new IllegalStateException(format(message, args)));
		}
		return condition;
	}
}
