/*
 * Supplies the IPlatform, always a new MobilePlatform.
 */
package ixledex.tool.util;

import ixledex.platform.mobile.MobilePlatform;
import ixledex.tool.plugin.IPlatform;

public class PlatformFactory {

	public static final IPlatform create() {
		return new MobilePlatform();
	}
}
