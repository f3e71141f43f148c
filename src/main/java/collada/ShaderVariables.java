/*
 * Holds the uniforms, varyings and attributes of one shader stage, with linear lookups by name.
 * The add methods return false for null and for a name already listed, so they never insert a
 * second entry with an existing name.
 */
package collada;

import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.material.graph.compiler.Uniform;
import com.ixledex.material.graph.compiler.Varying;
import com.ixledex.util.Array;

import java.util.Collections;

public final class ShaderVariables
{
	public final Array<Uniform> uniforms = new Array<Uniform>(0);
	public final Array<Varying> varyings = new Array<Varying>(0);
	public final Array<Attribute> attributes = new Array<Attribute>(0);
	
	public final Attribute findAttribute(String name)
	{
		for (Attribute attr: attributes)
		{
			if (attr.name.equals(name))
			{
				return attr;
			}
		}
		// Null means no attribute has this name.
		return null;
	}
	
	public final Uniform findUniform(String name)
	{
		for (Uniform current: uniforms)
		{
			if (current.name.equals(name))
			{
				return current;
			}
		}
		return null;
	}
	
	/**
	 * Sorts each list in place by its elements' natural ordering.
	 */
	public final void sortAll()
	{
		Collections.sort(uniforms);
		Collections.sort(varyings);
		Collections.sort(attributes);
	}
	
	/**
	 * Puts newVar in place of the first varying with this name and keeps its position; if no name
	 * matches, nothing changes and newVar is not added.
	 */
	public final void replaceVarying(String name, Varying newVar)
	{
		for (int i = 0; i < varyings.size(); ++i)
		{
			if (varyings.get(i).name.equals(name))
			{
				varyings.set(i, newVar);
				return;
			}
		}
	}
	
	public final boolean addAttribute(Attribute attr)
	{
		if (attr == null || findAttribute(attr.name) != null)
		{
			return false;
		}
		return attributes.add(attr);
	}
	
	public final boolean addUniform(Uniform uniform)
	{
		if (uniform == null || findUniform(uniform.name) != null)
		{
			return false;
		}
		return uniforms.add(uniform);
	}
	
	public final boolean addVarying(Varying varying)
	{
		if (varying == null || hasVarying(varying.name))
		{
			return false;
		}
		return varyings.add(varying);
	}
	
	public final boolean hasVarying(String name)
	{
		for (Varying varying: varyings)
		{
			if (varying.name.equals(name))
			{
				return true;
			}
		}
		return false;
	}
}
