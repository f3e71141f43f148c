/*
 * Static helpers for readers that turn text into values: trimmed number and boolean parsing,
 * lenient conversion of objects to Float and Integer, null-first text comparison, and wrapping of
 * throwables as IOException. Class lookup goes through a per-thread class loader held in a
 * ThreadLocal. So setContext must be called on the same thread that later calls forName, and
 * cleared there when parsing ends.
 */
package com.ixledex.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Parsing of the numbers, booleans and class names that readers find in text, and the class
 * loader they resolve names with.
 */
public final class ParserUtils {
	/** The class loader of the current thread's parsing, such as a game's sandbox. */
	private static final ThreadLocal<ClassLoader> CONTEXT = new ThreadLocal<>();
	
	
	private ParserUtils() {}
	
	
	/**
	 * Compares two texts, {@code null} before any text.
	 */
	public static int compare(String a, String b) {
		if (a == null) {
			// Example: compare(null, "a") is -1 and compare("a", null) is 1, so null texts sort
			// first; two nulls are equal.
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
	
	/**
	 * Creates an empty file in the temporary folder, with a name made of the prefix, a random part
	 * and the suffix.
	 */
	public static Path createTempFile(String prefix, String suffix) throws IOException {
		return Files.createTempFile(prefix, suffix);
	}
	
	/**
	 * Loads a class by its name, through the class loader of the current thread's parsing when one
	 * is set, else through the one of the engine.
	 */
	public static Class<?> forName(String name) throws ClassNotFoundException {
		ClassLoader context = CONTEXT.get();
		if (context != null) {
			// Passing true runs the class's static initializers at lookup, as the one-argument
			// form below also does.
			return Class.forName(name, true, context);
		}
		// The one-argument form resolves through the loader that defined ParserUtils.
		return Class.forName(name);
	}
	
	/**
	 * Parses a boolean: "true", "yes", "on" and "1" are true and "false", "no", "off" and "0"
	 * false, in any case and with surrounding spaces.
	 * 
	 * @throws IllegalArgumentException
	 * 		for any other text
	 */
	public static boolean parseBool(String text) {
		// A null text throws NullPointerException here rather than IllegalArgumentException.
		String t = text.trim();
		// Digits are compared exactly and words in any case: " YES " is true, while "2" or "y"
		// falls through to the exception.
		if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("on") || t.equals("1")) {
			return true;
		}
		if (t.equalsIgnoreCase("false") || t.equalsIgnoreCase("no") || t.equalsIgnoreCase("off") || t.equals("0")) {
			return false;
		}
		throw new IllegalArgumentException("Not a boolean: \"" + text + "\"");
	}
	
	/**
	 * Parses a double, with surrounding spaces.
	 * 
	 * @throws NumberFormatException
	 * 		if the text is no number
	 */
	public static double parseDouble(String text) {
		return Double.parseDouble(text.trim());
	}
	
	/**
	 * Parses a float, with surrounding spaces.
	 * 
	 * @throws NumberFormatException
	 * 		if the text is no number
	 */
	public static float parseFloat(String text) {
		return Float.parseFloat(text.trim());
	}
	
	/**
	 * Parses a decimal int, with surrounding spaces and an optional sign.
	 * 
	 * @throws NumberFormatException
	 * 		if the text is no int
	 */
	public static int parseInt(String text) {
		return Integer.parseInt(text.trim());
	}
	
	/**
	 * Parses a decimal long, with surrounding spaces and an optional sign.
	 * 
	 * @throws NumberFormatException
	 * 		if the text is no long
	 */
	public static long parseLong(String text) {
		return Long.parseLong(text.trim());
	}
	
	/**
	 * Sets the class loader that the current thread's parsing resolves class names with;
	 * {@code null} returns to the engine's.
	 */
	public static void setContext(ClassLoader context) {
		if (context == null) {
			// Removing the entry instead of storing null means the thread no longer holds any
			// loader.
			CONTEXT.remove();
		}
		else CONTEXT.set(context);
	}
	
	/**
	 * Converts a number, or a text holding one, into a float.
	 * 
	 * @return the float; {@code null} for {@code null}
	 */
	public static Float toFloat(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		// Any other object is parsed from its toString, so a text that is no number throws
		// NumberFormatException.
		return parseFloat(value.toString());
	}
	
	/**
	 * Converts a number, or a text holding one, into an int; fractions are cut off.
	 * 
	 * @return the int; {@code null} for {@code null}
	 */
	public static Integer toInt(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			// intValue narrows as a Java cast does: a Long beyond the int range wraps, and a
			// Double is cut toward zero.
			return ((Number) value).intValue();
		}
		String text = value.toString().trim();
		try {
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e) {
			// Texts with a fraction or an exponent fail the int parse and land here. For example,
			// "3.7" gives 3, "-3.7" gives -3, and "1e10" is clamped to Integer.MAX_VALUE by the
			// cast. A text that is no number at all still throws.
			return (int) Double.parseDouble(text);
		}
	}
	
	/**
	 * Returns the throwable itself when it is an IOException, else an IOException caused by it.
	 */
	public static IOException toIOException(Throwable t) {
		if (t instanceof IOException) {
			return (IOException) t;
		}
		return new IOException(t);
	}
	
	/**
	 * Returns an IOException with a message, caused by a throwable.
	 */
	public static IOException toIOException(String message, Throwable t) {
		return new IOException(message, t);
	}
	
	/**
	 * Lets other threads run for a moment while the current one waits for them; for wait loops.
	 */
	public static void yield() {
		try {
			// The 1 ms sleep hands the CPU to other threads instead of spinning.
			Thread.sleep(1);
		}
		catch (InterruptedException e) {
			// keep the interrupt for the caller
			Thread.currentThread().interrupt();
		}
	}
}
