package com.dalretec.db2util;

/**
 * Makes a new object of one cached class for UtilCacheableObjectCacheManager.
 */
public interface UtilInstanceCreator<T>
{
    /**
     * This may return null; acquire then returns null and calls no initCache.
     */
    T create(IUtilCacheableArgs args);
}
