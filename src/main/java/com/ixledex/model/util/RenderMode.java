/*
 * Named render modes, each carrying an int code made of bit flags; valueOf(int) maps a code back
 * to its constant.
 */
package com.ixledex.model.util;

public enum RenderMode {

	Solid(1),
	SolidOutlined(1 | 0x10),
	Transparent(8),
	TransparentOutlined(8 | 0x10),
	SurfaceTransparent(65536),
	SurfaceTransparentOutlined(65552),
	Wire(2),
	Point(4),

	SolidBoundingVolume(256),
	WireBoundingVolume(512),
	TransparentBoundingVolume(1024),
	/**
	 * 1536 is 1024 | 512, the TransparentBoundingVolume and WireBoundingVolume codes together;
	 * 1537 below adds the Solid bit 1 to it.
	 */
	TransparentBoundingVolumeOutlined(1536),

	Solid_WireBoundingVolume(513),
	Solid_TransparentBoundingVolume(1025),
	Solid_TransparentBoundingVolumeOutlined(1537),

	TBN(1 << 12),
	Solid_TBN(1 | 1 << 12),
	SolidOutlined_TBN(1 | 0x10 | 1 << 12);

	RenderMode(int renderMode) {
		mode = renderMode;
	}

	public final int mode;

	/**
	 * Linear search for an exact code match that returns null for any code no constant carries,
	 * such as 17 | 256.
	 */
	public static final RenderMode valueOf(int mode) {
		
		for(RenderMode m : values()) {
			if(m.mode == mode)
				return m;
		}
		
		return null;
	}
}
