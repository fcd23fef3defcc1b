package com.dalretec.db2util;

/**
 * What a cached object is taken for (a column descriptor, a statement, a reader): handed to the
 * object's creator and to its cache callbacks.
 */
public interface IUtilCacheableArgs
{
}
