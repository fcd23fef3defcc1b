/*
 * Defines a companion interface class in its own loader, reading the class bytes from wherever
 * this loader's own class file lives. The location comes from this class's resource URL, which is
 * either a plain file path or an entry inside a jar. The path of this class is swapped for the
 * target class path, the bytes are read in full, and the class is defined once.
 */
package com.dalretec.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Class loader that defines com.ddtek.util.UtilType2DLLInterface from the class file
 * found at the same location (directory or jar) as this class.
 */
public class UtilClassLoader extends ClassLoader {

    public UtilClassLoader() {
    }

    public Class loadUtilInterface() {
        InputStream is = null;
        byte[] classBytes;
        JarFile jar = null;
        try {
            int len;
            String className = getClass().getName();
            // The simple name plus ".class" resolves relative to this class's own package.
            className = className.substring(className.lastIndexOf('.') + 1) + ".class";
            URL cls = getClass().getResource(className);
            className = getClass().getName().replace('.', '/') + ".class";
            String clstr = cls.toString();
            if (clstr.startsWith("file:/")) {
                // Drops "file:" but keeps the leading slash, so "file:/opt/x/com/..." becomes
                // "/opt/x/com/...".
                clstr = decodePath(clstr.substring(5));
                clstr = clstr.replaceAll(className, "com/ddtek/util/UtilType2DLLInterface.class");
                File f = new File(clstr);
                is = new FileInputStream(f);
                len = (int)f.length();
            } else if (clstr.startsWith("jar:file:/")) {
                // Strips "jar:file:". For
                // "/lib/a.jar!/com/dalretec/classloader/UtilClassLoader.class", ndx+3 gives the
                // jar path "/lib/a.jar" and ndx+5 starts the entry after "jar!/".
                clstr = clstr.substring(9);
                int ndx = clstr.indexOf("jar!");
                String jarstr = decodePath(clstr.substring(0, ndx + 3));
                clstr = clstr.substring(ndx + 5);
                clstr = clstr.replaceAll(className, "com/ddtek/util/UtilType2DLLInterface.class");
                jar = new JarFile(jarstr);
                ZipEntry je = jar.getEntry(clstr);
                is = jar.getInputStream(je);
                len = (int) je.getSize();
            } else {
                return null;
            }

            int sz = 0;
            classBytes = new byte[len];
            // Keeps reading until the buffer holds the size reported by the file or the jar entry.
            while (sz < classBytes.length) {
                int nbytes = is.read(classBytes, sz, classBytes.length - sz);
                if (nbytes > 0) sz += nbytes;
            }

            Class cl = null;
            // Reuses an earlier definition, because defining the same name twice in one loader
            // throws.
            cl = findLoadedClass("com.ddtek.util.UtilType2DLLInterface");
            if (cl == null) {
                cl = defineClass("com.ddtek.util.UtilType2DLLInterface", classBytes, 0, classBytes.length);
            } 
            return cl;
        } catch (Exception ex) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception x) {}
            }
            if (jar != null) {
                try {
                    jar.close();
                } catch (Exception x) {}
            }
            classBytes = null;
        }
        return null;
    }

    private static String decodePath(String s) throws java.io.UnsupportedEncodingException {
        // Plus signs are escaped first so that URLDecoder keeps them instead of turning them into
        // spaces.
        return URLDecoder.decode(s.replaceAll("\\+", "%2B"), "UTF-8");
    }
}
