/*
 * Adapts an IExtractor to the ISerializer interface, so objects of the extractor's type can be
 * created, read and written field by field. rebuildFields builds a name-sorted array of
 * descriptors for each extractor field whose name is not excluded. It runs in the constructor and
 * again after every setFieldActive call. Indexed lookups (getFieldName, getFieldType,
 * getNumFields) use that sorted, filtered array. Name-based access (getField, setField,
 * isDefaultValue) maps the name back to the extractor's own index through getFieldIndex.
 */
package collada;

import com.ixledex.serialize.api.IExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Map;

/**
 * Serializer that reads and writes the fields of an object through an {@link IExtractor}.
 * The active fields are kept sorted by name.
 */
public final class ExtractorSerializer<T> implements ISerializer<T>
{
	/**
	 * Sorted by name, so index i here need not match the extractor's index i; the whole array is
	 * replaced on each rebuild.
	 */
	private FieldDescriptor[] fields;
	private final IExtractor<T> extractor;
	private final Class<T> serializeClass;
	/**
	 * Fields that have been excluded from serialization/de-serialization.
	 */
	private final Array<String> excludedFields;
	
	public ExtractorSerializer(IExtractor<T> extractor)
	{
		this.extractor = extractor;
		this.serializeClass = extractor.getType();
		this.excludedFields = new Array<String>();
		this.rebuildFields();
	}
	/**
	 * Walks extractor indices 0..getNumFields()-1, skips excluded names, then sorts with
	 * FieldDescriptor.compareTo; for extractor fields "z", "a", "m" with "m" excluded, the result
	 * is ["a", "z"].
	 */
	private final void rebuildFields()
	{
		final int numFields = this.extractor.getNumFields();
		final Array<FieldDescriptor> descriptors = new Array<FieldDescriptor>(numFields);
		for(int i=0; i<numFields; ++i)
		{
			final String name = this.extractor.getFieldName(i);
			if(!this.excludedFields.contains(name))
			{
				final Class<?> type = this.extractor.getFieldType(i);
				descriptors.add(new FieldDescriptor(name, type));
			}
		}
		final FieldDescriptor[] fields = new FieldDescriptor[descriptors.size()];
		descriptors.toArray(fields);
		Arrays.sort(fields);
		this.fields = fields;
	}

	@Override
	public final T alloc(Map<String, String> attribs, Serializer.IFieldAccess fieldAccess, String name) throws Exception
	{
		// Only a null or empty attribute map is accepted, matching getAttributes, which never
		// produces any; the object comes from the class's no-argument constructor.
		if(attribs != null && !attribs.isEmpty())
		{
			throw new IllegalArgumentException();
		}
		return this.serializeClass.newInstance();
	}

	@Override
	public final Map<String, String> getAttributes(T object)
	{
		// Extractors don't use attributes
		return null;
	}

	@Override
	public final Object getField(T object, String field)
	{
		if(field == null) return null;
		final int fieldIndex = this.extractor.getFieldIndex(field);
		// An unknown name throws here, whereas setField returns false for one; excluded fields can
		// still be read, because the lookup goes through the extractor and not the active list.
		if(fieldIndex < 0)
		{
			throw new IllegalArgumentException();
		}
		return this.extractor.getFieldValue(object, fieldIndex);
	}

	@Override
	public final String getFieldName(int fieldIndex)
	{
		return this.fields[fieldIndex].name;
	}

	@Override
	public final Class<?> getFieldType(int fieldIndex)
	{
		return this.fields[fieldIndex].type;
	}

	@Override
	public final int getNumFields()
	{
		return this.fields.length;
	}

	@Override
	public final Class<T> getSerializeClass()
	{
		return this.serializeClass;
	}

	@Override
	public final String getSerializeType()
	{
		return getSerializeClass().getName();
	}

	@Override
	public final boolean isDefaultValue(String fieldName, Object value)
	{
		final int fieldIndex = this.extractor.getFieldIndex(fieldName);
		if(fieldIndex < 0)
		{
			throw new IllegalArgumentException();
		}
		return this.extractor.isDefaultFieldValue(fieldIndex, value);
	}

	@Override
	public final boolean isFieldActive(String fieldName)
	{
		return !this.excludedFields.contains(fieldName);
	}

	@Override
	public final boolean setField(T object, String fieldName, Object value) throws Exception
	{
		final int fieldIndex = this.extractor.getFieldIndex(fieldName);
		if(fieldIndex < 0)
		{
			return false;
		}
		return this.extractor.setFieldValue(object, fieldIndex, value);
	}

	@Override
	public final void setFieldActive(String fieldName, boolean active)
	{
		if(!active)
		{
			this.excludedFields.add(fieldName);
		}
		else
		{
			this.excludedFields.remove(fieldName);
		}
		this.rebuildFields();
	}
	
}
