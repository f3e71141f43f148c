/*
 * Process-wide log sink: static methods write text or stack traces to one shared PrintStream, all
 * synchronized on the class, so attaching an output and writing never interleave between threads.
 * attachOutput replaces the target, wrapping a plain stream in a non-autoflushing UTF-8
 * PrintStream. Every write method then flushes explicitly, which lets an attached LogOutputStream
 * react once per message.
 */
package com.ixledex.io.log;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The engine's log. It writes to {@link System#out} until another output is attached, and flushes
 * the output after each message.
 */
public final class Log {
	/**
	 * The stream as attached, kept apart from printer so getOutput returns the caller's object
	 * rather than the wrapper.
	 */
	private static OutputStream output = System.out;
	private static PrintStream printer = System.out;
	
	
	private Log() {}
	
	
	/**
	 * Sends the log to another output, in UTF-8.
	 */
	public static synchronized void attachOutput(OutputStream out) {
		output = out;
		printer = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, false, StandardCharsets.UTF_8);
	}
	
	/**
	 * Returns the output the log writes to.
	 */
	public static synchronized OutputStream getOutput() {
		return output;
	}
	
	public static synchronized void print(String text) {
		printer.print(text);
		printer.flush();
	}
	
	public static synchronized void printf(String format, Object... args) {
		printer.printf(format, args);
		printer.flush();
	}
	
	public static synchronized void println(String text) {
		printer.println(text);
		printer.flush();
	}
	
	/**
	 * Writes a throwable and its stack trace.
	 */
	public static synchronized void printStack(Throwable t) {
		t.printStackTrace(printer);
		printer.flush();
	}
	
	/**
	 * Writes a message, then a throwable and its stack trace.
	 */
	public static synchronized void printStack(Throwable t, String message) {
		// Message and trace are written under one lock hold with one flush, so they arrive
		// together and a flush-driven listener sees them as one message.
		printer.println(message);
		t.printStackTrace(printer);
		printer.flush();
	}
}
