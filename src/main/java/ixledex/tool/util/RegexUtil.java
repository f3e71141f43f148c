/*
 * Builds a file name Pattern from search text by quoting runs of plain characters and translating
 * the two wildcards.
 */
package ixledex.tool.util;

import java.util.regex.Pattern;

/**
 * Turns a search text typed by the user into a pattern for file names.
 */
public class RegexUtil {

	/**
	 * '*' stands for any run of characters and '?' for one character; every other character is
	 * taken literally. A text without wildcards matches the names that start with it, e.g. "us"
	 * matches "user".
	 */
	public static final Pattern toRegex(String text) {
		StringBuilder sb = new StringBuilder();
		boolean wildcard = false;
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '*' || c == '?') {
				wildcard = true;
				if (literal.length() > 0) {
					// A run is quoted as a whole, so characters such as '.' or '(' match
					// themselves: "a.b*" becomes \Qa.b\E.*.
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0)
			sb.append(Pattern.quote(literal.toString()));
		// "us" becomes \Qus\E.*, a prefix match; "us*r" gets no trailing .*.
		if (!wildcard)
			sb.append(".*");
		// DOTALL lets '.' match line ends as well; empty text gives ".*", which matches every
		// name.
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}
}
