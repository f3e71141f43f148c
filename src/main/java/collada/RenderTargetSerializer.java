/*
 * Converts RenderTarget objects to and from a flat map of string attributes, with no child fields.
 * alloc builds a target from the storage, format, data, internalFormat and samples attributes.
 * getAttributes produces that map from a target and leaves out storage when it is RenderBuffer and
 * internalFormat when it is null, which are the values alloc fills in when those attributes are
 * absent.
 */
package collada;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.TagUtil;
import com.ixledex.opengl.GLEnums.DataType;
import com.ixledex.opengl.GLEnums.Format;
import com.ixledex.opengl.GLEnums.InternalFormat;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.renderer.deferred.RenderTarget.Type;
import com.ixledex.serialize.PipelineRW;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.util.HashMap;
import java.util.Map;

public final class RenderTargetSerializer implements ISerializer
{

	public RenderTargetSerializer()
	{
	
	}
	@Override
	public Object alloc(Map attributes, Serializer.IFieldAccess fieldAccess, String debugName) throws Exception
	{
		String storage = (String) attributes.get(PipelineRW.ImageAttrib.storage.name());
		
		// Missing storage defaults to RenderBuffer; an unknown name makes valueOf throw
		// IllegalArgumentException.
		Type type = storage != null ? Type.valueOf(storage) : Type.RenderBuffer;
		// format and data have no default: a missing attribute passes null to valueOf, which
		// throws NullPointerException.
		Format format = Format.valueOf((String) attributes.get(PipelineRW.ImageAttrib.format.name()));
		DataType dataType = DataType.valueOf((String) attributes.get(PipelineRW.ImageAttrib.data.name()));
		String internalFormat = (String) attributes.get(PipelineRW.ImageAttrib.internalFormat.name());
		InternalFormat internalFormatEnum = internalFormat != null ? InternalFormat.valueOf(internalFormat) : null;
		String samplesText = (String) attributes.get(PipelineRW.ImageAttrib.samples.name());
		// Samples default to 1 when absent; for example "4" gives a four-sample target.
		int samples = samplesText != null ? ParserUtils.parseInt(samplesText) : 1;
		
		return new RenderTarget(type, format, dataType, internalFormatEnum, samples);
	}

	@Override
	public String getSerializeType()
	{
		// Gives "RenderTarget", the simple name of the serialized class.
		return getSerializeClass().getSimpleName();
	}

	@Override
	public Class<RenderTarget> getSerializeClass()
	{
		return RenderTarget.class;
	}


	@Override
	public Map getAttributes(Object instance)
	{
		RenderTarget target = (RenderTarget) instance;
		
		Type storage = target.getType();
		Format format = target.getFormat();
		InternalFormat internalFormat = target.getInternalFormat();
		DataType dataType = target.getDataType();
		int samples = target.getSamples();
		
		Map<String, String> attributes = new HashMap<String, String>();
		
		// do not store default storage type for default attrib
		if(storage != Type.RenderBuffer)
			attributes.put(PipelineRW.ImageAttrib.storage.name(), storage.name());
		
		attributes.put(PipelineRW.ImageAttrib.format.name(), format.name());
		
		if(internalFormat != null)
			attributes.put(PipelineRW.ImageAttrib.internalFormat.name(), internalFormat.name());
		
		attributes.put(PipelineRW.ImageAttrib.data.name(), dataType.name());
		
		// Counts at or below 1 are left out and alloc then reads the missing attribute as 1; a
		// count of 4 is written as "4".
		if(samples > 1)
			attributes.put(PipelineRW.ImageAttrib.samples.name(), TagUtil.writeInt(samples));
		
		return attributes;
	}

	@Override
	public Object getField(Object instance, String key)
	{
		// no fields
		return null;
	}

	@Override
	public void setFieldActive(String key, boolean active)
	{
		// Every field reports as active, so only deactivation is refused.
		if(!active)
			throw new UnsupportedOperationException();
	}

	@Override
	public boolean isFieldActive(String key)
	{
		return true;
	}

	@Override
	public int getNumFields()
	{
		// With zero fields no index is valid, which is why getFieldName and getFieldType throw for
		// any index.
		return 0;
	}

	@Override
	public String getFieldName(int index)	
	{
		throw new IllegalStateException();
	}

	@Override
	public Class<?> getFieldType(int index)
	{
		throw new IllegalStateException();
	}
	
	@Override
	public boolean setField(Object instance, String key, Object field) throws Exception
	{
		// Returning false tells the caller no field was set, as this type has none.
		return false;
	}
	@Override
	public boolean isDefaultValue(String fieldName, Object instance)
	{
		return false;
	}

}
