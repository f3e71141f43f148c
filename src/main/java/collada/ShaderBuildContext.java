/*
 * Bundles the shared state of one shader build: a set of names, vertex and fragment variable
 * registries, and the blocks gathered for each stage.
 */
package collada;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.util.Array;

import java.util.HashSet;

public final class ShaderBuildContext
{
	public final HashSet<String> names = new HashSet<String>();
	public final ShaderVariables vertexVariables = new ShaderVariables();
	public final ShaderVariables fragmentVariables = new ShaderVariables();
	public final Array<Block> vertexBlocks = new Array<Block>();
	public final Array<Block> fragmentBlocks = new Array<Block>();
}
