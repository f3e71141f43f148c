/*
 * Decodes OBJ text into a Model. read derives a default group name from the model name, opens the
 * stream and calls readModel. readModel scans lines in order, appending positions, texture
 * coordinates and normals to a shared VertexDataBuilder and tracking the current group, smoothing
 * group and material index. Each face line goes through readFace into MeshStorage under that
 * state, so the state must be set by earlier lines. After the last line, the stored faces are
 * converted into meshes in one pass.
 */
package com.ixledex.model.reader.obj;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.MeshStorage;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.model.reader.util.VertexIndexed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import collada.MtlReader;

/**
 * {@link IModelReader} decoder for the OBJ format.
 * <p>
 * Handles positions, UVs, normals, smoothing groups, materials (via an external `.mtl`)
 * and polygon faces.
 *
 */
public final class ObjReader implements IModelReader
{
	/** Current smooth group applied to the faces being stored. */
	private long smoothGroup;

	/** Resolved lighting mode for the active decode. */
	private LightingMode lighting;

	/** Target mesh storage for the current model instance. */
	private MeshStorage meshStorage;

	/** Running data builder used to stage vertex components during parse. */
	private VertexDataBuilder vertexData;

	/** Scratch buffer used to gather face vertices. */
	private VertexIndexed.Array faceVertices;

	/** Current object or group name; used to group the stored faces. */
	private String groupName;

	/** Input reader for the current model stream. */
	private BufferedReader reader = null;

/*----------------------------------------------------------------------------------*/

	private final void readModel
	(
		ModelReaderSettings settings,
		Model model
	) throws IOException
	{
		// Per-decode state is rebuilt here, so faces and vertices from a previous read on the same
		// instance are not carried over.
		meshStorage = new MeshStorage();
		vertexData = new VertexDataBuilder (false, settings.options.isReaderObjNormals(), true);
		faceVertices = new VertexIndexed.MultipleIndexArray();
		// Faces seen before any "s" line use smoothing group 1.
		smoothGroup = 1L;

		String str;
		lighting = settings.lighting;
		
		// Default is resolved from the smooth angle: for example, an angle of 30 gives
		// SmoothGroupAndAngle, and 0 gives SmoothGroup.
		if( lighting == LightingMode.Default )
			lighting = ((settings.lightingSmoothAngle > 0.0f) ? LightingMode.SmoothGroupAndAngle : LightingMode.SmoothGroup);
		
		// Under any other lighting mode, "s" lines are ignored and every face keeps group 1.
		boolean supportSmoothGroup = (lighting == LightingMode.SmoothGroupAndAngle || lighting == LightingMode.SmoothGroup);
		
		// -1 stands for no material until a matching usemtl is found.
		int materialIndex = -1;
	
		while( true )
		{
			str = reader.readLine();
			
			if( str == null )
				break;
			
			else if( str.startsWith("v") )
			{
				StringTokenizer st = new StringTokenizer(str);
				
				String value = st.nextToken();
				Vec3Array.Builder values;
				
				if( value.equals("v") )
					values = vertexData.positions;
				else if( value.equals("vt") )
				{
					// Only the first two coordinates are read; an optional third texture
					// coordinate is ignored.
					vertexData.texCoords.add(ParserUtils.parseFloat(st.nextToken()), ParserUtils.parseFloat(st.nextToken()));
					continue;
				}
				else if( vertexData.normals != null && value.equals("vn") )
					values = vertexData.normals;
				else
					continue;
				
				values.add(ParserUtils.parseFloat(st.nextToken()), ParserUtils.parseFloat(st.nextToken()), ParserUtils.parseFloat(st.nextToken()));
			}
			else if( str.startsWith("f") )
				readFace (str, materialIndex);
			else if( str.startsWith("g") || str.startsWith("o") )
			{
				StringTokenizer st = new StringTokenizer(str);
				st.nextToken();
				
				if( st.hasMoreTokens() )
					groupName = st.nextToken(); 
			}
			else if( str.startsWith("s") )
			{
				if( supportSmoothGroup )
				{
					StringTokenizer st = new StringTokenizer(str);
					
					st.nextToken();
					
					if( st.hasMoreTokens() )
					{
						String value = st.nextToken();
						
						// "off" and a numeric 0 both produce group 0.
						if( value.equals("off") )
							smoothGroup = 0;
						else
							smoothGroup = ParserUtils.parseLong(value);

						if( smoothGroup == 0 )
							smoothGroup = 0;
					}
				}
			}
			else if( str.startsWith("mtllib") )
			{
				StringTokenizer st = new StringTokenizer(str);
				st.nextToken();
				
				// Switching to an empty delimiter set returns the rest of the line, so file names
				// containing spaces stay whole once trimmed.
				String filename = st.nextToken("").trim();
				Stream stream = new Stream(settings.stream.getLocation(), filename);
				
				// A failing material library is logged and skipped, and parsing goes on, so faces
				// can end up with index -1 when their material names do not match.
				try
				{
					MtlReader mtlReader = new MtlReader();
					mtlReader.settings = settings;
					
					BufferedReader _reader = new BufferedReader(new InputStreamReader(stream.open()));
					settings.fireStreamAccess(stream);

					mtlReader.load(model, _reader);
					stream.close();
				}
				catch( Exception e )
				{
					Log.printStack(e);
				}
			}
			else if( str.startsWith("usemtl") )
			{
				StringTokenizer st = new StringTokenizer(str);
				st.nextToken();
				
				// Reset first, so an unknown or missing name leaves later faces without a
				// material; the first material with an equal name wins.
				materialIndex = -1;

				if( st.hasMoreTokens() )
				{
					String name = st.nextToken();

					for( int i = 0; i < model.getNumMaterials(); i++  )
					{
						if( model.getMaterial(i).getName().equals(name) )
						{
							materialIndex = i;
							break;
						}
					}
				}
			}
			else if( str.startsWith("usemap") )
			{
				// usemap needs a current material, because it rewrites that material's diffuse
				// map.
				if( materialIndex >= 0 )
				{
					MaterialStandard material = model.getMaterial(materialIndex);
					
					if( material == null )
					{
						continue;
					}
					
					SurfaceStandard data = material.getSurfaceDefault();
					
					StringTokenizer st = new StringTokenizer(str);
					st.nextToken();

					String texture = st.nextToken();

					if( texture.equals("off") || texture.equals("(null)") )
					{
						Map map = data.getMapList().get(Map.MapType.Diffuse);
						
						if( map != null )
							Log.printf("Error #185 [mat=%s, map=%s]", material.getName(), map.getTextureName());

						continue;
					}
					
					Map map = data.getMapList().get(Map.MapType.Diffuse);
					
					// Instead of changing the shared material, a clone with the new diffuse
					// texture is made. An equal existing material is reused, and then the clone's
					// asset references are released; otherwise the clone is appended and selected.
					if( map == null || !map.getTextureName().equals(texture) )
					{
						Map mapNew = new Map(Map.MapType.Diffuse);
						mapNew.setTexture(model.assets, settings.textureName(texture));

						MaterialStandard matNew = material.clone();
						matNew.getSurfaceDefault().getMapList().put(mapNew);

						materialIndex = model.indexOfMaterial(matNew);
						
						if( materialIndex < 0 )
						{
							materialIndex = model.getNumMaterials();
							model.addMaterial(matNew);
						}
						else
							matNew.unreferenceAssets();
					}
				}
			}
		}

		// All faces are converted only after the whole file is read, using the final vertex arrays
		// and the resolved lighting.
		model.getMeshes().addAll( meshStorage.convert(vertexData, lighting, settings.lightingSmoothAngle) );


		meshStorage.clear();
		faceVertices.clear();
	}

/*----------------------------------------------------------------------------------*/

