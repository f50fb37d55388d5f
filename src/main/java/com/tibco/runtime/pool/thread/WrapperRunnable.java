package com.tibco.runtime.pool.thread;

import com.tibco.util.exception.LocalizedException;

//this is package level access - users cannot create
//their own - nor can they observe them.
class WrapperRunnable extends Thread {
	private Runnable task;
	// The task being run; task itself is cleared once the worker takes it.
	private volatile Runnable running;
	private ThreadCatcher catcher = null;
	private volatile boolean destroyed = false;
	private ThreadPool pool;
	
	WrapperRunnable(ThreadPool pool) {
		this.pool = pool;
	}
	
	public void interrupt() {
		// Copied to a local because the worker thread may clear task concurrently.
		Runnable task = this.task != null ? this.task : running;
		if (task == null) {
			super.interrupt();
		}
		else if (task instanceof Stoppable) {
			((Stoppable)task).stop();
		}
		else {
			super.interrupt();
		}
	}
	
	public synchronized void destroy() {
		// Set before notify and interrupt, so the loop sees it whether it wakes from wait() or
		// from the interrupted task.
		destroyed = true;
		notify();
		interrupt();
	}

	public synchronized void run(Runnable runnable, ThreadCatcher cp) {
		if (runnable == null) {
			throw new IllegalArgumentException("Runnable must be specified.");
		}
		task = runnable;
		if (cp == null) {
			throw new IllegalArgumentException("Catcher must be specified.");
		}
		catcher = cp;
		notify();
	}
	
	public void run() {
		while (true) {
			try {
				Runnable runnable = null;
				ThreadCatcher cp = null;
				synchronized(this) {
					if (destroyed) {
						break;
					}
					if (task == null) {
						wait();
					}
					// Rechecked after waking because destroy() also notifies.
					if (destroyed) {
						break;
					}
					runnable = task;
					cp = catcher;
					task = null;
					catcher = null;
				}
				running = runnable;
				try {
					runnable.run();
				} finally {
					running = null;
					// Completion is reported even when the task throws, so the worker goes back to
					// the pool. A destroyed worker does not report it, so it is never returned.
					if (!destroyed) {
						cp.onCompletion();
					}
				}
			}
			catch(InterruptedException int_ex) {
				if (destroyed) {
					break;
				}
			}
			catch(Throwable throwable) {
			    // Task failures are logged and the loop keeps serving.
			    if (pool.getLogger() != null) {
				    pool.getLogger().debug("errorRole", "Pool", 
				    	LocalizedException.getExceptionStackTrace(throwable), null);
			    }
			    else {
			    	throwable.printStackTrace();
			    }
			}		
		}
	}
}
