package com.tibco.runtime.schedule.helpers;

import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.Scheduler;
import com.tibco.sdk.tools.MTrace;
import com.tibco.util.exception.LocalizedException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * SchedulerImpl is a simple implementation of an interface for a
 * self-timing scheduler.
 * <p>
 * To use this scheduler, create a new instance and register
 * EventHandler implementations.
 * <p>
 * Register as many handlers as desired, and then call terminate() when shutting
 * down to stop the scheduler.
 */
public class
        SchedulerImpl
    implements Scheduler
{
    /** Keep track of EventHandlers by sorted time to fire */
    private transient TreeMap timeMap = null;
    /** Maps each EventHandler to its time to fire */
    private transient Map     handlerTimes = null;

    /** Used by the thread to determine if this SchedulerImpl is terminated */
    private transient boolean terminated = false;

    /** An MTrace object for logging messages to the appropriate outlet */
    private transient MTrace trace = null;
    
    /** The object used to place synchronization actions around the data. */
    private transient Object lock = null;
    
    /** A runtime thread that will asynchonously call EventHandlers when it is time to fire. */
    private transient Thread thread = null;

    /**
     * Constructs an instance of SchedulerImpl with a default capacity
     * and without its own thread.
     *
     * @see #SchedulerImpl(int)
     * @see #SchedulerImpl(String)
     */
    public SchedulerImpl()
    {
        this(2048);
        lock = this;
        // don't spawn-a-thread
    }


    /**
     * Constructs an instance of SchedulerImpl that runs in its own daemon thread.
     *
     * @param threadName The name to assign to the thread.
     * @see #SchedulerImpl()
     */
    public SchedulerImpl(String threadName)
    {
        this();
        
        // The thread starts last, after the maps and lock exist, and runs this.run(). It is a
        // daemon, so it does not keep the JVM alive.
        thread = new Thread(this);
        thread.setName(threadName);
        thread.setDaemon(true);
        thread.start();
    }


    /**
     * Constructs an instance of the SchedulerImpl without its own thread.
     * <p>
     * Use this constructor when you already know how many handlers will be
     * requested.
     *
     * @param initialCapacity The anticipated number of EventHandlers to be registered.
     *
     * @see #SchedulerImpl()
     * @see #SchedulerImpl(String)
     */
    public SchedulerImpl(int initialCapacity)
    {
        // Keys are Long fire times in ascending order, so firstKey() is the earliest. handlerTimes
        // is the reverse index, and both maps must change together under lock.
        timeMap = new TreeMap();
        handlerTimes = new HashMap(initialCapacity);
        lock = this;
    }

    /**
     * Sets a trace object to be used. Can be called at anytime--even while running.
     * 
     * @param aTrace The trace object to use
     */
    public void setMTrace(MTrace aTrace)
    {
        // This setter is not synchronized; run() reads the field through getTrace().
        trace = aTrace;
    }

    /**
     * Registers the specified EventHandler to be fired by this
     * scheduler.
     *
     * @param handler The handler being registered.
     *
     * @see EventHandler
     */
    public void register(EventHandler handler)
    {
        // A handler whose next time equals the current millisecond is not registered. A result of
        // 0 is also dropped, in scheduleHandler.
        long currentTime = System.currentTimeMillis();
        long nextTime = handler.getNextTime(currentTime);
        // Special check if a handler will ever fire
        if ((nextTime - currentTime) == 0)
            return;
    	
    	scheduleHandler(handler, nextTime);
    }


    /**
     * Private method to check valid time, unregister, add the handler to the list.
     * @param handler The handler being registered.
     * @param nextTime The time of the next firing.
     */
    private void scheduleHandler(EventHandler handler, long nextTime)
    {
        synchronized (lock)
        {
            // no time -- do not register -- prevents this handler from firing
            if (nextTime == 0L)
                return;
            // Drop any earlier registration so the handler is not orphaned under another time.
            unregister(handler);
            Long next = new Long(nextTime);
            
            // A handler has at most one entry in both maps, so registering it again moves it
            // rather than making it fire twice.
            handlerTimes.put(handler, next);
            
            List handlerList = (List)timeMap.get(next);
            
            // If there is no list for this time yet, create one.
            if (handlerList == null)
            {
                handlerList = new ArrayList(11);
                timeMap.put(next, handlerList);
            }
        
            handlerList.add(handler);
            // Wakes run() so it recomputes its wait when an earlier time has been added.
            lock.notify();
        }
    }
    
    
    /**
     * Removes the specified handler.
     *
     * @param handler The handler to remove.
     */
    public void unregister(EventHandler handler)
    {
        synchronized (lock)
        {
            // Lookup uses the handler's equals/hashCode. An unknown handler changes nothing, apart
            // from the notify.
            Long oldTime = (Long)handlerTimes.get(handler);
            if (oldTime != null)
            {
                List handlerList = (List)timeMap.get(oldTime);
                if (handlerList != null)
                {
                    handlerList.remove(handler);
                    // Empty lists are removed so that firstKey() always has handlers behind it.
                    if (handlerList.size() == 0)
                    {
                        timeMap.remove(oldTime);
                    }
                }
                handlerTimes.remove(handler);
            }
            lock.notify();
        }
    }
    
    /**
     * Terminates this scheduler, stopping all events from being fired.
     */
    public void terminate()
    {
        // The flag is set and notified under the lock, so a waiting run() wakes and exits instead
        // of sleeping until the next fire time.
        synchronized (lock)
        {
            terminated = true;
            lock.notify();
        }
        // join happens outside the lock. run() must reacquire the lock after wait to see the flag,
        // so joining while holding it would block both threads. A handler calling this from onFire
        // runs on the thread itself, which ends by itself once onFire returns.
        if (thread != null)
        {
            try
            {
                if (thread.isAlive() && thread != Thread.currentThread())
                    thread.join();
            }
            catch (InterruptedException ex)
            {
                // Interrupted while waiting for the thread; nothing to do.
            }
            // After an interrupt, the field is cleared even though the thread may still be alive.
            thread = null;
        }
    }


    /**
     * Waits for the earliest scheduled time and fires the handlers that are due,
     * until this scheduler is terminated.
     */
    public void run()
    {
        long timeLogged = 0L;
        try
        {
            while (true)
            {
                int delayMillis = 0;
                
                Long scheduledTime = null;
                synchronized (lock)
                {
                    if (terminated)
                        return; // stop

                    int treesize = timeMap.size();
                    if (treesize > 0)
                    {
                        scheduledTime = (Long)timeMap.firstKey();
                    }

                    if (treesize == 0)
                    {
                        timeLogged = 0;
                        if (getTrace() != null && getTrace().isRoleActive("debugRole"))
                            getTrace().debug("debugRole", "Scheduler", "Waiting for schedules to be created.", null);
                        // Waits without a timeout until register, unregister or terminate
                        // notifies.
                        lock.wait();
                    }
                    else
                    {
                        long future  = scheduledTime.longValue();
                        long current = System.currentTimeMillis();
                        delayMillis  = (int) (future - current);

                        // If the time is valid, and it's not right now, 
                        // delay to the firstKey()
                        if (delayMillis <= 0)
                            delayMillis = 10; // millis - minimum wait time
                        
                        // Logs once per distinct earliest time, not on every 10 ms retry or early
                        // wake-up.
                        if (scheduledTime.longValue() != timeLogged)
                        {
                            if (getTrace() != null && getTrace().isRoleActive("debugRole"))
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy, MMM d hh:mm:ss a z");
                                String stringTime = sdf.format(new Date(future));
                                getTrace().debug("debugRole", "Scheduler", "waiting for approximately " + delayMillis / 1000 + " seconds until " + stringTime, null);
                            }
                            timeLogged = scheduledTime.longValue();
                        }
                        // A notify can cut this short. The loop then rereads firstKey(), so a
                        // newly added earlier time is honoured.
                        lock.wait(delayMillis);
                    }
                    // Checked again after waking so that terminate() prevents any further firing.
                    if (terminated)
                        return; // stop
                }

                // Fire everything that is due by now.
                fireDueHandlers();

            }
        }
        catch (InterruptedException ex)
        {
            // An interrupt ends the loop without setting terminated.
            if (getTrace() != null) {
                getTrace().debug("errorRole", "Scheduler", LocalizedException.getExceptionStackTrace(ex), null);
            } else {
                ex.printStackTrace();
            }
        }
    }


    // Fires every handler whose time has come and reschedules it
    // for its next firing, or drops it if it will not fire again.
    private void fireDueHandlers()
    {
        synchronized (lock)
        {
            if (terminated)
                return; // stop
            
            // A single reading of now serves both to select due times and to compute the next
            // times. headMap(current + 1) is exclusive, so it covers keys <= current. It is copied
            // because scheduleHandler may add keys into that range during the loop.
            long current = System.currentTimeMillis();

            // Current items (and less) only, pull only the head
            TreeMap head = new TreeMap(timeMap.headMap(new Long(current + 1)));

            // The iterator allows us to view keys in order.
            for (Iterator nextTimeIterator = head.keySet().iterator(); nextTimeIterator.hasNext();)
            {
                long nextTime = ((Long)nextTimeIterator.next()).longValue();
                
                // The long is boxed to a Long, so the key matches. Because the entry is removed
                // before firing, a later unregister finds no list and only clears handlerTimes,
                // which the loop below checks.
                timeMap.remove(nextTime);
                
                // All these handlers should now be fired.
                List handlerList = (List)head.get(nextTime);
                int size = handlerList.size();
                for (int i = 0; i < size; i++)
                {
                    EventHandler handler = (EventHandler)handlerList.get(i);
                    // A handler unregistered (or registered anew) since this slot was taken is
                    // left as it now stands.
                    if (!Long.valueOf(nextTime).equals(handlerTimes.get(handler)))
                        continue;
                    try
                    {
                        // onFire runs while holding the lock. A handler may call register or
                        // unregister on this scheduler, since the monitor is reentrant, but a slow
                        // handler blocks every other caller.
                        handler.onFire(this);
                    }
                    catch (Throwable ex)
                    {
                        // Throwable is caught so that one failing handler neither stops the others
                        // nor kills the thread. The failing handler is still rescheduled.
                        if (getTrace() != null) {
                            getTrace().debug("errorRole", "Scheduler", LocalizedException.getExceptionStackTrace(ex), null);
                        } else {
                            ex.printStackTrace();
                        }
                    }

                    // Likewise when onFire itself unregistered or re-registered it.
                    if (!Long.valueOf(nextTime).equals(handlerTimes.get(handler)))
                        continue;
                    // Computed from current, not the time after onFire, so time spent firing does
                    // not shift the schedule.
                    long newNextTime = handler.getNextTime(current);
                    if (newNextTime == 0L)
                    {
                        // 0 means the handler will never fire again, so it is dropped from both
                        // maps.
                        unregister(handler);
                    }
                    else
                    {
                        // Reschedule the handler for its next firing.
                        scheduleHandler(handler, newNextTime);
                    }
                }
            }
        }
    }

 
    private MTrace getTrace()
    {
        return trace;
    }

}
