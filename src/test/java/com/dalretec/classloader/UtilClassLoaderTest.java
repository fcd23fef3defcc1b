/*
 * Checks that UtilClassLoader defines a fixed interface itself from a class file found beside its
 * own class, both when that class is loaded from a directory and when it is loaded from a jar,
 * including a jar under a path with a space. Each test first compiles a one-method interface with
 * the system Java compiler into the place the loader reads. It then asks the loader for the
 * interface and checks its name and that the loader itself defined it.
 */
package com.dalretec.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The loader defines the interface from the class file that lies beside its own class (the test
 * compiles that file there first) and returns it.
 */
public class UtilClassLoaderTest
{
    /**
     * Binary name of the interface; replacing its dots with slashes gives the class file's path
     * inside a class directory or jar.
     */
    static final String NAME = "com.ddtek.util.UtilType2DLLInterface";

    /** Compiles the interface into the class directory dir; returns its class file. */
    static File compileInterface(File dir) throws Exception
    {
        // The source goes into a fresh temporary directory so that only the class file lands in
        // dir.
        Path src = Files.createTempDirectory("utiltype").resolve("UtilType2DLLInterface.java");
        Files.write(src, "package com.ddtek.util; public interface UtilType2DLLInterface { int version(); }".getBytes("UTF-8"));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // JavaCompiler.run returns 0 on success; null streams send the compiler's output to the
        // standard streams.
        assertEquals(0, javac.run(null, null, null, "-d", dir.getPath(), src.toString()));
        // javac -d writes the class under its package path, which this File names.
        return new File(dir, NAME.replace('.', '/') + ".class");
    }

    @Test
    public void definesTheInterfaceFromTheClassFileBesideIt() throws Exception
    {
        // The location UtilClassLoader was loaded from; compiling into it puts the class file
        // beside the loader's own class.
        File root = new File(UtilClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File classFile = compileInterface(root);
        try {
            UtilClassLoader loader = UtilClassLoaderHolder.getUtilClassLoader();
            Class<?> loaded = loader.loadUtilInterface();
            assertNotNull(loaded);
            assertEquals(NAME, loaded.getName());
            assertTrue(loaded.isInterface());
            // Being the class's defining loader shows UtilClassLoader defined it itself rather
            // than handing it to a parent.
            assertSame(loader, loaded.getClassLoader());
            assertSame("a second call returns the class defined first", loaded, loader.loadUtilInterface());
        } finally {
            // The class file is deleted even when an assertion fails, so it is not left in the
            // build's class directory.
            classFile.delete();
        }
    }

    @Test
    public void definesTheInterfaceFromTheJarItIsLoadedFrom() throws Exception
    {
        assertJarDefinesTheInterface("utiljar");
    }

    @Test
    public void definesTheInterfaceFromAJarWhosePathHasASpace() throws Exception
    {
        // The jar's URL names its directory as util%20jar...
        assertJarDefinesTheInterface("util jar");
    }

    /**
     * Builds a jar holding only UtilClassLoader's class file and the compiled interface, loads
     * UtilClassLoader from that jar, and checks that the interface is defined by that copy.
     */
    private static void assertJarDefinesTheInterface(String directoryPrefix) throws Exception
    {
        File dir = Files.createTempDirectory(directoryPrefix).toFile();
        File classFile = compileInterface(dir);
        File root = new File(UtilClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = new File(dir, "util.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Jar entry names use forward slashes; the loader's own class file is copied from the
            // build's class directory.
            String[] entries = { "com/dalretec/classloader/UtilClassLoader.class", NAME.replace('.', '/') + ".class" };
            File[] files = { new File(root, entries[0]), classFile };
            for (int i = 0; i < 2; i++) {
                out.putNextEntry(new JarEntry(entries[i]));
                out.write(Files.readAllBytes(files[i].toPath()));
            }
        }
        // A null parent delegates only to the bootstrap loader, so the UtilClassLoader here is the
        // jar's copy, not the one this test links against.
        try (URLClassLoader fromJar = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
            Object loader = fromJar.loadClass("com.dalretec.classloader.UtilClassLoader").getConstructor().newInstance();
            // Reflection is needed because the jar's copy is a different class from the test's
            // UtilClassLoader, so a cast to it would fail.
            Class<?> loaded = (Class<?>) loader.getClass().getMethod("loadUtilInterface").invoke(loader);
            assertNotNull(loaded);
            assertEquals(NAME, loaded.getName());
            assertSame(loader, loaded.getClassLoader());
        }
    }
}
