package com.ixledex.shader;

/**
 * Features a loaded shader may have, see {@link Shader#isActive(ShaderCaps)}.
 */
public enum ShaderCaps {
	/** It reads the skinning attributes. */
	Skin,
	/** It samples an opacity map. */
	OpacityMap,
	/** It reads the morph target attributes. */
	Target
}
