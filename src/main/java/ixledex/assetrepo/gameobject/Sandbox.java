package ixledex.assetrepo.gameobject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * This class loader is the entry point to the source of classes and/or resources that get 
 * loaded into the Java VM.
 * The Java VM will only give resource paths when loading a class, not the content of 
 * those resources.
 * This is where the {@link Sandbox} class loader injects itself into the flow by 
 * providing those resources to the Java VM.
 */
public final class Sandbox extends ClassLoader {
    

    /**
     * The class path is shared, not copied; files added to it later are seen by this loader.
     */
    private final SandboxClasspath classpath;

    /**
     * Constructor. Instantiates a new {@link Sandbox} for class loading operations 
     * using the provided {@link SandboxClasspath}.
     * 
     * @param sandboxClasspath The classpath for the created {@link ClassLoader}
     */
    public Sandbox(SandboxClasspath sandboxClasspath) {
        super(Sandbox.class.getClassLoader());
        this.classpath = sandboxClasspath;
    }

    /**
     * Finds the resource with the given name. 
     * First it tries to find the resource in the modifiable sandboxClasspath,
     * if it fails it tries to find it in the parent classLoader.
     * 
     * @param name The resource name.
     * @return A URL object for reading the resource, or null if the resource could
     * not be found.
     */
    @Override
    public URL getResource(String name) {
        
        // Null or empty names return null rather than being passed on to the parent.
        if (name == null || name.length() == 0)
            return null;
        
        // First look within the sandbox classpath.
        // If not sandboxed, look within the parent class loader resources.
        URL resourceUrl = this.getResourceFromSandbox(name);
        
        if (resourceUrl != null)
            return resourceUrl;
        
        // Sandbox entries take precedence over the parent's resources with the same name.
        return this.getResourceFromParent(name);
    }
    
    /**
     * Finds the resource with the given name and loads the resource using a stream.
     * First it tries to find the resource in the modifiable sandboxClasspath,
     * if it fails it tries to find it in the parent classLoader.
     * 
     * @param name The resource name.
     * @return An input stream for reading the resource, or null if the resource could
     * not be found.
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        
        if (name == null || name.length() == 0)
            return null;
        
        // First look within the sandbox classpath.
        // If not sandboxed, look within the parent class loader resources.
        InputStream inputStream = this.getResourceAsStreamFromSandbox(name);
        
        if (inputStream != null)
            return inputStream;
        
        return this.getResourceAsStreamFromParent(name);
    }

    /**
     * Finds the class with the given binary name.
     * This method calls the custom loadClass method.
     * 
     * @param name The binary name of the class.
     * @return The resulting java Class object.
     * @exception ClassNotFoundException If the class was not found.
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        
        // Delegates to the overridden two-argument form, so the sandbox is searched before the
        // parent.
        return this.loadClass(name, false);
    }

    /**
     * Finds the class with the given binary name.
     * If the class is already loaded, it returns the loaded version.
     * Else if the class is found within the sandboxClasspath,
     * that version is defined and returned. If this step doesn't succeed either,
     * the code tries to load the class using the parent's loadClass method.
     * 
     * @param name The binary name of the class.
     * @param resolve If true then resolve the class.
     * @return The resulting java Class object.
     * @exception ClassNotFoundException If the class was not found.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {

        // Returns null instead of throwing for empty names, which differs from the usual
        // ClassLoader contract.
        if (name == null || name.length() == 0)
            return null;
        
        // First look within the sandbox classpath.
        // If not sandboxed, look within the parent class loader resources.
        Class<?> clazz = this.loadClassFromSandbox(name, resolve);
        
        if (clazz != null)
            return clazz;
        
        // This is reached only if the sandbox lookup returned null.
        clazz = this.loadClassFromParent(name, resolve);
        
        if (clazz == null)
            throw new ClassNotFoundException(name);
        
        return clazz;
    }
    

    // ------------------------ ACCESS TO SANDBOX FILES ----------------------------------
    
    
    /**
     * Finds the resource with the given name in the sandbox classpath.
     * 
     * @param resourceName The resource name.
     * @return A URL object for reading the resource, or null if the resource could
     * not be found.
     */
    private URL getResourceFromSandbox(String resourceName){

        return this.classpath.getResourceUrlFromSandbox(resourceName);
    }

