package collada;

import com.ixledex.pipeline.Command;

/**
 * Maps Command.Type ordinals to case numbers 1 to 9, so a switch over command types keeps its
 * cases if the enum is reordered.
 */
public final class CommandTypeOrdinalMap {

	public static final int[] $SwitchMap$com$ixledex$pipeline$Command$Type = new int[Command.Type.values().length];

	static {
		// A NoSuchFieldError for a missing constant is caught per entry, leaving that slot 0 so a
		// switch takes its default branch for it.
		try {
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.Framebuffer.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.Clear.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.BindTarget.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.UnbindTarget.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.View.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.DrawScreenQuad.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.Draw.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.DrawExt.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			// Plugin takes the highest number, 9. A new command type needs its own number here and
			// a matching case wherever this array is switched on.
			$SwitchMap$com$ixledex$pipeline$Command$Type[Command.Type.Plugin.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
	}
}
