package com.dalretec.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The loader defines the interface from the class file that lies beside its own class (the test
 * compiles that file there first) and returns it.
 */
public class UtilClassLoaderTest
{
    static final String NAME = "com.ddtek.util.UtilType2DLLInterface";

    @Test
    public void definesTheInterfaceFromTheClassFileBesideIt() throws Exception
    {
        File root = new File(UtilClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path src = Files.createTempDirectory("utiltype").resolve("UtilType2DLLInterface.java");
        Files.write(src, "package com.ddtek.util; public interface UtilType2DLLInterface { int version(); }".getBytes("UTF-8"));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, "-d", root.getPath(), src.toString()));
        File classFile = new File(root, NAME.replace('.', '/') + ".class");
        try {
            UtilClassLoader loader = UtilClassLoaderHolder.getUtilClassLoader();
            Class<?> loaded = loader.loadUtilInterface();
            assertNotNull(loaded);
            assertEquals(NAME, loaded.getName());
            assertTrue(loaded.isInterface());
            assertSame(loader, loaded.getClassLoader());
            assertSame("a second call returns the class defined first", loaded, loader.loadUtilInterface());
        } finally {
            classFile.delete();
        }
    }
}