    /**
     * Finds the resource with the given name in the sandbox classpath and loads the resource 
     * using a stream.
     * 
     * @param resourceName The resource name.
     * @return An input stream for reading the resource, or null if the resource could
     * not be found.
     */
    private InputStream getResourceAsStreamFromSandbox(String resourceName){

        byte[] resolvedResource = this.classpath.getResourceFromSandbox(resourceName);
        
        // Checks if the resource could be loaded from the sandbox.
        if (resolvedResource != null)
            return new ByteArrayInputStream(resolvedResource);
        
        return null;
    }

    /**
     * Loads the class with the binary name from the sandbox classpath.
     * 
     * @param binaryClassName The binary name of the class.
     * @param resolve If true then resolve the class.
     * @return The resulting java Class object.
     */
    private Class<?> loadClassFromSandbox(String binaryClassName, boolean resolve){

        // If the class has already been loaded...
        Class<?> clazz = this.findLoadedClass(binaryClassName);
        
        // ...just return it, otherwise go on.
        if (clazz != null)
            return clazz;

        // E.g. "a.B" becomes "a/B.class".
        String resolvedName = SandboxClasspath.classToResourceName(binaryClassName);

        // Reads the class file bytes from the sandbox classpath.
        byte[] buffered = this.classpath.getResourceFromSandbox(resolvedName);
        if (buffered == null)
            return null;

        // Defines a new class using the bytecode loaded from the byteArray.
        clazz = this.defineClass(
            binaryClassName, 
            buffered, 
            0, 
            buffered.length
        );

        // Classes defined from the sandbox are checked for a package so that getPackage works for
        // them.
        if (clazz == null)
            return null;

        // A class in the default package has no dot and gets no package defined.
        if (clazz.getPackage() == null) {

            int lastDotIndex = binaryClassName.lastIndexOf('.');

            if (lastDotIndex > 0) {

                String packageName = binaryClassName.substring(0, lastDotIndex);

                // All the version and seal attributes are left null.
                this.definePackage(packageName, null, null, null, null, null, null, null);
            }

        }

        if (resolve)
            this.resolveClass(clazz);
        
        return clazz;
    }

    
    // ------------------------ ACCESS TO PARENT -----------------------------------------

    
    /**
     * Finds the resource with the given name.
     * 
     * @param name The resource name.
     * @return A URL object for reading the resource, or null if the resource could
     * not be found or the invoker doesn't have adequate privileges to get the resource.
     */
    private URL getResourceFromParent(String name) {

        // Parent loaders expect names without a leading slash, e.g. "/a/b.png" becomes "a/b.png".
        String resolvedName = Sandbox.resolveNameFromParent(name);

        return this.getParent().getResource(resolvedName);
    }
    
    /**
     * Finds the resource with the given name and loads the resource using a stream.
     * 
     * @param name The resource name.
     * @return An input stream for reading the resource, or null if the resource could
     * not be found or the invoker doesn't have adequate privileges to get the resource.
     */
    private InputStream getResourceAsStreamFromParent(String name) {

        String resolvedName = Sandbox.resolveNameFromParent(name);

        return this.getParent().getResourceAsStream(resolvedName);
    }

    /**
     * Loads the class with the binary name from the parent class.
     * 
     * @param name The binary name of the class.
     * @param resolve If true then resolve the class.
     * @return The resulting java Class object.
     */
    private Class<?> loadClassFromParent(String name, boolean resolve) {

        // The resolve flag is not passed on; the parent's class is returned as it comes.
        try {
            
            // Loads the class from the parent class loader.
            return this.getParent().loadClass(name);
        } 
        catch (ClassNotFoundException cfe) {
            return null;
        }
    }

    /**
     * Resolves the binary name as a valid class/resource path.
     * 
     * @param binaryName The binary class name.
     * @return The resolved resource path.
     */
    private static String resolveNameFromParent(String binaryName){

        // Assumes a non-empty name; the public callers reject empty names before getting here.
        return binaryName.charAt(0) == '/' ? binaryName.substring(1) : binaryName;
    }
}
