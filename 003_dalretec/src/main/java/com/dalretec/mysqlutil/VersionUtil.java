/*
 * Reads the Java specification version once in a static initializer and caches two results:
 * whether it is at least 1.2, and the version as a float. The property read runs inside
 * doPrivileged so that it can succeed under a security manager.
 */
package com.dalretec.mysqlutil;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * VersionUtil uses doPrivileged to determine which version of java the driver is running under,
 * and then allows access to the returned boolean java12OrLater for use in other classes.
 */
public class VersionUtil {
    private static String footprint = "$Revision:   3.3.6.0  $";
    private static boolean java12OrLater;
    private static float javaVersion;

    static {
        String jVersion =
            (String)AccessController.doPrivileged(
                               new PrivilegedAction() {
                                   public Object run(){
                                       return System.getProperty("java.specification.version");
                                    }
                               }
            );
        // This is a string comparison: "1.1" sorts before "1.2" and gives false, "1.8" or "11"
        // sort after it, and a null version counts as later.
        if (jVersion != null && "1.2".compareTo(jVersion) > 0)
            java12OrLater = false;
        else
            java12OrLater = true;
        try
        {
            // Parses up to a second dot, so "1.8" gives 1.8 and "17" gives 17.0; a null or
            // unparsable version falls back to 1.2.
            int firstDot = jVersion.indexOf('.');
            int secondDot = jVersion.indexOf('.', firstDot + 1);
            if (secondDot == -1)
                javaVersion = Float.parseFloat(jVersion.substring(0, jVersion.length()));
            else
                javaVersion = Float.parseFloat(jVersion.substring(0, secondDot));
        }
        catch (Exception floatExplosion)
        {
            javaVersion = 1.2f;
        }
    }


    public static boolean isJava12OrLater()
    {
        return java12OrLater;
    }


    public static float getJavaVersion()
    {
        return javaVersion;
    }
}
