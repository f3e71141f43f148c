/*
 * Holds a table, indexed by an Attachment constant's ordinal(), that gives Depth case 1 and
 * Stencil case 2; any other constant reads 0.
 */
package collada;

import com.ixledex.opengl.GLEnums;

public final class AttachmentOrdinalMap {

	public static final int[] ATTACHMENT_CASES = new int[GLEnums.Attachment.values().length];

	static {
		try {
			ATTACHMENT_CASES[GLEnums.Attachment.Depth.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			ATTACHMENT_CASES[GLEnums.Attachment.Stencil.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
	}
}
