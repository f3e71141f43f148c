/*
 * Generates the fragment-stage half of a varying: one tab-indented line that declares the owner's
 * input variable and initialises it from the varying name.
 */
package collada;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

final class VaryingFragmentCode implements LazyCode
{
	private VaryingNode owner;
	private String varyingName;
	
	VaryingFragmentCode(VaryingNode owner, String varyingName)
	{
		this.owner = owner;
		this.varyingName = varyingName;
	}

	@Override
	public final String getCode(Compiler cmp, Block block, ShaderScope scope)
	{
		Variable var = cmp.getInputVariable(owner, 0, false);
		return "\t" + var.declaration() + " = " + varyingName + ";\n";
	}
}
