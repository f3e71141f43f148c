/*
 * Maps pipeline Command.Type constants to case numbers 1 to 9, from Framebuffer to Plugin, in a
 * static table that is filled once when the class is initialised.
 */
package collada;

import com.ixledex.pipeline.Command;

public final class CommandTypeOrdinalMap {

	/**
	 * Look up a value as COMMAND_TYPE_CASES[type.ordinal()]. For example, Clear yields 2 and Draw
	 * yields 7, while a constant that has no entry yields 0.
	 */
	public static final int[] COMMAND_TYPE_CASES = new int[Command.Type.values().length];

	static {
		try {
			COMMAND_TYPE_CASES[Command.Type.Framebuffer.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			COMMAND_TYPE_CASES[Command.Type.Clear.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			COMMAND_TYPE_CASES[Command.Type.BindTarget.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			COMMAND_TYPE_CASES[Command.Type.UnbindTarget.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			COMMAND_TYPE_CASES[Command.Type.View.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			COMMAND_TYPE_CASES[Command.Type.DrawScreenQuad.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			COMMAND_TYPE_CASES[Command.Type.Draw.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			COMMAND_TYPE_CASES[Command.Type.DrawExt.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			COMMAND_TYPE_CASES[Command.Type.Plugin.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
	}
}
