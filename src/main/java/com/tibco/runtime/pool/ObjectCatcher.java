package com.tibco.runtime.pool;

import java.util.Date;
import java.util.TimerTask;

/**
 * ObjectCatcher manages generic objects that become available to the pool in a delayed 
 * fashion.
 */
public abstract class ObjectCatcher extends TimerTask {
    /**
     * This is called when a new object is received.
     *
     * @param object new object (connection) that is available for use.
     * @return true if this object should be used, false otherwise.
     */
    public abstract boolean onAvailableObject(Object object);

    /**
     * This is called if the catcher went dormant.
     *
     * @param excp exception because of which the catcher went dormant.
     */
    public abstract void onDormant(Throwable excp);

    /**
     * Called when this catcher is terminated.
     */
    public abstract void onTerminate();

    /**
     * Get the time for when all received objects should automatically expire.
     *
     * @return time for when all objects should automatically expire.
     */
    public abstract Date getExpireTime();
}
