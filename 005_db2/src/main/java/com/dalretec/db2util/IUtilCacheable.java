package com.dalretec.db2util;

/**
 * An object that UtilCacheableObjectCacheManager keeps for reuse. The cache calls initCache each
 * time it hands the object out (new or kept), releaseCache when the object comes back, and
 * closeSources when it drops the object for good.
 */
public interface IUtilCacheable
{
    /**
     * This runs on every hand-out. A kept object still has the state of its last use until this
     * resets it.
     */
    void initCache(IUtilCacheableArgs args);

    void releaseCache(IUtilCacheableArgs args);

    /**
     * discard calls this with null args.
     */
    void closeSources(IUtilCacheableArgs args);
}
