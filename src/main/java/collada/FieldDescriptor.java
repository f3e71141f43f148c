/*
 * Pairs a field name with its type and orders descriptors by case-sensitive String.compareTo on
 * the name, which is what Arrays.sort uses on them.
 */
package collada;

final class FieldDescriptor implements Comparable
{
	final String name;
	final Class<?> type;
	
	public FieldDescriptor(String name, Class<?> type)
	{
		this.name = name;
		this.type = type;
	}
	
	@Override
	public final int compareTo(Object o)
	{
		FieldDescriptor other = (FieldDescriptor)o;
		return this.name.compareTo(other.name);
	}

	@Override
	public final String toString()
	{
		return this.name;
	}
}