	private final void readFace( String str, int materialIndex )
	{
		StringTokenizer st = new StringTokenizer(str);
		
		st.nextToken();
		
		boolean readTexture = true;
		boolean readNormals = (vertexData.normals != null);
		
		faceVertices.clear();

		if( str.contains("/") )
		{
			// A "//" anywhere on the line marks the whole face as position//normal, so the second
			// number is taken as a normal.
			if( str.indexOf("//") != -1 )
				readTexture = false;


			while( st.hasMoreTokens() )
			{
				StringTokenizer st2 = new StringTokenizer(st.nextToken()," /");
				
				// OBJ indices are 1-based. For example, "3/5/7" becomes position 2, texcoord 4,
				// normal 6; with "3//7" the slash delimiters collapse to "3","7", giving normal 6.
				int vIndex = ParserUtils.parseInt(st2.nextToken()) - 1;
				int vtIndex = -1;
				int vnIndex = -1;
				
				if( readTexture && st2.hasMoreTokens() )
					vtIndex = ParserUtils.parseInt(st2.nextToken()) - 1;

				if( readNormals && st2.hasMoreTokens() )
					vnIndex = ParserUtils.parseInt(st2.nextToken()) - 1;

				faceVertices.addVertex(vIndex, vtIndex, -1, vnIndex, -1, -1);

			}
		}
		else
		{
			while( st.hasMoreTokens() )
			{
				int vIndex = ParserUtils.parseInt(st.nextToken()) - 1;
				faceVertices.addVertex(vIndex, -1, -1, -1, -1, -1);
			}
		}

		// The polygon is filed under the current group name and material, so those must be set by
		// earlier lines.
		meshStorage.getFacesIndexed(groupName, materialIndex).storePolygon(smoothGroup, faceVertices, vertexData.positions);
	}

/*----------------------------------------------------------------------------------*/

	@Override
	public final boolean isSupported( ModelReaderSettings settings )
	{
		return "obj".equalsIgnoreCase(settings.getFormatExtension());
	}

/*----------------------------------------------------------------------------------*/

	@Override
	public final void read( Model model, ModelReaderSettings settings ) throws IOException
	{
		Stream mStream = settings.stream;
		model.name = settings.getId();
		settings.registerPath(model.assets, mStream.getLocation());
			
		groupName = model.name;

		try
		{
			// "chair.obj" becomes "chair"; with no dot, lastIndexOf gives -1, substring throws,
			// and the full name is kept.
			groupName = groupName.substring( 0, groupName.lastIndexOf(".") );
		}
		catch( final IndexOutOfBoundsException ex ) {}
		
		reader = new BufferedReader( new InputStreamReader(mStream.open()) );
		settings.fireStreamAccess(mStream);
			
		// The finally block closes the stream and drops the reader even when parsing throws;
		// postProcess then runs only after a successful read.
		try
		{
			readModel (settings, model);
		}
		finally
		{
			mStream.close();
			reader = null;
		}

		settings.postProcess(model);
	}
}
