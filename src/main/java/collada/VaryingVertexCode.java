/*
 * Generates the vertex-stage half of a varying. It first records the input variable's type and
 * precision on the varying, completing the registration that VaryingNode made with nulls. It then
 * emits one line copying the input into the varying.
 */
package collada;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

final class VaryingVertexCode implements LazyCode
{
	private VaryingNode owner;
	private String varyingName;
	
	VaryingVertexCode(VaryingNode owner, String varyingName)
	{
		this.owner = owner;
		this.varyingName = varyingName;
	}

	@Override
	public final String getCode(Compiler cmp, Block block, ShaderScope scope)
	{
		Variable inputVar = cmp.getInputVariable(owner, 0, false);
		
		cmp.setVarying(varyingName, inputVar.type, inputVar.precision, -1);
		
		return "\t" + varyingName + " = " + inputVar.name + ";\n";
	}
}
