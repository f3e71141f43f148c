/*
 * Orders ModelReaderSettings by id or by stream path, chosen by the flag given at construction, in
 * String natural order.
 */
package collada;

import com.ixledex.model.reader.ModelReaderSettings;

import java.util.Comparator;

public final class ModelSettingsComparator implements Comparator
{
	private boolean byId;

	public ModelSettingsComparator(boolean byId)
	{
		this.byId = byId;
	}

	@Override
	public final int compare(Object o1, Object o2)
	{
		ModelReaderSettings a1 = (ModelReaderSettings) o1;
		ModelReaderSettings a2 = (ModelReaderSettings) o2;

		String name1 = byId ? a1.id : a1.stream.getPath();
		String name2 = byId ? a2.id : a2.stream.getPath();

		// Case-sensitive compare, so for example "Box" sorts before "box"; a null id or path
		// throws.
		return name1.compareTo(name2);
	}
}
