package ixledex.assetrepo.gameobject;

import ixledex.tool.io.FileUtils;

import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class SandboxClasspath {

    
    /**
     * A copy-on-write set lets lookups iterate while entries are added from other threads, and it
     * ignores duplicates.
     */
    private final CopyOnWriteArraySet <File> sandboxClasspath = new CopyOnWriteArraySet<>();

    public final void addClasspathJar(File classpathFile) {

        this.sandboxClasspath.add(classpathFile);
    }

    public final void addClasspathFolder(File classpathFolder) {

        this.sandboxClasspath.add(classpathFolder);
    }
    
    /**
     * Finds the resource within the buffered sandbox in source files or in a .jar-file.
     * 
     * @param resourceName The resource name.
     * @return A URL object for reading the resource, or null if the resource could
     * not be found.
     */
    final URL getResourceUrlFromSandbox(String resourceName) {

        // Entries are searched in the order they were added; the first match wins.
        Iterator <File> iterator = this.sandboxClasspath.iterator();

        while (iterator.hasNext()) {

            File libObject = iterator.next();
            URL url = null;
            
            // If the file is a directory, then the content is a source code directory 
            // and the resource URL is built from the file inside it.
            if (libObject.isDirectory()) {
                
                File file = new File(libObject, resourceName);
                
                if (file.exists()) {
                    
                    try {
                        url = file.toURI().toURL();
                    } catch (MalformedURLException e) {}
                }
            }
            // If the file is a non-modifiable jar-file, we loop through the entries to find the current resource.
            else if (libObject.getName().toLowerCase().endsWith(".jar"))
                url = SandboxClasspath.getResourceUrlFromJar(libObject, resourceName);
            
            // If the URL could be found in the source files or in the jar-file,
            // return the URL.
            if (url != null)
                return url;
        }

        // The resource could not be found in the sandbox.
        return null;
    }

    private static URL getResourceUrlFromJar(File file, String resourceName){
        
        // Any failure while reading the jar is swallowed and treated as not found.
        try (JarInputStream jar = new JarInputStream(new FileInputStream(file))) {
            
            JarEntry entry;

            while ((entry = jar.getNextJarEntry()) != null) {

                if (entry.isDirectory())
                    continue;
                
                if (resourceName.equals(entry.getName())) {
                    
                    try {
                        
                        // The URL is built from the file URL with the "!/" separator.
                        return new URL("jar:" + file.toURI().toURL() + "!/" + resourceName);
                    } 
                    catch (MalformedURLException e) {}
                }
            }
        } 
        catch (Throwable e) {}

        return null;
    }
    
    /**
     * Finds the resource within the buffered sandbox in source files or in a .jar-file.
     * The resource content is read into a byte array.
     * 
     * @param resourceName The resource name.
     * @return The bytes of the resource, or null if the resource could
     * not be found.
     */
    final byte[] getResourceFromSandbox(String resourceName) {

        Iterator <File> iterator = this.sandboxClasspath.iterator();

        while (iterator.hasNext()) {

            File libObject = iterator.next();
            byte[] resource = null;
            
            // If the file is a directory, then the content is a source code directory 
            // and the resource can be loaded from the file inside it.
            if (libObject.isDirectory()) {

                File file = new File(libObject, resourceName);
                
                if (file.exists()) {
                    
                    try {
                        resource = FileUtils.fileToByte(file);
                    } catch (Throwable e) {}
                }
            }
            // If the file is a non-modifiable jar-file, we loop through the entries to find the current resource.
            else if (libObject.getName().toLowerCase().endsWith(".jar"))
                resource = SandboxClasspath.getResourceFromJar(libObject, resourceName);
            
            // If the resource could be found in the source files or in the jar-file,
            // return its bytes.
            if (resource != null)
                return resource;
        }

        // The resource could not be found in the sandbox.
        return null;
    }

    private static byte[] getResourceFromJar(File file, String resourceName){
        
        try (JarInputStream jar = new JarInputStream(new FileInputStream(file))) {
            
            JarEntry entry;

            while ((entry = jar.getNextJarEntry()) != null) {

                if (entry.isDirectory())
                    continue;

                // If the current entry equals the resource name.
                if (resourceName.equals(entry.getName())) {

                    // Creates a new ByteArrayOutputStream with the buffer capacity 
                    // set to the entry size, at least 32 bytes.
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
                        MathFunc.max((int) entry.getSize(), 32)
                    );
                    
                    // Copies from the jar stream, which is at this entry's data, until the entry
                    // ends.
                    Stream.copy(jar, outputStream);

                    return outputStream.toByteArray();
                }

            }
            
        } 
        catch (Throwable e) {}

        return null;
    }
    
    /**
     * Resolves a binary name into a classfile path.
     * 
     * @param binaryName The binary name to convert to a resource name.
     * @return The resource name.
     */
    static String classToResourceName(String binaryName){
        return binaryName.replace(".", "/") + ".class";
    }
}
