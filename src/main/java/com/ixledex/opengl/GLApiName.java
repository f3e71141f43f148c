package com.ixledex.opengl;

import com.ixledex.util.Array;

/**
 * This enum define the OpenGL bindings the engine can use
 */
public enum GLApiName
{
	LWJGL3,
	JOGAMP,
	ANDROID,
	@Deprecated
	LWJGL;


	/**
	 * Lists the OpenGL bindings found on the class path.
	 */
	public static Array<GLApiName> getApiAvailables ()
	{
		Array<GLApiName> ar = new Array<GLApiName>();
        try
		{
        	// Each binding is probed by loading one of its classes; any failure, including a
        	// linkage error, just leaves it out of the list.
        	Class.forName("org.lwjgl.opengl.GL");
			ar.add(GLApiName.LWJGL3);
		}
		catch (Throwable e)
		{
		}
		
        try
		{
        	Class.forName("org.lwjgl.opengl.Display");
			ar.add(GLApiName.LWJGL);
		}
		catch (Throwable e)
		{
		}
		
        try
		{
        	Class.forName("com.jogamp.opengl.GL2");
			ar.add(GLApiName.JOGAMP);
		}
		catch (Throwable e)
		{
		}
		
        try
		{
        	Class.forName("android.opengl.GLES10");
			ar.add(GLApiName.ANDROID);
		}
		catch (Throwable e)
		{
		}

        return ar;
	}

	/**
	 * Check if the given binding is available on the current platform
	 */
	public static boolean isSupported (GLApiName apiName)
	{
			// Probes the class path again on every call.
			return  getApiAvailables().contains(apiName);
	}
}
