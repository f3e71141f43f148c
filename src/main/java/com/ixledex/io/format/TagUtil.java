/*
 * Converts between strings and math values, enum arrays and primitive arrays, with ';' between
 * components. The parse methods split the text and read the components by position. Most write
 * methods join the same fields with ';' in the order their parse counterparts read them. Parsers
 * of fixed-size values return null on any failure. Array parsers let exceptions propagate and
 * accept an optional leading segment ending in ':', which they skip.
 */
package com.ixledex.io.format;

import com.ixledex.io.ParserUtils;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;

import java.lang.reflect.Array;

public class TagUtil
{
	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private TagUtil()
	{
	}
	
	public static final boolean[] parseBools(String data)
	{
		// The split uses both ':' and ';', so when a colon is present the text before it becomes
		// part 0 and k skips it. For example, "3:1;0;1" gives parts ["3","1","0","1"] and k=1, so
		// the result has length 3.
		int k = data.contains(":") ? 1 : 0;
		String[] parts = data.split(":|;");
		final boolean[] result = new boolean[parts.length - k];
		for (int i = 0; i < result.length; i++)
		{
			// Only an exact "1" is true; "0", "true" or anything else gives false.
			result[i] = parts[k + i].equals("1");
		}
		return result;
	}
	
	public static final Color3 parseColor3(String data)
	{
		try 
		{
			// Reads the first three parts as floats and ignores any extra parts. Fewer than three
			// parts throw ArrayIndexOutOfBoundsException, which the catch turns into null, as it
			// does for any parse failure.
			String[] parts = data.split(";");
			final float r = ParserUtils.parseFloat(parts[0]);
			final float g = ParserUtils.parseFloat(parts[1]);
			final float b = ParserUtils.parseFloat(parts[2]);
			return new Color3(r, g, b);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	/**
	 * Works like parseColor3 but needs four parts, with alpha fourth.
	 */
	public static final Color4 parseColor4(String data)
	{
		try 
		{
			String[] parts = data.split(";");
			final float r = ParserUtils.parseFloat(parts[0]);
			final float g = ParserUtils.parseFloat(parts[1]);
			final float b = ParserUtils.parseFloat(parts[2]);
			final float a = ParserUtils.parseFloat(parts[3]);
			return new Color4(r, g, b, a);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static final <T extends Enum<T>> T[] parseEnums(Class<T> enumType, String data)
	{
		int k = data.contains(":") ? 1 : 0;
		String[] parts = data.split(":|;");
		// Array.newInstance creates an array whose runtime component type is enumType, so the
		// unchecked cast to T[] at the return holds for callers that store it as T[].
		final Enum<?>[] result = (Enum<?>[]) Array.newInstance(enumType, parts.length - k);
		for (int i = 0; i < result.length; i++)
		{
			// Names must match the constants exactly, which is the form writeEnums produces
			// through name(). An unknown name makes Enum.valueOf throw, and that exception is not
			// caught here.
			result[i] = Enum.valueOf(enumType, parts[k + i]);
		}
		return (T[]) result;
	}
	
	public static final float[] parseFloats(String data)
	{
		// Uses the same optional-prefix handling as parseBools. A part that ParserUtils.parseFloat
		// rejects propagates its exception to the caller.
		int k = data.contains(":") ? 1 : 0;
		String[] parts = data.split(":|;");
		final float[] result = new float[parts.length - k];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = ParserUtils.parseFloat(parts[k + i]);
		}
		return result;
	}
	
	public static final int parseHexInt(String data)
	{
		// substring(2) drops a two-character prefix such as the "0x" that writeHexInt adds.
		// Parsing as a long before the cast accepts values above Integer.MAX_VALUE: "0xffffffff"
		// gives 4294967295L, which casts to -1.
		return (int) Long.parseLong(data.substring(2), 16);
	}
	
	public static final int[] parseInts(String data)
	{
		int k = data.contains(":") ? 1 : 0;
		String[] parts = data.split(":|;");
		final int[] result = new int[parts.length - k];
		for (int i = 0; i < result.length; i++)
		{
			// Parts before the colon are never parsed, so the prefix may hold any text.
			result[i] = ParserUtils.parseInt(parts[k + i]);
		}
		return result;
	}
	
	public static final Mat4x4 parseMatrix(String data)
	{
		try 
		{
			// Needs at least 16 parts, which are passed to the Mat4x4 constructor in part order. A
			// missing part or a failed parse returns null.
			String[] parts = data.split(";");
			return new Mat4x4(ParserUtils.parseFloat(parts[0]),
							  ParserUtils.parseFloat(parts[1]),
							  ParserUtils.parseFloat(parts[2]),
							  ParserUtils.parseFloat(parts[3]),
							  ParserUtils.parseFloat(parts[4]),
							  ParserUtils.parseFloat(parts[5]),
							  ParserUtils.parseFloat(parts[6]),
							  ParserUtils.parseFloat(parts[7]),
							  ParserUtils.parseFloat(parts[8]),
							  ParserUtils.parseFloat(parts[9]),
							  ParserUtils.parseFloat(parts[10]),
							  ParserUtils.parseFloat(parts[11]),
							  ParserUtils.parseFloat(parts[12]),
							  ParserUtils.parseFloat(parts[13]),
							  ParserUtils.parseFloat(parts[14]),
							  ParserUtils.parseFloat(parts[15]));
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	public static final Quat parseQuat(String data)
	{
		try 
		{
			// Reads x, y, z, w in the order writeQuat writes them.
			String[] parts = data.split(";");
			final float x = ParserUtils.parseFloat(parts[0]);
			final float y = ParserUtils.parseFloat(parts[1]);
			final float z = ParserUtils.parseFloat(parts[2]);
			final float w = ParserUtils.parseFloat(parts[3]);
			return new Quat(x, y, z, w);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	public static final Vec2 parseVec2(String data)
	{
		try 
		{
			String[] parts = data.split(";");
			final float x = ParserUtils.parseFloat(parts[0]);
			final float y = ParserUtils.parseFloat(parts[1]);
			return new Vec2(x, y);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	public static final Vec2i parseVec2i(String data)
	{
		try 
		{
			String[] parts = data.split(";");
			// Integer vectors use ParserUtils.parseInt, and the same null-on-failure rule applies.
			final int x = ParserUtils.parseInt(parts[0]);
			final int y = ParserUtils.parseInt(parts[1]);
			return new Vec2i(x, y);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	public static final Vec3 parseVec3(String data)
	{
		try 
		{
			String[] parts = data.split(";");
			final float x = ParserUtils.parseFloat(parts[0]);
			final float y = ParserUtils.parseFloat(parts[1]);
			final float z = ParserUtils.parseFloat(parts[2]);
			return new Vec3(x, y, z);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	public static final Vec3i parseVec3i(String data)
	{
		try 
		{
			String[] parts = data.split(";");
			final int x = ParserUtils.parseInt(parts[0]);
			final int y = ParserUtils.parseInt(parts[1]);
			final int z = ParserUtils.parseInt(parts[2]);
			return new Vec3i(x, y, z);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	public static final Vec4 parseVec4(String data)
	{
		try 
		{
			String[] parts = data.split(";");
			final float x = ParserUtils.parseFloat(parts[0]);
			final float y = ParserUtils.parseFloat(parts[1]);
			final float z = ParserUtils.parseFloat(parts[2]);
			final float w = ParserUtils.parseFloat(parts[3]);
			return new Vec4(x, y, z, w);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	public static final Vec4i parseVec4i(String data)
	{
		try 
		{
			String[] parts = data.split(";");
			final int x = ParserUtils.parseInt(parts[0]);
			final int y = ParserUtils.parseInt(parts[1]);
			final int z = ParserUtils.parseInt(parts[2]);
			final int w = ParserUtils.parseInt(parts[3]);
			return new Vec4i(x, y, z, w);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	public static final String writeBool(boolean value)
	{
		return Boolean.toString(value);
	}
	
	public static final String writeBools(boolean[] value)
	{
		// The capacity is only a hint (about one digit and one separator per entry); the builder
		// grows if needed.
		final StringBuilder sb = new StringBuilder(2 + value.length * 2);
		boolean first = true;
		for (boolean entry : value)
		{
			// Writes 1/0 rather than true/false, so parseBools, which treats only "1" as true,
			// reads the values back.
			int v = entry ? 1 : 0;
			// The first flag puts ';' only between entries: {true,false,true} gives "1;0;1", and
			// an empty array gives "".
			if (!first)
			{
				sb.append(";");
			}
			sb.append(v);
			first = false;
		}
		return sb.toString();
	}
	
	public static final String writeColor3(Color3 value)
	{
		return value.r + ";" + value.g + ";" + value.b;
	}
	
	public static final String writeColor4(Color4 value)
	{
		return value.r + ";" + value.g + ";" + value.b + ";" + value.a;
	}
	
	public static final String writeEnums(Enum<?>[] value)
	{
		final StringBuilder sb = new StringBuilder(value.length * 3);
		boolean first = true;
		for (Enum<?> entry : value)
		{
			if (!first)
			{
				sb.append(";");
			}
			// name() is used rather than toString() because only the declared name resolves
			// through Enum.valueOf in parseEnums.
			sb.append(entry.name());
			first = false;
		}
		return sb.toString();
	}
	
	public static final String writeFloat(float value)
	{
		return Float.toString(value);
	}
	
	public static final String writeFloats(float[] value)
	{
		final StringBuilder sb = new StringBuilder(value.length * 3);
		boolean first = true;
		for (float entry : value)
		{
			if (!first)
			{
				sb.append(";");
			}
			sb.append(entry);
			first = false;
		}
		return sb.toString();
	}
	
	public static final String writeHexInt(int value)
	{
		// toHexString treats the value as unsigned: -1 becomes "0xffffffff", which parseHexInt
		// maps back to -1.
		return "0x" + Integer.toHexString(value);
	}
	
	public static final String writeInt(int value)
	{
		return Integer.toString(value);
	}
	
	public static final String writeInts(int[] value)
	{
		final StringBuilder sb = new StringBuilder(value.length * 3);
		boolean first = true;
		for (int entry : value)
		{
			if (!first)
			{
				sb.append(";");
			}
			sb.append(entry);
			first = false;
		}
		return sb.toString();
	}
	
	public static final String writeMatrix(Mat4x4 value)
	{
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Writes every element of m in array order, separated by ';'.
		for (float entry : value.m)
		{
			if (!first)
			{
				sb.append(";");
			}
			sb.append(entry);
			first = false; 
		}
		return sb.toString();
	}

	public static final String writeQuat(Quat value)
	{
		// Writes the components through the getters in x, y, z, w order, matching parseQuat.
		return value.getX() + ";" + value.getY() + ";" + value.getZ() + ";" + value.getW();
	}
	
	public static final String writeVec2(Vec2 value)
	{
		return value.x + ";" + value.y;
	}
	
	public static final String writeVec2i(Vec2i value)
	{
		return value.x + ";" + value.y;
	}
	
	public static final String writeVec3(Vec3 value)
	{
		return value.x + ";" + value.y + ";" + value.z;
	}
	
	public static final String writeVec3i(Vec3i value)
	{
		return value.x + ";" + value.y + ";" + value.z;
	}
	
	public static final String writeVec4(Vec4 value)
	{
		// Writes x, y, z, w in the order parseVec4 reads them.
		return value.x + ";" + value.y + ";" + value.z + ";" + value.w;
	}
}
