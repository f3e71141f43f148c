/*
 * Saves and loads one level as a tagged JSON or XML file, with the repository's save-JSON flag
 * choosing both the file suffix and the writer or parser. The public constructor turns a
 * LevelAsset into a name plus a sorted array of GameObjectIO records. write emits a levelAsset
 * root tag carrying the name and hands each record to GameObjectIO.write. read runs LevelR, which
 * passes nested tags to a GameObjectIO.GameObjectsR sub-parser and rebuilds a LevelIO when the
 * root tag closes.
 */
package ixledex.assetrepo.io;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.tool.io.FileUtils;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class LevelIO
{
	public static final String JSON_EXT = "levelasset.json";
	public static final String XML_EXT = "levelasset.xml";

	private final String name;
	private final GameObjectIO[] gameObjects;


	public LevelIO(LevelAsset levelAsset)
	{
		this.name = levelAsset.getName();
		Array<GameObjectAsset> gameObjects = levelAsset.getGameObjects(null);

		// Hashes are generated over the whole list before any GameObjectIO is initialised from it.
		GameObjectAssetIO.generateHash(gameObjects);

		// convert to IO
		GameObjectIO[] gameObjectIOs = new GameObjectIO[gameObjects.size()];
		int ix = 0;

		for (GameObjectAsset gameObjectAsset : gameObjects)
		{
			GameObjectIO gameObjectIO = new GameObjectIO();
			gameObjectIO.init(gameObjectAsset);
			gameObjectIOs[ix] = gameObjectIO;
			ix++;
		}

		// Needs GameObjectIO to be Comparable, otherwise Arrays.sort throws ClassCastException;
		// write then emits objects in this sorted order rather than the level's list order.
		Arrays.sort(gameObjectIOs);

		this.gameObjects = gameObjectIOs;
	}

	/**
	 * Used by LevelR to wrap an already parsed name and record array, with no sorting or hashing.
	 */
	private LevelIO(String name, GameObjectIO[] gameObjectIOs)
	{
		this.name = name;
		this.gameObjects = gameObjectIOs;
	}

	public final String getName()
	{
		return name;
	}

	public GameObjectAsset[] createGameObjects(AssetRepository assetRepository)
	{
		// Resolves the stored records against the repository's current game objects; the
		// conversion itself lives in GameObjectAssetIO.
		return GameObjectAssetIO.createGameObjects(gameObjects, assetRepository.getGameObjects());
	}

	private static Stream getStream(AssetRepository assetRepository, String levelName)
	{
		// The name gets a format-specific suffix: for example, level "Forest" with JSON saving on
		// maps to Forest.levelasset.json. The JSON directory is used for XML files too.
		Stream stream = new Stream(assetRepository.getJsonDir().getPath(), levelName + "." + (assetRepository.isSaveJson() ? JSON_EXT : XML_EXT));
		return stream;
	}

	public static void delete(AssetRepository assetRepository, String levelName)
	{
		Stream stream = getStream(assetRepository, levelName);
		FileUtils.delete(stream);
	}

	public final void write(AssetRepository assetRepository) throws IOException
	{
		// create
		Stream stream = getStream(assetRepository, name);

		try (OutputStream os = stream.openOut())
		{
			// create writer
			ITagWriter tw;
			if (assetRepository.isSaveJson())
				tw = new JsonWriter(os);
			else
				tw = new XmlWriter(os);

			// Nested resources close in reverse order, so the writer is closed before the output
			// stream it wraps.
			try (tw)
			{
				// write level tag & name attribute
				tw.writeTag(Tag.levelAsset);
				tw.writeTagAttribute(AssetRepositoryIO.Attrib.name, name);

				// write game objects
				for (GameObjectIO gameObjectIO : gameObjects)
				{
					GameObjectIO.write(tw, assetRepository, gameObjectIO);
				}

				// end level tag
				tw.endTag();
			}
		}
	}

	/**
	 * Returns null if the file holds no closed levelAsset tag, because LevelR only builds its
	 * result at that end tag.
	 */
	public static LevelIO read(AssetRepository assetRepository, String levelName) throws IOException
	{
		Stream stream = getStream(assetRepository, levelName);

		LevelR levelReader = new LevelR(assetRepository);

		try
		{
			if (assetRepository.isSaveJson())
			{
				InputStream is = stream.open();
				JsonTagParser.parse(levelReader, is);
			}
			else // is xml
			{
				InputStream is = stream.open();
				XmlTagParser.parse(levelReader, is);
			}
		}
		finally
		{
			// The Stream is closed here even when parsing throws; the local InputStream is not
			// closed on its own.
			stream.close();
		}

		return levelReader.get();
	}

	private enum Tag
	{
		levelAsset;

		static Tag findTag(String name)
		{
			try
			{
				return valueOf(name);
			}
			catch (Throwable t)
			{
				return null;
			}
		}
	}

	static final class LevelR implements ITagParser<Tag, AssetRepositoryIO.Attrib>
	{
		private final AssetRepository repo;
		private LevelIO levelIO;

		LevelR(AssetRepository repo)
		{
			this.repo = repo;
		}

		@Override
		public Tag getTag(String tagName)
		{
			return Tag.findTag(tagName);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T extends Enum<T>> Class<T>[] getAttributeClasses()
		{
			return new Class[]{AssetRepositoryIO.Attrib.class};
		}

		@Override
		public void parseTag(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> tagAttributes)
		{
			switch (tag)
			{
				case levelAsset:
				{
					// Clears any earlier result and routes this level's nested game object tags to
					// a fresh GameObjectsR.
					levelIO = null;
					tagAttributes.setSubTagParser(new GameObjectIO.GameObjectsR(repo));
					break;
				}

			}
		}

		@Override
		public void parseTagContains(Tag tag, TagContains<Tag, AssetRepositoryIO.Attrib> tagContains)
		{

		}

		@Override
		public void parseTagEnd(Tag tag, TagAttributes<Tag, AssetRepositoryIO.Attrib> tagAttributes)
		{
			switch (tag)
			{
				case levelAsset:
				{
					String name = tagAttributes.getAttribValueAsString(AssetRepositoryIO.Attrib.name);
					// The cast matches the sub-parser installed in parseTag. Its parseEnd runs
					// before its gameObjects list is copied into an array of the same size.
					GameObjectIO.GameObjectsR gosReader = (GameObjectIO.GameObjectsR) tagAttributes.getSubTagParser();
					gosReader.parseEnd();
					GameObjectIO[] gos = new GameObjectIO[gosReader.gameObjects.size()];
					gosReader.gameObjects.toArray(gos);
					levelIO = new LevelIO(name, gos);
					break;
				}
			}
		}

		LevelIO get()
		{
			return levelIO;
		}

		@Override
		public void parseEnd()
		{

		}
	}
}
