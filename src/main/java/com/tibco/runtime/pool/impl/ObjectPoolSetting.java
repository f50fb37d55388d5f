package com.tibco.runtime.pool.impl;

import com.tibco.runtime.pool.ObjectPool;

/**
 * Configuration and accounting view of a pool. In ObjectPoolImpl the size limits are read whenever
 * objects are handed out or returned, but the expiry interval is read only when the pool first
 * initializes.
 */
public interface ObjectPoolSetting extends ObjectPool {
    /**
     * The same category string that ObjectPoolImpl passes literally to its logger calls.
     */
    public static final String LOG_CATEGORY = "Pool";

    /**
     * Public here, so a holder of this interface can tear the pool down; ObjectPoolImpl implements
     * it by calling destroy().
     */
    public void finalize();
    
    /**
     * Returns the minimum size for this pool. This value, more or less, sets
     * the minimum number of objects available in this pool at any time. After
     * an expire event, the pool will shrink but no lower than this number.
     * 
     * @return minimum number of object that will be created by the pool.
     */
    public int getMinSize();

    /**
     * Sets the minimum number of objects that the object pool will maintain at
     * all times.
     * 
     * @param min
     *            minimum number of objects to start with.
     */
    public void setMinSize(int min);

    /**
     * The maximum number of objects allowed to be created in this object pool.
     * Once this number is reached, getObject() will not create any more
     * objects.
     */
    public int getMaxSize();

    /**
     * Specifies the maximum size the underlying pool can grow upto.
     */
    public void setMaxSize(int max);

    /**
     * Return the number of objects that are currently in use by the application.
     * There may be more created objects in the pool that are currently not
     * being used.
     */
    public int getCurrentInUseObjects();

    /**
     * Returns the current number of unused objects in the pool.
     */
    public int getCurrentUnusedObjects();

    /**
     * Removes an object from m_availableObjects and m_inUseObjects without
     * destroying it. If this method is called with an unknown Object m, the
     * call will be ignored.
     * 
     * @param m -
     *            object that was created by this pool before.
     */
    void removeObjectFromPool(Object m);
    
    /**
     * Removes an object from m_availableObjects and m_inUseObjects, and destroys the object.
     * If this method is called with an unknown Object m, it is still destroyed.
     * 
     * @param m -
     *            object that was created by this pool before.
     */
    void removeObject(Object m);

    /**
     * This value, if set before the pool is initialized, will schedule a job
     * on the pool's timer thread that is fired at the interval value.
     */
    public long getExpiryInterval();

    /**
     * The number of milliseconds after which an idle timer will be fired.
     * A value of 0 or less means there will be no event.
     * 
     * @param expiryInterval
     *            interval after which an expiry event will be fired.
     */
    public void setExpiryInterval(long expiryInterval);



}
