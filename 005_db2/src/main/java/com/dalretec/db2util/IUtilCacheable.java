package com.dalretec.db2util;

/**
 * An object that UtilCacheableObjectCacheManager keeps for reuse. The cache calls initCache once
 * when it has made the object, restore each time it hands out a kept one, releaseCache when the
 * object comes back, and closeSources when it drops the object for good.
 */
public interface IUtilCacheable
{
    void initCache(IUtilCacheableArgs args);

    void restore(IUtilCacheableArgs args);

    void releaseCache(IUtilCacheableArgs args);

    void closeSources(IUtilCacheableArgs args);
}
