/*
 * Creates one shared loader lazily, when getUtilClassLoader first touches InstanceHolder.
 */
package com.dalretec.classloader;

public class UtilClassLoaderHolder {
    public static UtilClassLoader getUtilClassLoader() {
        return InstanceHolder.instance;
    }
    private static class InstanceHolder {
        private static final UtilClassLoader instance = new UtilClassLoader();
    }
}
