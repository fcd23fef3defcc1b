package com.dalretec.db2util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection's cache of reusable objects (type handlers, readers, statements), one pool per
 * class. acquire takes a kept object or has the class's registered creator make one; release
 * gives it back for the next acquire; discard drops it.
 */
public class UtilCacheableObjectCacheManager
{
    private static String footprint = "$Revision: #1 $";

    private final Map<Class<?>, UtilInstanceCreator<?>> creators = new HashMap<Class<?>, UtilInstanceCreator<?>>();
    private final Map<Class<?>, ArrayDeque<IUtilCacheable>> pools = new HashMap<Class<?>, ArrayDeque<IUtilCacheable>>();

    public synchronized <T> void registerCreator(Class<T> type, UtilInstanceCreator<T> creator)
    {
        // A second creator for the same class takes the place of the first.
        creators.put(type, creator);
    }

    /**
     * A kept object of the class or a new one from the creator, initCache'd for args. A class
     * with no creator is a fault of the caller (IllegalStateException); a creator may return
     * null, and so does this.
     */
    public <T> T acquire(Class<T> type, IUtilCacheableArgs args)
    {
        IUtilCacheable kept;
        UtilInstanceCreator<?> creator;
        // Only the map lookups hold the lock; initCache and create run outside it.
        synchronized (this) {
            ArrayDeque<IUtilCacheable> pool = pools.get(type);
            kept = pool != null ? pool.poll() : null;
            creator = creators.get(type);
        }
        // A kept object is handed out even when no creator is registered for its class.
        if (kept != null) {
            kept.initCache(args);
            return type.cast(kept);
        }
        if (creator == null)
            throw new IllegalStateException("No creator is registered for " + type.getName());
        T made = type.cast(creator.create(args));
        // An object that is not IUtilCacheable gets no initCache and cannot be given back through
        // release.
        if (made instanceof IUtilCacheable)
            ((IUtilCacheable) made).initCache(args);
        return made;
    }

    /** Same as acquire(type, null). */
    public <T> T acquire(Class<T> type)
    {
        return acquire(type, null);
    }

    /** Gives the object back: releaseCache(args), then kept for the next acquire of its class. */
    public void release(IUtilCacheable object, IUtilCacheableArgs args)
    {
        if (object == null)
            return;
        object.releaseCache(args);
        synchronized (this) {
            // Objects are pooled by their own class, so a subclass instance comes back only to an
            // acquire of that exact class.
            ArrayDeque<IUtilCacheable> pool = pools.get(object.getClass());
            if (pool == null) {
                pool = new ArrayDeque<IUtilCacheable>();
                pools.put(object.getClass(), pool);
            }
            // The pool has no size limit and no duplicate check, so release each object only once.
            // The last one released is the first handed out.
            pool.push(object);
        }
    }

    /** Drops the object for good: closeSources, and it is not kept. */
    public void discard(IUtilCacheable object)
    {
        if (object != null)
            object.closeSources(null);
    }
}
